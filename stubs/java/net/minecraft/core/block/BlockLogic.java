// Stand-in for the game's block logic: where a block may go and what its random tick does.
package net.minecraft.core.block;

import java.util.Random;

import net.minecraft.core.world.World;

public class BlockLogic {
    public boolean canPlaceBlockAt(World world, int x, int y, int z) {
        return world.getBlockId(x, y, z) == 0;
    }

    public void updateTick(World world, int x, int y, int z, Random random) {
    }
}
