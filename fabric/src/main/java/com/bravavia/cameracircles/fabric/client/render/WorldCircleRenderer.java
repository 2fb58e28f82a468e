/*
 * Draws each player's circle texture as a camera-facing square above their head, after translucent
 * world geometry. register hooks onRender into the level render event. onRender filters players by
 * registry entry, mute list and self-visibility setting, interpolates their position and passes it
 * to renderAboveHead. renderAboveHead builds a camera-relative pose and emits one textured quad
 * through emitQuad and emit. All quads share the frame's buffer source, which is flushed once at
 * the end if anything was drawn.
 */
package com.bravavia.cameracircles.fabric.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.bravavia.cameracircles.common.config.ClientConfigSchema;
import com.bravavia.cameracircles.fabric.client.ClientConfig;

import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class WorldCircleRenderer {
    /**
     * Vertical gap in blocks between the top of the player's bounding box and the lower edge of
     * the quad.
     */
    private static final double HEAD_GAP_M = 0.45;
    /**
     * Turns the configured size in pixels into a world-space half-width: a circleSizePx of 100
     * gives a radius of 0.32 blocks, so a 0.64-block square.
     */
    private static final double WORLD_RADIUS_PER_PX = 0.0032;
    private static final int FULL_BRIGHT = 0x00F000F0;

    private WorldCircleRenderer() {}

    public static void register() {
        LevelRenderEvents.AFTER_TRANSLUCENT_FEATURES.register(WorldCircleRenderer::onRender);
    }

    private static void onRender(LevelRenderContext ctx) {
        if (CircleRegistry.isEmpty()) return;
        ClientConfigSchema cfg = ClientConfig.get();
        if (cfg.displayMode == ClientConfigSchema.CircleDisplayMode.DISABLED) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 camPos = camera.position();
        Quaternionf camRot = camera.rotation();
        // Partial tick used to interpolate between the previous and current tick positions, so
        // circles move smoothly between ticks.
        float partial = mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);

        PoseStack pose = ctx.poseStack();
        MultiBufferSource.BufferSource buffers = ctx.bufferSource();
        boolean anyEmitted = false;

        for (Player player : mc.level.players()) {
            UUID id = player.getUUID();
            PlayerCircle circle = CircleRegistry.get(id);
            // Players with no registered circle, or whose circle still has a zero lastFrameMs, are
            // skipped, as are muted players.
            if (circle == null || circle.lastFrameMs() == 0L) continue;
            if (ClientConfig.isMuted(id)) continue;

            if (id.equals(mc.player.getUUID())) {
                // A null selfCircle setting counts as OFF; THIRD_PERSON_ONLY hides the player's
                // own circle while the camera is in first person.
                ClientConfigSchema.SelfCircleVisibility self = cfg.selfCircle != null
                        ? cfg.selfCircle : ClientConfigSchema.SelfCircleVisibility.OFF;
                if (self == ClientConfigSchema.SelfCircleVisibility.OFF) continue;
                if (self == ClientConfigSchema.SelfCircleVisibility.THIRD_PERSON_ONLY
                        && mc.options.getCameraType().isFirstPerson()) continue;
            }

            double px = Mth.lerp(partial, player.xo, player.getX());
            double py = Mth.lerp(partial, player.yo, player.getY());
            double pz = Mth.lerp(partial, player.zo, player.getZ());
            // Only ABOVE_HEAD draws here; any other enabled mode emits nothing from this pass.
            if (cfg.displayMode == ClientConfigSchema.CircleDisplayMode.ABOVE_HEAD) {
                renderAboveHead(pose, buffers, circle, cfg, camPos, camRot, px, py, pz, player);
                anyEmitted = true;
            }
        }
        // Flushes the queued quads within this event; skipped when no quad was added.
        if (anyEmitted) buffers.endLastBatch();
    }

    private static void renderAboveHead(PoseStack pose, MultiBufferSource.BufferSource buffers,
                                        PlayerCircle circle, ClientConfigSchema cfg,
                                        Vec3 camPos, Quaternionf camRot,
                                        double px, double py, double pz, Player player) {
        float radius = (float) (cfg.circleSizePx * WORLD_RADIUS_PER_PX);
        // Centre height: for a 1.8-block-tall player and radius 0.32, cy = py + 1.8 + 0.45 + 0.32
        // = py + 2.57, so the quad's lower edge sits 0.45 above the head.
        double cy = py + player.getBbHeight() + HEAD_GAP_M + radius;
        pose.pushPose();
        // The translation is made relative to the camera position, and rotating by the camera's
        // rotation then turns the quad's local XY plane toward the viewer.
        pose.translate(px - camPos.x, cy - camPos.y, pz - camPos.z);
        pose.mulPose(camRot);
        VertexConsumer cons = buffers.getBuffer(RenderTypes.entityTranslucent(circle.circleTextureId()));
        emitQuad(cons, pose.last().pose(), radius);
        pose.popPose();
    }

    private static void emitQuad(VertexConsumer cons, Matrix4f mat, float radius) {
        // Corners go counter-clockwise in local XY; v is 1 on the bottom edge and 0 on the top, so
        // the texture appears upright.
        emit(cons, mat, -radius, -radius, 0f, 1f);
        emit(cons, mat,  radius, -radius, 1f, 1f);
        emit(cons, mat,  radius,  radius, 1f, 0f);
        emit(cons, mat, -radius,  radius, 0f, 0f);
    }

    private static void emit(VertexConsumer cons, Matrix4f mat, float x, float y, float u, float v) {
        // Each vertex is opaque white, so texture colours pass through unchanged, with no overlay,
        // the FULL_BRIGHT light value and a normal along local +Z.
        cons.addVertex(mat, x, y, 0).setColor(0xFFFFFFFF).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL_BRIGHT).setNormal(0f, 0f, 1f);
    }

    public static Identifier circleId(PlayerCircle circle) { return circle.circleTextureId(); }
    public static Identifier squareId(PlayerCircle circle) { return circle.squareTextureId(); }
}
