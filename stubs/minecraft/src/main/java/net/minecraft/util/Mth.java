// Stand-in for Minecraft's Mth: only what Camera Circles calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {}

    public static double lerp(double delta, double start, double end) { return start + delta * (end - start); }
}
