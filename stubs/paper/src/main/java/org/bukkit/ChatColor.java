// Stand-in for the Bukkit API: only what Camera Circles calls.
package org.bukkit;

/** Colour and format codes: a section sign followed by the code character. */
public enum ChatColor {
    DARK_AQUA('3'), GOLD('6'), GRAY('7'), GREEN('a'), AQUA('b'), BOLD('l'), RESET('r');

    public static final char COLOR_CHAR = '\u00A7';

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    /** The text without colour codes. */
    public static String stripColor(String text) {
        return text.replaceAll(COLOR_CHAR + ".", "");
    }

    @Override
    public String toString() {
        return "" + COLOR_CHAR + code;
    }
}
