package com.bravavia.cameracircles.fabric.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decoded frame for one streaming player, uploaded to the GPU as
 * {@link DynamicTexture}s.
 *
 * <p>Two textures are kept in lockstep:
 * <ul>
 *   <li>{@code squareTex} — centred square crop, no masking</li>
 *   <li>{@code circleTex} — centred square crop + circular alpha feather</li>
 * </ul>
 *
 * <p>{@link #uploadJpeg(byte[])} ImageIO-decodes the JPEG and updates BOTH textures.
 */
public final class PlayerCircle implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(PlayerCircle.class);

    public final UUID playerId;
    /**
     * The crop and textures use the decoded image's size, not these fields.
     */
    public final int width;
    public final int height;

    /** TextureManager keys, one per variant. */
    private final Identifier circleId;
    private final Identifier squareId;

    private DynamicTexture circleTex;
    private DynamicTexture squareTex;
    /** Wall-clock time of the most recent successful JPEG upload, or 0 if none yet. */
    private long lastFrameMs;
    private boolean registered;

    public PlayerCircle(UUID playerId, int width, int height) {
        this.playerId = playerId;
        this.width = width;
        this.height = height;
        this.circleId = Identifier.fromNamespaceAndPath("cameracircles", "circle/" + playerId);
        this.squareId = Identifier.fromNamespaceAndPath("cameracircles", "circle_sq/" + playerId);
    }

    public Identifier circleTextureId() { return circleId; }
    public Identifier squareTextureId() { return squareId; }

    public long lastFrameMs() { return lastFrameMs; }

    /** Decode + feather + upload. Undecodable data is ignored. */
    public void uploadJpeg(byte[] jpeg) {
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(jpeg));
            // ImageIO.read returns null when no reader recognises the data. The frame is then
            // dropped and lastFrameMs keeps its old value.
            if (src == null) return;
            uploadBuffered(src);
            // The timestamp is set only after a successful upload. Registry eviction and the face
            // layer's "has texture" check both read it.
            lastFrameMs = System.currentTimeMillis();
        } catch (IOException e) {
            LOG.debug("Bad JPEG from {} ({} bytes)", playerId, jpeg.length);
        }
    }

    /**
     * Common upload path: copy BufferedImage into two {@link NativeImage}s (one
     * with circular alpha feather, one untouched) and upload both.
     */
    private void uploadBuffered(BufferedImage src) {
        int srcW = src.getWidth();
        int srcH = src.getHeight();
        // Take the largest centred square from the source — never stretches, keeps the
        // face centred when the streamer's aspect ratio isn't 1:1.
        int sq = Math.min(srcW, srcH);
        int offX = (srcW - sq) / 2;
        int offY = (srcH - sq) / 2;
        int[] argb = src.getRGB(offX, offY, sq, sq, null, 0, sq);
        // NativeImage pixels are ABGR (little-endian RGBA as int32).
        NativeImage circle = new NativeImage(NativeImage.Format.RGBA, sq, sq, false);
        NativeImage square = new NativeImage(NativeImage.Format.RGBA, sq, sq, false);
        double centre = sq * 0.5;
        double radius = sq * 0.5;
        // The edge fades over 1.5 px. With sq 64, radius is 32 and featherStart 30.5, so a pixel
        // centred at distance 31.25 keeps half its alpha.
        double featherStart = radius - 1.5;
        for (int y = 0; y < sq; y++) {
            for (int x = 0; x < sq; x++) {
                int p = argb[y * sq + x];
                int a = (p >>> 24) & 0xFF;
                int r = (p >>> 16) & 0xFF;
                int g = (p >>> 8) & 0xFF;
                int b = p & 0xFF;
                // getRGB gives ARGB. Swapping red and blue produces the ABGR word that
                // setPixelABGR expects.
                int packedSquare = (a << 24) | (b << 16) | (g << 8) | r;
                square.setPixelABGR(x, y, packedSquare);

                // Adding 0.5 measures from pixel centres, so the mask is symmetric about the
                // middle.
                double dx = (x + 0.5) - centre;
                double dy = (y + 0.5) - centre;
                double dist = Math.sqrt(dx * dx + dy * dy);
                double maskA;
                if (dist <= featherStart) maskA = 1.0;
                else if (dist >= radius) maskA = 0.0;
                else maskA = (radius - dist) / (radius - featherStart);
                // The mask scales the source alpha, so pixels that are already transparent stay
                // transparent.
                int newA = (int) Math.round(a * maskA);
                circle.setPixelABGR(x, y, (newA << 24) | (b << 16) | (g << 8) | r);
            }
        }

        circleTex = uploadOrUpdate(circleTex, circleId, circle, sq, "cameracircles:circle:");
        squareTex = uploadOrUpdate(squareTex, squareId, square, sq, "cameracircles:square:");
        // Marks the ids as registered so close() releases them from the TextureManager.
        registered = true;
    }

    /** Update the existing texture's pixels in place when the frame dimensions match,
     * or close the old one and register a new DynamicTexture when they don't. */
    private DynamicTexture uploadOrUpdate(DynamicTexture current,
                                          Identifier id,
                                          NativeImage incoming,
                                          int sq,
                                          String labelPrefix) {
        if (current == null) {
            // The first frame registers a new texture under the id, and the texture takes the
            // incoming image.
            DynamicTexture tex = new DynamicTexture(() -> labelPrefix + playerId, incoming);
            Minecraft.getInstance().getTextureManager().register(id, tex);
            return tex;
        }
        NativeImage existing = current.getPixels();
        // A size change closes the old texture and registers a new one under the same id.
        if (existing == null || existing.getWidth() != sq || existing.getHeight() != sq) {
            current.close();
            DynamicTexture tex = new DynamicTexture(() -> labelPrefix + playerId, incoming);
            Minecraft.getInstance().getTextureManager().register(id, tex);
            return tex;
        }
        // For the same size, pixels are copied into the existing image. The incoming copy is then
        // closed and the texture re-uploaded.
        existing.copyFrom(incoming);
        incoming.close();
        current.upload();
        return current;
    }

    @Override
    public void close() {
        if (circleTex != null) {
            // Each close swallows errors, so one failure can't stop the other texture closing or
            // the ids being released.
            try { circleTex.close(); } catch (Throwable ignored) {}
            circleTex = null;
        }
        if (squareTex != null) {
            try { squareTex.close(); } catch (Throwable ignored) {}
            squareTex = null;
        }
        if (registered) {
            Minecraft.getInstance().getTextureManager().release(circleId);
            Minecraft.getInstance().getTextureManager().release(squareId);
            registered = false;
        }
    }
}
