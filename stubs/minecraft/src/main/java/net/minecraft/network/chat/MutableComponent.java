// Stand-in for Minecraft's MutableComponent: only what Camera Circles calls.
package net.minecraft.network.chat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

/**
 * Holds a literal, or a translation key with arguments, plus a style; unlike Minecraft's class it
 * has no appended siblings, so getString gives only this one run.
 */
public class MutableComponent implements Component {
    /** %s, %d, %1$s and %%, as translation strings use them. */
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");

    private final String text;
    private final String key;
    private final Object[] args;
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    @Override public String getString() {
        if (text != null) return text;
        String format = Language.getInstance().getOrDefault(key);
        Matcher m = ARG.matcher(format);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String value;
            if (m.group(2).equals("%")) {
                value = "%";
            } else {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                if (i < 0 || i >= args.length) value = m.group();
                else value = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        return m.appendTail(out).toString();
    }

    @Override public Style getStyle() { return style; }

    @Override public MutableComponent copy() { return new MutableComponent(text, key, args).withStyle(style); }

    /** Sets the given style's fields over this one's. */
    public MutableComponent withStyle(Style style) {
        this.style = style.applyTo(this.style);
        return this;
    }

    /**
     * Only the colour is kept here, whereas Minecraft also sets bold, italic and the other format
     * flags.
     */
    public MutableComponent withStyle(ChatFormatting format) { return withStyle(Style.EMPTY.withColor(format.getColor())); }
}
