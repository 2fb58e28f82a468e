// Stand-in for Minecraft's PlayerModel: only what Camera Circles calls.
package net.minecraft.client.model.player;

import net.minecraft.client.model.geom.ModelPart;

public class PlayerModel {
    public final ModelPart head;

    public PlayerModel(ModelPart head) { this.head = head; }
}
