// Stand-in for Minecraft's Button: a widget that runs its OnPress when clicked.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    protected static final CreateNarration DEFAULT_NARRATION = message -> message;

    protected final OnPress onPress;

    /**
     * The narration argument is ignored in this stub, whereas Minecraft's Button keeps it to build
     * the narration message.
     */
    protected Button(int x, int y, int w, int h, Component message, OnPress onPress, CreateNarration narration) {
        super(x, y, w, h, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }

    @Override public void onClick(MouseButtonEvent event, boolean doubleClick) { onPress.onPress(this); }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        extractContents(g, mouseX, mouseY, partialTick);
    }

    /** The button sprite with the message centred on it. */
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        extractDefaultSprite(g);
        Font font = Minecraft.getInstance().font;
        g.text(font, getMessage(), getX() + (getWidth() - font.width(getMessage())) / 2,
                getY() + (getHeight() - 8) / 2, active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }

    /** Grey with a dark border; a white border when hovered, darker when inactive. */
    protected void extractDefaultSprite(GuiGraphicsExtractor g) {
        // Flat filled rectangles stand in here for the sprite textures Minecraft's buttons draw.
        int x0 = getX(), y0 = getY(), x1 = x0 + getWidth(), y1 = y0 + getHeight();
        g.fill(x0, y0, x1, y1, active && isHovered() ? 0xFFFFFFFF : 0xFF000000);
        g.fill(x0 + 1, y0 + 1, x1 - 1, y1 - 1, active ? 0xFF6F6F6F : 0xFF303030);
        if (active) {
            g.fill(x0 + 1, y0 + 1, x1 - 1, y0 + 2, 0xFFA8A8A8);
            g.fill(x0 + 1, y1 - 3, x1 - 1, y1 - 1, 0xFF4C4C4C);
        }
    }

    /**
     * Narrates nothing in this stub; Minecraft's buttons give their default button narration here.
     */
    @Override protected void updateWidgetNarration(NarrationElementOutput out) {}

    @FunctionalInterface
    public interface OnPress { void onPress(Button button); }

    @FunctionalInterface
    public interface CreateNarration { Component createNarrationMessage(Component message); }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, width, height;

        public Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button build() { return new Button(x, y, width, height, message, onPress, DEFAULT_NARRATION); }
    }
}
