/*
 * Tints the client world's sky, dimension and fog colours toward a darkened grey, based on local
 * weather read from WeatherAtmosphere. Each of the three return hooks passes the vanilla colour
 * through one shared routine with its own five multipliers: general weather, local storm, local
 * fog, nearby rain and nearby storm. The routine blends the colour step by step toward scaled
 * greys of its own luminance, then scales the whole colour down. A season factor from
 * WeatherAtmosphere scales every step. When no weather input is above zero, the vanilla colour is
 * kept.
 */
package talvoto.btaweather.mixin.client;

import talvoto.btaweather.WeatherConfig;
import talvoto.btaweather.client.render.WeatherAtmosphere;

import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.world.WorldClient;
import net.minecraft.core.util.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = WorldClient.class, remap = false)
public class WorldClientAtmosphereMixin {

    @Inject(method = "getSkyColor", at = @At("RETURN"), cancellable = true)
    private void btaweather_localSkyColor(ICamera camera, float partialTicks, CallbackInfoReturnable<Vec3> cir) {
        if (!WeatherConfig.localWeather) return;
        // Sky gets the largest nearby rain and storm multipliers of the three hooks, but the
        // smallest general weather one.
        Vec3 out = applyLocalAtmosphere(cir.getReturnValue(), 0.72F, 0.86F, 0.64F, 0.34F, 0.56F);
        if (out != null) cir.setReturnValue(out);
    }

    @Inject(method = "getDimensionColor", at = @At("RETURN"), cancellable = true)
    private void btaweather_localDimensionColor(ICamera camera, float partialTicks, CallbackInfoReturnable<Vec3> cir) {
        if (!WeatherConfig.localWeather) return;
        // Dimension colour uses the largest general weather and storm multipliers of the three
        // hooks.
        Vec3 out = applyLocalAtmosphere(cir.getReturnValue(), 0.90F, 1.00F, 0.82F, 0.18F, 0.28F);
        if (out != null) cir.setReturnValue(out);
    }

    @Inject(method = "getFogColor", at = @At("RETURN"), cancellable = true)
    private void btaweather_localFogColor(ICamera camera, float partialTicks, CallbackInfoReturnable<Vec3> cir) {
        if (!WeatherConfig.localWeather) return;
        // Fog colour uses the largest local fog multiplier and the smallest nearby multipliers.
        Vec3 out = applyLocalAtmosphere(cir.getReturnValue(), 0.84F, 0.94F, 0.96F, 0.16F, 0.24F);
        if (out != null) cir.setReturnValue(out);
    }

    /**
     * Returns null to mean "keep the original colour", and callers set the return value only when
     * the result is non-null.
     */
    private Vec3 applyLocalAtmosphere(Vec3 vec, float weatherMul, float stormMul, float fogMul, float nearbyRainMul, float nearbyStormMul) {
        if (vec == null) return null;

        float intensity = WeatherAtmosphere.getVisualIntensity();
        float stormStrength = WeatherAtmosphere.getLocalStormStrength();
        float fogStrength = WeatherAtmosphere.getLocalFogStrength();
        float nearbyRain = WeatherAtmosphere.getNearbyRainInfluence();
        float nearbyStorm = WeatherAtmosphere.getNearbyStormInfluence();

        if (intensity <= 0.0F && stormStrength <= 0.0F && fogStrength <= 0.0F && nearbyRain <= 0.0F && nearbyStorm <= 0.0F) {
            return null;
        }

        WorldClient self = (WorldClient)(Object)this;
        float seasonScale = WeatherAtmosphere.getSeasonSkyDarkenScale(self);

        float r = (float)vec.x;
        float g = (float)vec.y;
        float b = (float)vec.z;
        // Luminance with 0.30/0.59/0.11 channel weights, dimmed to 72%. Every blend target below
        // is this one grey times a per-channel factor, and the blue factors are the highest, which
        // leaves the tint slightly cool.
        float grey = (r * 0.30F + g * 0.59F + b * 0.11F) * 0.72F;

        // Example: intensity 0.5 on the sky (0.72) with a season scale of 1 gives a blend of 0.36.
        // For the colour (0.6, 0.7, 0.9) the grey is about 0.498, so red moves from 0.6 to about
        // 0.556.
        float weatherBlend = clamp(intensity * weatherMul * seasonScale, 0.0F, 1.0F);
        r = lerp(weatherBlend, r, grey * 0.96F);
        g = lerp(weatherBlend, g, grey * 0.98F);
        b = lerp(weatherBlend, b, grey * 1.02F);

        // The storm blend is weakened when general intensity is low: at intensity 0, only 30% of
        // the storm term applies.
        float stormBlend = clamp(stormStrength * stormMul * (0.30F + intensity * 0.70F) * seasonScale, 0.0F, 1.0F);
        if (stormBlend > 0.0F) {
            r = lerp(stormBlend, r, grey * 0.66F);
            g = lerp(stormBlend, g, grey * 0.72F);
            b = lerp(stormBlend, b, grey * 0.84F);
        }

        float localFogBlend = clamp(fogStrength * fogMul * seasonScale, 0.0F, 1.0F);
        if (localFogBlend > 0.0F) {
            r = lerp(localFogBlend, r, grey * 0.90F);
            g = lerp(localFogBlend, g, grey * 0.95F);
            b = lerp(localFogBlend, b, grey * 1.04F);
        }

        // Each blend starts from the colour the earlier blends produced, while the grey stays
        // fixed from the original colour, so the order of these steps changes the result.
        float nearbyRainBlend = clamp(nearbyRain * nearbyRainMul * seasonScale, 0.0F, 1.0F);
        if (nearbyRainBlend > 0.0F) {
            r = lerp(nearbyRainBlend, r, grey * 0.88F);
            g = lerp(nearbyRainBlend, g, grey * 0.92F);
            b = lerp(nearbyRainBlend, b, grey * 0.99F);
        }

        float nearbyStormBlend = clamp(nearbyStorm * nearbyStormMul * seasonScale, 0.0F, 1.0F);
        if (nearbyStormBlend > 0.0F) {
            r = lerp(nearbyStormBlend, r, grey * 0.70F);
            g = lerp(nearbyStormBlend, g, grey * 0.76F);
            b = lerp(nearbyStormBlend, b, grey * 0.88F);
        }

        // The darken factor loses 0.45 (0.08+0.14+0.05+0.06+0.12) when all five inputs and the
        // season scale are 1, giving 0.55. The 0.50 floor only binds when the inputs or the season
        // scale go higher.
        float darken = 1.0F;
        darken -= intensity * 0.08F * seasonScale;
        darken -= stormStrength * 0.14F * seasonScale;
        darken -= fogStrength * 0.05F * seasonScale;
        darken -= nearbyRain * 0.06F * seasonScale;
        darken -= nearbyStorm * 0.12F * seasonScale;
        if (darken < 0.50F) darken = 0.50F;

        r *= darken;
        g *= darken;
        b *= darken;

        return Vec3.getTempVec3(r, g, b);
    }

    /**
     * A t of 0 gives a and a t of 1 gives b; every caller here clamps t to [0, 1] first.
     */
    private static float lerp(float t, float a, float b) {
        return a + t * (b - a);
    }

    private static float clamp(float v, float min, float max) {
        return v < min ? min : (v > max ? max : v);
    }
}
