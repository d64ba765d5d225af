// Stand-in for the game's chunk: a 16x16 view onto the world's blocks and light.
package net.minecraft.core.world.chunk;

import net.minecraft.core.enums.LightLayer;
import net.minecraft.core.world.World;

public class Chunk {
    public final World world;
    public final int xPosition;
    public final int zPosition;

    public Chunk(World world, int xPosition, int zPosition) {
        this.world = world;
        this.xPosition = xPosition;
        this.zPosition = zPosition;
    }

    /**
     * Forwards to the world at the chunk origin plus the offset, where the game's chunk stores its
     * own block arrays.
     */
    public int getBlockID(int x, int y, int z) {
        return world.getBlockId(xPosition * 16 + x, y, zPosition * 16 + z);
    }

    public int getBlockMetadata(int x, int y, int z) {
        return world.getBlockMetadata(xPosition * 16 + x, y, zPosition * 16 + z);
    }

    public void setBlockIDWithMetadataRaw(int x, int y, int z, int id, int meta) {
        world.setBlockAndMetadata(xPosition * 16 + x, y, zPosition * 16 + z, id, meta);
    }

    public int getBrightness(LightLayer layer, int x, int y, int z) {
        return world.getSavedLightValue(layer, xPosition * 16 + x, y, zPosition * 16 + z);
    }
}
