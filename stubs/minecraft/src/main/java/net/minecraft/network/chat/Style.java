// Stand-in for Minecraft's chat Style: only what Camera Circles calls (a text colour).
package net.minecraft.network.chat;

public final class Style {
    public static final Style EMPTY = new Style(null);

    private final Integer color;

    private Style(Integer color) { this.color = color; }

    /** RGB, or null to draw in the caller's colour. */
    public Integer getColor() { return color; }

    public Style withColor(int rgb) { return new Style(rgb & 0xFFFFFF); }

    /** This style's fields where set, else the other's. */
    public Style applyTo(Style other) { return color != null ? this : other; }
}
