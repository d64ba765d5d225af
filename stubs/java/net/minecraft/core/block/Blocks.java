// Stand-in for the game's block list; id 0 is air and has no entry.
package net.minecraft.core.block;

import net.minecraft.core.block.material.Material;
import net.minecraft.core.util.phys.AABB;

public final class Blocks {
    public static final Block<?>[] blocksList = new Block<?>[256];

    private static final AABB CUBE = new AABB(0, 0, 0, 1, 1, 1);

    public static final Block<BlockLogic> STONE = new Block<>(1, Material.stone, CUBE, new BlockLogic());
    public static final Block<BlockLogic> GRASS = new Block<>(2, Material.grass, CUBE, new BlockLogic());
    public static final Block<BlockLogic> FLUID_WATER_FLOWING = new Block<>(8, Material.water, CUBE, new BlockLogic());
    public static final Block<BlockLogic> FLUID_WATER_STILL = new Block<>(9, Material.water, CUBE, new BlockLogic());
    public static final Block<BlockLogic> FLUID_LAVA_STILL = new Block<>(11, Material.lava, CUBE, new BlockLogic());
    public static final Block<BlockLogicLeavesOak> LEAVES_OAK = new Block<>(18, Material.leaves, CUBE, new BlockLogicLeavesOak());
    public static final Block<BlockLogicLayerSnow> LAYER_SNOW = new Block<>(78, Material.topSnow, new AABB(0, 0, 0, 1, 0.125, 1), new BlockLogicLayerSnow());
    public static final Block<BlockLogic> ICE = new Block<>(79, Material.ice, CUBE, new BlockLogic());

    private Blocks() {}
}
