// Stand-in for Minecraft's NativeImage: an RGBA image in memory, pixels as ABGR ints.
package com.mojang.blaze3d.platform;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * Format and zero are ignored: pixels always start at 0, while Minecraft leaves the native
     * memory uninitialised unless zero is true.
     */
    public NativeImage(Format format, int width, int height, boolean zero) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public int getPixelABGR(int x, int y) { return pixels()[index(x, y)]; }

    public void setPixelABGR(int x, int y, int abgr) { pixels()[index(x, y)] = abgr; }

    /** Copies the other image's pixels into this one (same size). */
    public void copyFrom(NativeImage other) {
        if (other.width != width || other.height != height) {
            throw new IllegalArgumentException("Image size mismatch while copying");
        }
        System.arraycopy(other.pixels(), 0, pixels(), 0, pixels.length);
    }

    @Override public void close() { pixels = null; }

    private int[] pixels() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        return pixels;
    }

    private int index(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image " + width + "x" + height);
        }
        return y * width + x;
    }

    public enum Format { RGBA }
}
