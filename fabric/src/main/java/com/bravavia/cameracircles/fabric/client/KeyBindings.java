/*
 * Registers three key mappings under one mod category and polls them at the end of every client
 * tick. The settings key opens the settings screen when a server-side counterpart is present, or a
 * screen saying it is missing otherwise. The broadcast key toggles the webcam sender, and the
 * circles key flips the circle display mode and saves the config. DEFAULTS records each mapping's
 * default key for code that needs to reset or compare bindings.
 */
package com.bravavia.cameracircles.fabric.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.bravavia.cameracircles.common.config.ClientConfigSchema;
import com.bravavia.cameracircles.fabric.client.capture.WebcamSender;
import com.bravavia.cameracircles.fabric.client.gui.ServerMissingScreen;
import com.bravavia.cameracircles.fabric.client.gui.SettingsScreen;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;
import org.lwjgl.glfw.GLFW;

/** Registers mod keybindings (settings screen, broadcast toggle and circle display toggle). */
public final class KeyBindings {

    private KeyBindings() {}

    private static final KeyMapping.Category MOD_CATEGORY =
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath("cameracircles", "main"));

    public static final KeyMapping OPEN_SETTINGS = new KeyMapping(
            "key.cameracircles.settings",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_K,
            MOD_CATEGORY);

    /**
     * Unbound by default (UNKNOWN), so the player must assign a key before this toggle can fire.
     */
    public static final KeyMapping TOGGLE_BROADCAST = new KeyMapping(
            "key.cameracircles.toggle",
            InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(),
            MOD_CATEGORY);

    public static final KeyMapping TOGGLE_CIRCLES = new KeyMapping(
            "key.cameracircles.toggle_circles",
            InputConstants.Type.KEYSYM,
            InputConstants.UNKNOWN.getValue(),
            MOD_CATEGORY);

    /**
     * Default key bindings map. Insertion-ordered for stable iteration.
     */
    public static final Map<KeyMapping, InputConstants.Key> DEFAULTS;

    static {
        // Must mirror the defaults passed to the constructors above; the map is wrapped read-only
        // so callers cannot change it.
        Map<KeyMapping, InputConstants.Key> m = new LinkedHashMap<>();
        // getOrCreate yields the same K keysym passed to the OPEN_SETTINGS constructor, keeping
        // DEFAULTS in step with it.
        m.put(OPEN_SETTINGS,     InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_K));
        m.put(TOGGLE_BROADCAST,  InputConstants.UNKNOWN);
        m.put(TOGGLE_CIRCLES,    InputConstants.UNKNOWN);
        DEFAULTS = Collections.unmodifiableMap(m);
    }

    public static void register() {
        KeyMappingHelper.registerKeyMapping(OPEN_SETTINGS);
        KeyMappingHelper.registerKeyMapping(TOGGLE_BROADCAST);
        KeyMappingHelper.registerKeyMapping(TOGGLE_CIRCLES);

        // Each while loop drains every press queued since the last tick, so two presses in one
        // tick run the action twice; for the circles key that flips the mode back to where it
        // started.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (OPEN_SETTINGS.consumeClick()) {
                if (ClientLimits.serverPresent()) {
                    client.setScreen(new SettingsScreen(client.screen));
                } else {
                    client.setScreen(new ServerMissingScreen(client.screen));
                }
            }
            while (TOGGLE_BROADCAST.consumeClick()) {
                WebcamSender.get().toggle();
            }
            while (TOGGLE_CIRCLES.consumeClick()) {
                ClientConfigSchema cfg = ClientConfig.get();
                // Any mode other than DISABLED goes to DISABLED, and DISABLED always goes to
                // ABOVE_HEAD, so a different mode chosen earlier is not restored.
                if (cfg.displayMode == ClientConfigSchema.CircleDisplayMode.DISABLED) {
                    cfg.displayMode = ClientConfigSchema.CircleDisplayMode.ABOVE_HEAD;
                } else {
                    cfg.displayMode = ClientConfigSchema.CircleDisplayMode.DISABLED;
                }
                // Saved on every flip, so the chosen mode is persisted at once rather than only
                // when settings are closed.
                ClientConfig.save();
            }
        });
    }
}
