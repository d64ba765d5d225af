// Stand-in for the game's oak leaf logic: in a falling-leaves season its random tick sheds a leaf
// particle, more often the stronger the world's wind.
package net.minecraft.core.block;

import java.util.Random;

import net.minecraft.core.world.World;
import net.minecraft.core.world.season.Season;

public class BlockLogicLeavesOak extends BlockLogic {
    @Override
    public void updateTick(World world, int x, int y, int z, Random random) {
        float wind = world.worldType.getWindManager().getWindIntensity(world, x, y, z);
        Season season = world.getSeasonManager().getCurrentSeason();
        if (season != null && season.hasFallingLeaves && random.nextFloat() < wind * 0.1f) {
            world.spawnParticle("fallingleaf", x + 0.5, y, z + 0.5, 0.0, 0.0, 0.0, 0);
        }
    }
}
