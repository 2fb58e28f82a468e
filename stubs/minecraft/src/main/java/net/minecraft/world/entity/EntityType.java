// Stand-in for Minecraft's EntityType: only the player type, which renderers are registered for.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;

public final class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = new EntityType<>("minecraft:player");

    private final String id;

    private EntityType(String id) { this.id = id; }

    @Override public String toString() { return id; }
}
