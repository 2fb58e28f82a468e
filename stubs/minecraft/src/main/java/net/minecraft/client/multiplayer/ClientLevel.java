// Stand-in for Minecraft's ClientLevel: the entities the server announced, by entity id.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final Map<Integer, Entity> entities = new ConcurrentHashMap<>();

    public ClientLevel(Identifier dimension) { super(dimension); }

    public Entity getEntity(int id) { return entities.get(id); }

    /**
     * Builds a fresh list on each call, unlike Minecraft, which returns the list it keeps.
     */
    public List<Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof Player p) players.add(p);
        return players;
    }

    public void addEntity(Entity entity) { entities.put(entity.getId(), entity); }

    public void removeEntity(int id) { entities.remove(id); }
}
