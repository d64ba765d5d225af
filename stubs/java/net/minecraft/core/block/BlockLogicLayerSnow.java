// Stand-in for the game's snow layer logic: it rests on solid ground and thickens by one layer in
// its metadata, up to eight.
package net.minecraft.core.block;

import net.minecraft.core.world.World;

public class BlockLogicLayerSnow extends BlockLogic {
    @Override
    public boolean canPlaceBlockAt(World world, int x, int y, int z) {
        Block<?> below = world.getBlock(x, y - 1, z);
        return super.canPlaceBlockAt(world, x, y, z) && below != null && below.getMaterial().isSolid();
    }

    public void accumulate(World world, int x, int y, int z) {
        int layers = world.getBlockMetadata(x, y, z);
        if (layers < 7) {
            world.setBlockMetadata(x, y, z, layers + 1);
        }
    }
}
