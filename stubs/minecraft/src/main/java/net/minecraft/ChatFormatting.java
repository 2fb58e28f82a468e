// Stand-in for Minecraft's ChatFormatting: only what Camera Circles calls.
package net.minecraft;

public enum ChatFormatting {
    YELLOW(0xFFFF55);

    private final int color;

    ChatFormatting(int color) { this.color = color; }

    public Integer getColor() { return color; }
}
