/*
 * Draws a small badge that does nothing when clicked: a filled rectangle with a one-pixel border,
 * and the widget message "!" centred inside. Narration reads that message the way a button's would
 * be read.
 */
package com.bravavia.cameracircles.fabric.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Yellow square warning icon with a black border and a "!" label.
 */
public final class WarningIcon extends AbstractWidget {

    private static final int COL_BG = 0xFFFFD64A;
    private static final int COL_BORDER = 0xFF000000;
    private static final int COL_TEXT = 0xFF000000;

    public WarningIcon(int x, int y, int w, int h) {
        super(x, y, w, h, Component.literal("!"));
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mx, int my, float dt) {
        int x1 = getX();
        int y1 = getY();
        int x2 = x1 + getWidth();
        int y2 = y1 + getHeight();
        // The fill covers the whole area first; then four one-pixel strips are painted over its
        // top, bottom, left and right edges, so the border stays inside the widget's bounds.
        g.fill(x1, y1, x2, y2, COL_BG);
        g.fill(x1, y1, x2, y1 + 1, COL_BORDER);
        g.fill(x1, y2 - 1, x2, y2, COL_BORDER);
        g.fill(x1, y1, x1 + 1, y2, COL_BORDER);
        g.fill(x2 - 1, y1, x2, y2, COL_BORDER);
        Font font = Minecraft.getInstance().font;
        Component msg = getMessage();
        int tw = font.width(msg);
        // Text x is x1 + (width - textWidth)/2 and y is y1 + (height - 8)/2; for a 12 by 12 icon
        // with a text width of 2, that gives x1 + 5 and y1 + 2.
        g.text(font, msg,
                x1 + (getWidth() - tw) / 2,
                y1 + (getHeight() - 8) / 2,
                COL_TEXT);
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Intentionally does nothing.
    }

    /**
     * Narration reuses the default button text, so the "!" message is what gets announced.
     */
    @Override
    protected void updateWidgetNarration(NarrationElementOutput out) {
        defaultButtonNarrationText(out);
    }
}
