// Stand-in for Minecraft's TextureManager: textures by id; missing ones are loaded from assets PNGs.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> byPath = new ConcurrentHashMap<>();
    private final Set<Identifier> missing = ConcurrentHashMap.newKeySet();
    private final ClassLoader resources;

    public TextureManager(ClassLoader resources) { this.resources = resources; }

    /** Replaces (and closes) any texture registered under the id. */
    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = byPath.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void release(Identifier id) {
        AbstractTexture old = byPath.remove(id);
        if (old != null) old.close();
    }

    /** The registered texture, else one loaded from {@code assets/<namespace>/<path>}; null if there is none. */
    public AbstractTexture getTexture(Identifier id) {
        AbstractTexture texture = byPath.get(id);
        if (texture != null) return texture;
        try (InputStream in = resources.getResourceAsStream("assets/" + id.getNamespace() + "/" + id.getPath())) {
            BufferedImage image = in == null ? null : ImageIO.read(in);
            if (image == null) {
                if (missing.add(id)) System.out.println("[client] Missing texture " + id);
                return null;
            }
            texture = new AbstractTexture() {};
            texture.setUploaded(image);
            byPath.put(id, texture);
            return texture;
        } catch (IOException e) {
            System.out.println("[client] Cannot read texture " + id + ": " + e);
            return null;
        }
    }
}
