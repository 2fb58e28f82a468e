/*
 * Exposes LivingEntityRenderer's addLayer through a mixin invoker, so other code can attach a
 * render layer to a living-entity renderer and get its boolean result.
 */
package com.bravavia.cameracircles.fabric.mixin.client;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(LivingEntityRenderer.class)
public interface LivingEntityRendererAccessor {

    @Invoker("addLayer")
    boolean cameracircles$callAddLayer(RenderLayer<?, ?> layer);
}
