// Stand-in for the game's entity: a position in a world.
package net.minecraft.core.entity;

import net.minecraft.core.world.World;

public class Entity {
    public World world;
    public double x;
    public double y;
    public double z;

    public Entity(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
