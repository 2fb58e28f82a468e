// Stand-in for Minecraft's LocalPlayer: the client's own player, whose system messages go to the chat.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class LocalPlayer extends Player {
    private final Consumer<Component> chat;

    public LocalPlayer(Level level, int id, GameProfile profile, Consumer<Component> chat) {
        super(level, id, profile);
        this.chat = chat;
    }

    @Override public void sendSystemMessage(Component message) { chat.accept(message); }
}
