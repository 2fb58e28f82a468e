// Stand-in for Minecraft's AbstractTexture: what the GPU holds is kept as an image.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

public abstract class AbstractTexture implements AutoCloseable {
    private BufferedImage uploaded;

    /** Stand-in: the pixels last uploaded (what draws sample), or null once closed. */
    public BufferedImage uploaded() { return uploaded; }

    protected void setUploaded(BufferedImage image) { this.uploaded = image; }

    @Override public void close() { uploaded = null; }
}
