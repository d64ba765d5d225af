// Stand-in for the game's biome list.
package net.minecraft.core.world.biome;

public final class Biomes {
    public static final Biome OVERWORLD_PLAINS = new Biome(false);
    public static final Biome OVERWORLD_GLACIER = new Biome(true);

    private Biomes() {}
}
