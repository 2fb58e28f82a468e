// Stand-in for Minecraft's AvatarRenderState: only what Camera Circles calls.
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState {
    /** The rendered entity's id. */
    public int id;
}
