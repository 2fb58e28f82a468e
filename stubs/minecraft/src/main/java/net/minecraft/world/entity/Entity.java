// Stand-in for Minecraft's Entity: id, UUID, level and position (current and previous tick).
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final int id;
    private final UUID uuid;
    private Level level;
    private double x, y, z;
    /** Position at the start of the current tick, for interpolation. */
    public double xo, yo, zo;

    public Entity(Level level, int id, UUID uuid) {
        this.level = level;
        this.id = id;
        this.uuid = uuid;
    }

    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }

    /** Moves the entity; the previous-tick position is left as it was. */
    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Copies the current position into xo/yo/zo (done at the start of a tick). */
    public void setOldPos() {
        xo = x;
        yo = y;
        zo = z;
    }

    public double distanceToSqr(Entity other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public float getBbHeight() { return 0f; }
}
