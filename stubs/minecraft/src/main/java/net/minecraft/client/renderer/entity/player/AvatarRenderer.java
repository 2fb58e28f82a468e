// Stand-in for Minecraft's player renderer: a player model whose layers mods may add to.
package net.minecraft.client.renderer.entity.player;

import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.EntityType;

public class AvatarRenderer extends LivingEntityRenderer<AvatarRenderState, PlayerModel> {
    private final PlayerModel model = new PlayerModel(new ModelPart());

    /** Once built, the renderer is offered to the Fabric API layer registration callback. */
    @SuppressWarnings("unchecked")
    public AvatarRenderer(EntityRendererProvider.Context context) {
        LivingEntityRenderLayerRegistrationCallback.EVENT.invoker().registerRenderLayers(EntityType.PLAYER, this,
                layer -> addLayer((RenderLayer<AvatarRenderState, PlayerModel>) layer), context);
    }

    @Override public PlayerModel getModel() { return model; }
}
