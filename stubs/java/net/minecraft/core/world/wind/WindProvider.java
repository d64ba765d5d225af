// Stand-in for the game's wind: a heading (fraction of a turn) and an intensity 0..1 that drift
// slowly with world time.
package net.minecraft.core.world.wind;

import net.minecraft.core.world.World;

public class WindProvider {
    public float getWindDirection(World world, float x, float y, float z) {
        return (world.getWorldTime() % 48000L) / 48000.0f;
    }

    public float getWindIntensity(World world, float x, float y, float z) {
        return 0.4f + 0.3f * (float) Math.sin(world.getWorldTime() / 1200.0);
    }
}
