// Stand-in for Minecraft's Player: an entity with a game profile.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class Player extends Entity {
    private final GameProfile profile;

    public Player(Level level, int id, GameProfile profile) {
        super(level, id, profile.id());
        this.profile = profile;
    }

    public GameProfile getGameProfile() { return profile; }
    public String getScoreboardName() { return profile.name(); }

    /** Standing height in blocks. */
    @Override public float getBbHeight() { return 1.8f; }

    /** Shows a message in this player's chat; the server and client players say how. */
    public void sendSystemMessage(Component message) {}
}
