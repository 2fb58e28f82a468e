// Stand-in for Fabric API's LevelRenderContext: only what Camera Circles calls.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;

public interface LevelRenderContext {
    PoseStack poseStack();
    MultiBufferSource.BufferSource bufferSource();
}
