/*
 * Makes canBlockBeRainedOn answer per column under local weather. During precipitation, a column
 * outside the mod's precipitating area is reported as not rained on. It only ever forces false;
 * when the column is precipitating, or when no check succeeds, the vanilla logic decides.
 */
package talvoto.btaweather.mixin.common;

import talvoto.btaweather.WeatherConfig;
import talvoto.btaweather.util.CloudData;
import talvoto.btaweather.weather.WeatherLogic;

import net.minecraft.core.world.World;
import net.minecraft.core.world.weather.Weather;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = World.class, remap = false)
public class WorldMixin {

    @Inject(method = "canBlockBeRainedOn", at = @At("HEAD"), cancellable = true)
    private void btaweather_localRainColumns(int x, int y, int z, CallbackInfoReturnable<Boolean> cir) {
        if (!WeatherConfig.localWeather) {
            return;
        }

        World self = (World) (Object) this;
        Weather currentWeather = self.getCurrentWeather();
        // Without precipitation the vanilla answer is kept unchanged.
        if (currentWeather == null || !currentWeather.isPrecipitation) {
            return;
        }

        float scrollX = CloudData.currentCloudScrollX;
        float scrollZ = CloudData.currentCloudScrollZ;
        // No scroll published yet: derive it from the world time
        if (scrollX == 0.0f && scrollZ == 0.0f) {
            // Only Z is derived, so X stays 0 and Z becomes world time × cloudSpeed.
            scrollZ = (float)((double) self.getWorldTime() * WeatherConfig.cloudSpeed);
        }

        try {
            if (!WeatherLogic.isPrecipitatingColumn(self, x, y, z, scrollX, scrollZ, false)) {
                cir.setReturnValue(false);
            }
        } catch (Throwable e) {
            // If WeatherLogic throws, the same column is checked with the seasonal-vector test and
            // the same scroll. If that throws too, no return value is set and vanilla decides.
            try {
                if (!CloudData.isRainingSeasonalVector(self, x, y, z, scrollX, scrollZ)) {
                    cir.setReturnValue(false);
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
