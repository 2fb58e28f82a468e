// Stand-in for Minecraft's OverlayTexture: only what Camera Circles calls.
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    private OverlayTexture() {}

    public static final int NO_OVERLAY = 0;
}
