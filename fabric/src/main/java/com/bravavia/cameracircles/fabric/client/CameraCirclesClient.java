package com.bravavia.cameracircles.fabric.client;

import com.bravavia.cameracircles.fabric.client.render.CircleRegistry;
import com.bravavia.cameracircles.fabric.client.render.FaceCameraLayer;
import com.bravavia.cameracircles.fabric.client.render.WorldCircleRenderer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;

/**
 * Client-side mod entrypoint. Wires config, keybinds, render
 * hooks and client-side network callbacks.
 */
public final class CameraCirclesClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        ClientConfig.load();
        KeyBindings.register();
        ClientNetwork.register();
        WorldCircleRenderer.register();
        // Put the face layer on the player renderers.
        LivingEntityRenderLayerRegistrationCallback.EVENT.register((type, renderer, helper, context) -> {
            if (renderer instanceof AvatarRenderer avatar) helper.register(new FaceCameraLayer(avatar));
        });
        // Drain the circle GC queue once per client tick.
        ClientTickEvents.END_CLIENT_TICK.register(client -> CircleRegistry.tickGc());
    }
}
