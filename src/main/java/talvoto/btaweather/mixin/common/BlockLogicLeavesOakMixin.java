/*
 * Adds a second, wind-scaled chance for oak leaves to drop a falling-leaf particle at the end of
 * their update tick. This applies only while dynamic wind is on and the current season has falling
 * leaves. A cheap 1-in-128 roll runs first, so the season lookup and the wind tick happen rarely.
 */
package talvoto.btaweather.mixin.common;

import talvoto.btaweather.WeatherConfig;
import talvoto.btaweather.client.render.CloudWindManager;

import java.util.Random;

import net.minecraft.core.block.BlockLogicLeavesOak;
import net.minecraft.core.world.World;
import net.minecraft.core.world.season.Season;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = BlockLogicLeavesOak.class, remap = false)
public class BlockLogicLeavesOakMixin {
    @Inject(method = "updateTick", at = @At("TAIL"))
    private void btaweather_btwLeafShedding(World world, int x, int y, int z, Random random, CallbackInfo ci) {
        if (!WeatherConfig.dynamicWind) {
            return;
        }
        if (world == null || random == null) {
            return;
        }

        // Any failure silently drops the extra particle; the vanilla tick has already finished
        // because this is injected at TAIL.
        try {
            if (random.nextInt(128) != 0) {
                return;
            }
            if (world.getSeasonManager() == null) {
                return;
            }
            Season season = world.getSeasonManager().getCurrentSeason();
            if (season == null || !season.hasFallingLeaves) {
                return;
            }

            CloudWindManager.tick(world);
            float windStrength = CloudWindManager.getWindStrength();

            // Stronger wind gives a smaller divisor: strength 0 gives 220, 0.5 gives 220-85=135,
            // and 1.0 gives 50. The result is clamped to 30..220, so about 1.12 or more floors at
            // 30. At 0.5 the overall odds are 1/128 × 1/135.
            int chance = 220 - (int) (windStrength * 170f);
            if (chance < 30) {
                chance = 30;
            }
            if (chance > 220) {
                chance = 220;
            }
            if (random.nextInt(chance) != 0) {
                return;
            }

            // Spawned at the block's corner coordinates with zero velocity.
            world.spawnParticle("fallingleaf", x, y, z, 0.0D, 0.0D, 0.0D, 0);
        } catch (Throwable ignored) {
        }
    }
}
