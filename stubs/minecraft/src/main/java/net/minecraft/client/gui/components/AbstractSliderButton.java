// Stand-in for Minecraft's AbstractSliderButton: a 0..1 value set by clicking along the track.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    /** Width of the knob; its centre spans the track less half a knob at each end. */
    private static final int KNOB = 8;

    /** Knob position, 0..1. */
    protected double value;

    protected AbstractSliderButton(int x, int y, int w, int h, Component message, double value) {
        super(x, y, w, h, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    /** Puts the knob under the mouse. */
    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Only a click moves the knob in this stub; Minecraft's slider also follows a drag and the
        // arrow keys.
        setValue((event.x() - (getX() + KNOB / 2.0)) / (getWidth() - KNOB));
    }

    private void setValue(double newValue) {
        double old = value;
        value = Math.max(0.0, Math.min(1.0, newValue));
        if (old != value) applyValue();
        updateMessage();
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        int x0 = getX(), y0 = getY(), x1 = x0 + getWidth(), y1 = y0 + getHeight();
        g.fill(x0, y0, x1, y1, 0xFF000000);
        g.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, 0xFF2C2C2C);
        int knobX = x0 + (int) (value * (getWidth() - KNOB));
        g.fill(knobX, y0, knobX + KNOB, y1, isHovered() ? 0xFFFFFFFF : 0xFF000000);
        g.fill(knobX + 1, y0 + 1, knobX + KNOB - 1, y1 - 1, 0xFF8F8F8F);
        Font font = Minecraft.getInstance().font;
        g.text(font, getMessage(), x0 + (getWidth() - font.width(getMessage())) / 2, y0 + (getHeight() - 8) / 2,
                active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    /**
     * Narrates nothing here, unlike Minecraft, which narrates the message and usage hints.
     */
    @Override protected void updateWidgetNarration(NarrationElementOutput out) {}
}
