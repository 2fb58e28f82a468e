// Stand-in for Minecraft's AbstractWidget: bounds, message, tooltip, hover and left clicks.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    private final int x, y, width, height;
    private Component message;
    private Tooltip tooltip;
    public boolean active = true;
    public boolean visible = true;
    protected boolean isHovered;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public boolean isHovered() { return isHovered; }
    public Component getMessage() { return message; }
    public void setMessage(Component message) { this.message = message; }
    public Tooltip getTooltip() { return tooltip; }
    public void setTooltip(Tooltip tooltip) { this.tooltip = tooltip; }

    /** Draws the widget if visible, noting whether the mouse is over it; a hovered widget shows its tooltip. */
    public final void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        if (!visible) return;
        isHovered = inside(mouseX, mouseY);
        extractWidgetRenderState(g, mouseX, mouseY, partialTick);
        if (isHovered && tooltip != null) g.setTooltipForNextFrame(tooltip.message(), mouseX, mouseY);
    }

    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick);

    protected abstract void updateWidgetNarration(NarrationElementOutput out);

    /**
     * Adds nothing in this stub, unlike Minecraft, which narrates the message and, if active, a
     * usage hint.
     */
    protected void defaultButtonNarrationText(NarrationElementOutput out) {}

    /** A left click inside an active, visible widget calls onClick and is consumed. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!active || !visible || event.button() != 0 || !inside(event.x(), event.y())) return false;
        // No click sound plays here, unlike Minecraft, which plays the press sound before onClick.
        onClick(event, doubleClick);
        return true;
    }

    public void onClick(MouseButtonEvent event, boolean doubleClick) {}

    public boolean isMouseOver(double mouseX, double mouseY) { return visible && inside(mouseX, mouseY); }

    private boolean inside(double mx, double my) { return mx >= x && my >= y && mx < x + width && my < y + height; }
}
