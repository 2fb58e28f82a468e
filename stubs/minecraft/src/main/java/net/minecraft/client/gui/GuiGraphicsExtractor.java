// Stand-in for Minecraft's GuiGraphicsExtractor: paints GUI fills, text and blits into an image.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphicsExtractor {
    private static final int TOOLTIP_WIDTH = 170;

    private final Graphics2D g;
    private final List<String> drawn = new ArrayList<>();
    private Component tooltip;
    private int tooltipX, tooltipY;

    /** Draws into the image, one GUI pixel being scale x scale image pixels. */
    public GuiGraphicsExtractor(BufferedImage image, int scale) {
        g = image.createGraphics();
        g.scale(scale, scale);
        g.setComposite(AlphaComposite.SrcOver);
    }

    /** Stand-in: the text drawn and the textures blitted, in order. */
    public List<String> drawn() { return drawn; }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        g.setColor(new Color(argb, true));
        g.fillRect(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
    }

    public void text(Font font, Component text, int x, int y, int argb) { text(font, text.getString(), text.getStyle(), x, y, argb); }

    public void text(Font font, FormattedCharSequence text, int x, int y, int argb) { text(font, text.text(), text.style(), x, y, argb); }

    /** Text with its drop shadow; a style colour replaces the colour's RGB. */
    private void text(Font font, String text, Style style, int x, int y, int argb) {
        if (text.isEmpty()) return;
        drawn.add(text);
        int rgb = style.getColor() != null ? style.getColor() : argb & 0xFFFFFF;
        int shadow = (rgb & 0xFCFCFC) >> 2;
        g.setFont(font.awt);
        g.setColor(new Color(argb & 0xFF000000 | shadow, true));
        g.drawString(text, x + 1, y + 8);
        g.setColor(new Color(argb & 0xFF000000 | rgb, true));
        g.drawString(text, x, y + 7);
    }

    /** Draws the (u0..u1, v0..v1) part of the texture into the rectangle; a missing texture shows magenta. */
    public void blit(Identifier texture, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
        AbstractTexture tex = Minecraft.getInstance().getTextureManager().getTexture(texture);
        BufferedImage image = tex != null ? tex.uploaded() : null;
        if (image == null) {
            drawn.add(texture + " missing");
            fill(x0, y0, x1, y1, 0xFFF800F8);
            return;
        }
        drawn.add(texture + " " + image.getWidth() + "x" + image.getHeight());
        int w = image.getWidth(), h = image.getHeight();
        g.drawImage(image, x0, y0, x1, y1, Math.round(u0 * w), Math.round(v0 * h), Math.round(u1 * w), Math.round(v1 * h), null);
    }

    /** The tooltip drawn once the frame's widgets are done (the hovered widget's). */
    public void setTooltipForNextFrame(Component text, int mouseX, int mouseY) {
        tooltip = text;
        tooltipX = mouseX;
        tooltipY = mouseY;
    }

    /** Host side: draws the tooltip over everything, next to the mouse. */
    public void extractDeferredElements() {
        if (tooltip == null) return;
        Font font = Minecraft.getInstance().font;
        List<FormattedCharSequence> lines = font.split(tooltip, TOOLTIP_WIDTH);
        int w = 0;
        for (FormattedCharSequence line : lines) w = Math.max(w, font.width(line.text()));
        int h = lines.size() * 10 - 2;
        int x = tooltipX + 12, y = tooltipY - 12;
        int width = Minecraft.GUI_WIDTH, height = Minecraft.GUI_HEIGHT;
        if (x + w + 4 > width) x = Math.max(4, tooltipX - 16 - w);
        y = Math.max(4, Math.min(y, height - h - 4));
        fill(x - 3, y - 3, x + w + 3, y + h + 3, 0xF0100010);
        fill(x - 3, y - 3, x + w + 3, y - 2, 0xFF5000FF);
        fill(x - 3, y + h + 2, x + w + 3, y + h + 3, 0xFF28007F);
        for (FormattedCharSequence line : lines) {
            text(font, line, x, y, 0xFFFFFFFF);
            y += 10;
        }
        tooltip = null;
    }
}
