package com.bravavia.cameracircles.fabric.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Tab button that draws a vector icon to the left of the label.
 */
public final class IconTabButton extends Button {

    /** Draws an icon at the given bounds. {@code color} is the resolved draw colour. */
    @FunctionalInterface
    public interface IconDrawer {
        void draw(GuiGraphicsExtractor g, int x, int y, int size, int color);
    }

    private static final int ICON_SIZE = 12;
    private static final int ICON_GAP = 4;

    private final IconDrawer iconDrawer;

    public IconTabButton(int x, int y, int w, int h, Component label,
                         IconDrawer iconDrawer, OnPress onPress) {
        super(x, y, w, h, label, onPress, DEFAULT_NARRATION);
        // A null drawer gives a text-only button.
        this.iconDrawer = iconDrawer;
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float dt) {
        // Vanilla button background (matches sibling vanilla buttons).
        this.extractDefaultSprite(g);

        Font font = Minecraft.getInstance().font;
        Component msg = getMessage();
        int textW = font.width(msg);
        // The gap is added only when both an icon and a label are present. Icon 12 + gap 4 + 40-px
        // text = 56, so in a 100-px button the content starts at x + 22.
        int gap = (iconDrawer != null && textW > 0) ? ICON_GAP : 0;
        int contentW = (iconDrawer != null ? ICON_SIZE : 0) + gap + textW;
        int startX = getX() + (getWidth() - contentW) / 2;
        int iconY = getY() + (getHeight() - ICON_SIZE) / 2;
        int textY = getY() + (getHeight() - 8) / 2;

        // Darker icon and label colours for inactive (disabled) buttons.
        int iconColor = active ? 0xFFE0E0E0 : 0xFF707070;
        int textColor = active ? 0xFFFFFFFF : 0xFFA0A0A0;

        if (iconDrawer != null) {
            iconDrawer.draw(g, startX, iconY, ICON_SIZE, iconColor);
            startX += ICON_SIZE + gap;
        }
        // An empty label leaves the icon alone, centred by itself.
        if (textW > 0) {
            g.text(font, msg, startX, textY, textColor);
        }
    }
}
