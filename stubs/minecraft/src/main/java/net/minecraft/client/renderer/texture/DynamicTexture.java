// Stand-in for Minecraft's DynamicTexture: a texture whose pixels live in a NativeImage.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    /** Takes the image and uploads it. */
    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
        upload();
    }

    public NativeImage getPixels() { return pixels; }

    /** Copies the image's current pixels to the "GPU" copy. */
    public void upload() {
        int w = pixels.getWidth(), h = pixels.getHeight();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int abgr = pixels.getPixelABGR(x, y);
                image.setRGB(x, y, (abgr & 0xFF00FF00) | (abgr & 0xFF) << 16 | (abgr >> 16) & 0xFF);
            }
        }
        setUploaded(image);
    }

    @Override public void close() {
        if (pixels != null) pixels.close();
        pixels = null;
        super.close();
    }
}
