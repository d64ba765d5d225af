// Stand-in for the game's snow weather, with its plain world effects: a snow layer on open ground.
package net.minecraft.core.world.weather;

import java.util.Random;

import net.minecraft.core.block.Blocks;
import net.minecraft.core.world.World;
import net.minecraft.core.world.chunk.Chunk;

public class WeatherSnow extends Weather {
    public WeatherSnow(float fogDistance, String texture) {
        super(true, false, fogDistance, 1, texture);
    }

    public void doEnvironmentUpdate(World world, Random random, int x, int z) {
        int y = world.findTopSolidBlock(x, z);
        if (random.nextInt(16) == 0 && world.getBlockId(x, y, z) == 0 && Blocks.LAYER_SNOW.canPlaceBlockAt(world, x, y, z)) {
            world.setBlockWithNotify(x, y, z, Blocks.LAYER_SNOW.id());
        }
    }

    public void doChunkLoadEffect(World world, Chunk chunk) {
        for (int dx = 0; dx < 16; dx++) {
            for (int dz = 0; dz < 16; dz++) {
                int x = chunk.xPosition * 16 + dx;
                int z = chunk.zPosition * 16 + dz;
                int y = world.findTopSolidBlock(x, z);
                if (chunk.getBlockID(dx, y, dz) == 0 && Blocks.LAYER_SNOW.canPlaceBlockAt(world, x, y, z)) {
                    chunk.setBlockIDWithMetadataRaw(dx, y, dz, Blocks.LAYER_SNOW.id(), 0);
                }
            }
        }
    }
}
