// Stand-in for Minecraft's LivingEntityRenderer: its render layers, run in the model's frame.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

import org.joml.Quaternionf;

public abstract class LivingEntityRenderer<S, M> implements RenderLayerParent<S, M> {
    /** Full-bright packed light: the stand-in has no world lighting. */
    private static final int LIGHT = 0xF000F0;

    protected final List<RenderLayer<S, M>> layers = new ArrayList<>();

    protected final boolean addLayer(RenderLayer<S, M> layer) { return layers.add(layer); }

    /**
     * Submits the layers with the pose at the entity's feet (camera-relative). The body faces
     * south (yaw 0); model space is upside down, with the neck 1.501 blocks up.
     */
    public void submit(S state, PoseStack pose, SubmitNodeCollector collector) {
        pose.pushPose();
        pose.mulPose(new Quaternionf().rotationY((float) Math.PI));
        pose.scale(-1f, -1f, 1f);
        pose.translate(0f, -1.501f, 0f);
        for (RenderLayer<S, M> layer : layers) layer.submit(pose, collector, LIGHT, state, 0f, 0f);
        pose.popPose();
    }
}
