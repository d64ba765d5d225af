/*
 * Swaps the wind intensity that oak leaves read in updateTick for the mod's wind strength while
 * dynamic wind is on. It falls back to the vanilla WindProvider when the option is off, when the
 * world is null, or on any error.
 */
package talvoto.btaweather.mixin.common;

import talvoto.btaweather.WeatherConfig;
import talvoto.btaweather.client.render.CloudWindManager;

import net.minecraft.core.block.BlockLogicLeavesOak;
import net.minecraft.core.world.World;
import net.minecraft.core.world.wind.WindProvider;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = BlockLogicLeavesOak.class, remap = false)
public class BlockLogicLeavesOakWindMixin {
    @Redirect(
        method = "updateTick",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/core/world/wind/WindProvider;getWindIntensity(Lnet/minecraft/core/world/World;FFF)F"
        )
    )
    private float btaweather_oakLeafWindIntensity(WindProvider instance, World world, float x, float y, float z) {
        if (!WeatherConfig.dynamicWind || world == null) {
            return instance.getWindIntensity(world, x, y, z);
        }
        try {
            CloudWindManager.tick(world);
            float strength = CloudWindManager.getWindStrength();
            // Keeps a 0.15 floor of motion: strength 0 gives 0.15, 0.5 gives 0.575, and 1 gives
            // 1.0. The clamp holds the result in 0..1, so strength below about -0.18 yields 0.
            float mapped = 0.15f + (strength * 0.85f);
            if (mapped < 0.0f) {
                mapped = 0.0f;
            }
            if (mapped > 1.0f) {
                mapped = 1.0f;
            }
            return mapped;
        } catch (Throwable ignored) {
        }
        // Reached only when the wind manager throws.
        return instance.getWindIntensity(world, x, y, z);
    }
}
