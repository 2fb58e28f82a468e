// Stand-in for Fabric API's LivingEntityRenderLayerRegistrationCallback: only what Camera Circles calls.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EntityType;

/** Fired once for each living-entity renderer when it is built; listeners may add layers to it. */
@FunctionalInterface
public interface LivingEntityRenderLayerRegistrationCallback {
    Event<LivingEntityRenderLayerRegistrationCallback> EVENT = Event.create(listeners -> (type, renderer, helper, context) -> {
        for (LivingEntityRenderLayerRegistrationCallback l : listeners) l.registerRenderLayers(type, renderer, helper, context);
    });

    void registerRenderLayers(EntityType<?> entityType, LivingEntityRenderer<?, ?> entityRenderer,
                              RegistrationHelper registrationHelper, EntityRendererProvider.Context context);

    @FunctionalInterface
    interface RegistrationHelper {
        /** Adds the layer to the renderer the callback was fired for. */
        void register(RenderLayer<?, ?> layer);
    }
}
