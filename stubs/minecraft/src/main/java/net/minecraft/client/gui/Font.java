// Stand-in for Minecraft's Font: text measured (and drawn by GuiGraphicsExtractor) with an AWT font.
package net.minecraft.client.gui;

import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /** About the size of the game's 8-pixel font. */
    final java.awt.Font awt = new java.awt.Font("DejaVu Sans", java.awt.Font.PLAIN, 9);
    private final FontMetrics metrics;

    public Font() {
        var g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        metrics = g.getFontMetrics(awt);
        g.dispose();
    }

    public int width(Component text) { return width(text.getString()); }

    public int width(String text) { return metrics.stringWidth(text); }

    /** Word-wraps the text into lines no wider than maxWidth (a word wider than that is cut). */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (width(joined) <= maxWidth) {
                    line = joined;
                    continue;
                }
                if (!line.isEmpty()) lines.add(new FormattedCharSequence(line, text.getStyle()));
                line = word;
                while (width(line) > maxWidth && line.length() > 1) {
                    int cut = line.length() - 1;
                    while (cut > 1 && width(line.substring(0, cut)) > maxWidth) cut--;
                    lines.add(new FormattedCharSequence(line.substring(0, cut), text.getStyle()));
                    line = line.substring(cut);
                }
            }
            lines.add(new FormattedCharSequence(line, text.getStyle()));
        }
        return lines;
    }
}
