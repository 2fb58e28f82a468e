// Stand-in for Fabric API's KeyMappingHelper: only what Camera Circles calls.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public final class KeyMappingHelper {
    private KeyMappingHelper() {}

    /** Adds the mapping to the game's options, so it is saved and loaded with them. */
    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        Minecraft.getInstance().options.keyMappings.add(mapping);
        return mapping;
    }
}
