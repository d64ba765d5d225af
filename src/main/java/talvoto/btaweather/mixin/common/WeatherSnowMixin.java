/*
 * With local weather on, the snow weather's environment update and chunk-load effect are cancelled
 * at their head. The same arguments are then handed to SnowMechanics. With local weather off, the
 * vanilla snow behaviour runs as before.
 */
package talvoto.btaweather.mixin.common;

import talvoto.btaweather.WeatherConfig;
import talvoto.btaweather.weather.SnowMechanics;

import java.util.Random;

import net.minecraft.core.world.World;
import net.minecraft.core.world.chunk.Chunk;
import net.minecraft.core.world.weather.WeatherSnow;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = WeatherSnow.class, remap = false)
public class WeatherSnowMixin {
    @Inject(method = "doEnvironmentUpdate", at = @At("HEAD"), cancellable = true)
    private void btaweather_localSnowEnvironment(World world, Random random, int x, int z, CallbackInfo ci) {
        if (!WeatherConfig.localWeather) {
            return;
        }
        // Cancelling only marks the callback; the vanilla body is skipped once this handler
        // returns, so SnowMechanics replaces it rather than adding to it.
        ci.cancel();
        SnowMechanics.runEnvironmentUpdate(world, random, x, z);
    }

    @Inject(method = "doChunkLoadEffect", at = @At("HEAD"), cancellable = true)
    private void btaweather_localSnowChunkLoad(World world, Chunk chunk, CallbackInfo ci) {
        if (!WeatherConfig.localWeather) {
            return;
        }
        ci.cancel();
        // The chunk-load snow pass is likewise fully replaced by SnowMechanics.
        SnowMechanics.runChunkLoadEffect(world, chunk);
    }
}
