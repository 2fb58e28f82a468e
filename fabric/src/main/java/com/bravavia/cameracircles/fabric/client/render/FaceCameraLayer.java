package com.bravavia.cameracircles.fabric.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.bravavia.cameracircles.common.config.ClientConfigSchema;
import com.bravavia.cameracircles.fabric.client.ClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;

import org.joml.Matrix4f;

/**
 * Renders the streaming player's square frame as a quad on the front of their
 * head when the display mode is {@code IN_SKIN}.
 *
 * <p>The quad is placed in the head part's frame, moved up to the head's centre
 * and forward to just in front of the face:
 * <pre>{@code
 *   ZOffset = -4 - 0.6 = -4.6 px
 * }</pre>
 *
 * <p>Drawn with {@link RenderTypes#entityTranslucent} and full-bright light.
 */
public final class FaceCameraLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    /** Half-height of the head cube in vanilla player model units (pixels). */
    private static final float HEAD_HALF_HEIGHT_PX = 4.0f;
    /** Front face Z of the head cube. */
    private static final float HEAD_FRONT_Z_PX = -4.0f;
    /** Extra offset past the front face so the quad sits in front of it. */
    private static final float HAT_CLEARANCE_PX = -0.6f;
    /** Face quad's half-edge in pixels. */
    private static final float QUAD_HALF_EDGE_PX = 4.0f;

    /** Full-bright light value so the stream image stays visible in the dark. */
    private static final int FULL_BRIGHT_LIGHT = 0xF000F0;

    public FaceCameraLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack pose,
                       SubmitNodeCollector collector,
                       int light,
                       AvatarRenderState state,
                       float yRot,
                       float xRot) {
        // Cheap exit when nobody is streaming, before the config and entity lookups.
        if (CircleRegistry.isEmpty()) return;
        ClientConfigSchema cfg = ClientConfig.get();
        if (cfg.displayMode != ClientConfigSchema.CircleDisplayMode.IN_SKIN) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // The render state carries only the entity id. The registry is keyed by UUID, so the
        // entity is looked up.
        Entity entity = mc.level.getEntity(state.id);
        if (entity == null) return;
        PlayerCircle circle = CircleRegistry.get(entity.getUUID());
        // lastFrameMs 0 means no texture has been registered under the id yet.
        if (circle == null || circle.lastFrameMs() == 0L) return; // no texture yet

        ModelPart head = this.getParentModel().head;
        // The push/pop pair keeps the head transform from leaking into later layers.
        pose.pushPose();
        // Apply the head's own transform, then step out to just in front of its face.
        head.translateAndRotate(pose);
        // Model units are pixels / 16 blocks. This moves up 4/16 = 0.25 to the head's centre and
        // out (-4 - 0.6)/16 = -0.2875, just past the face and hat layer.
        pose.translate(0.0f, -HEAD_HALF_HEIGHT_PX / 16.0f, (HEAD_FRONT_Z_PX + HAT_CLEARANCE_PX) / 16.0f);

        RenderType rt = RenderTypes.entityTranslucent(circle.squareTextureId());
        // r = 4/16 = 0.25, so the quad is 0.5 blocks (8 px), the width of the head's front face.
        float r = QUAD_HALF_EDGE_PX / 16.0f;
        collector.submitCustomGeometry(pose, rt, (poseInner, consumer) -> {
            Matrix4f mat = poseInner.pose();
            // (u, v) on the texture map to: (0,0) top-left, (1,1) bottom-right.
            emit(consumer, mat, -r, -r, 0, 0);
            emit(consumer, mat, -r,  r, 0, 1);
            emit(consumer, mat, r,  r, 1, 1);
            emit(consumer, mat, r, -r, 1, 0);
        });
        pose.popPose();
    }

    private static void emit(VertexConsumer cons,
                             Matrix4f mat, float x, float y, float u, float v) {
        // White vertex colour leaves the texture's colours unchanged. The normal faces +Z.
        cons.addVertex(mat, x, y, 0.0f)
                .setColor(0xFFFFFFFF)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(FULL_BRIGHT_LIGHT)
                .setNormal(0.0f, 0.0f, 1.0f);
    }
}
