// Stand-in for the game's flag block entity: where the flag stands.
package net.minecraft.core.block.entity;

import net.minecraft.core.world.World;

public class TileEntityFlag {
    public World world;
    public int x;
    public int y;
    public int z;

    public TileEntityFlag(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
