// Stand-in for Minecraft's Level: a named dimension that entities are in.
package net.minecraft.world.level;

import net.minecraft.resources.Identifier;

public abstract class Level {
    private final Identifier dimension;

    protected Level(Identifier dimension) { this.dimension = dimension; }

    public Identifier dimension() { return dimension; }

    @Override public String toString() { return dimension.toString(); }
}
