// Stand-in for Minecraft's RenderLayerParent: only what Camera Circles calls.
package net.minecraft.client.renderer.entity;

public interface RenderLayerParent<S, M> {
    M getModel();
}
