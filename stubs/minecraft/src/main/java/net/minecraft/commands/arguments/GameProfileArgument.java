// Stand-in for Minecraft's GameProfileArgument: a player name resolved among online players.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;

public final class GameProfileArgument implements ArgumentType<GameProfileArgument.Result> {
    private GameProfileArgument() {}

    public static GameProfileArgument gameProfile() { return new GameProfileArgument(); }

    public static Collection<NameAndId> getGameProfiles(CommandContext<CommandSourceStack> ctx, String name)
            throws CommandSyntaxException {
        return ctx.getArgument(name, Result.class).getNames(ctx.getSource());
    }

    @Override
    public Result parse(StringReader reader) throws CommandSyntaxException {
        // Only a bare name is read, while Minecraft's argument also accepts entity selectors.
        String name = reader.readUnquotedString();
        if (name.isEmpty()) throw new CommandSyntaxException("Expected a player name");
        return source -> {
            // Only online players resolve here; Minecraft's argument can also find known offline
            // profiles.
            ServerPlayer p = source.getServer().getPlayerList().getPlayerByName(name);
            if (p == null) throw new CommandSyntaxException("Unknown player: " + name);
            return List.of(new NameAndId(p.getGameProfile()));
        };
    }

    /** A parsed name, resolved when the command runs. */
    @FunctionalInterface
    public interface Result {
        Collection<NameAndId> getNames(CommandSourceStack source) throws CommandSyntaxException;
    }
}
