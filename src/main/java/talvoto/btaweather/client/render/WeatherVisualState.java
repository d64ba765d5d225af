/*
 * Sorts the world's current weather into a coarse kind by its precipitation flag and the simple
 * name of its class, and exposes a wetness test and the weather manager's intensity.
 */
package talvoto.btaweather.client.render;

import net.minecraft.core.world.World;
import net.minecraft.core.world.weather.Weather;

public class WeatherVisualState {
    public enum WeatherType {
        CLEAR,
        RAIN,
        SNOW,
        STORM,
        UNKNOWN
    }

    public static WeatherType getWeatherType(World world) {
        if (world == null) {
            return WeatherType.CLEAR;
        }

        try {
            Weather weather = world.getCurrentWeather();

            if (weather == null) {
                return WeatherType.CLEAR;
            }

            if (!weather.isPrecipitation) {
                return WeatherType.CLEAR;
            }

            // Classifies by the weather implementation's class name
            String name = weather.getClass().getSimpleName();

            // Storm is tested before Snow and Rain, so a name containing both words counts as
            // storm; a precipitating weather matching none of the words is treated as rain.
            if (name.contains("Storm")) {
                return WeatherType.STORM;
            }

            if (name.contains("Snow")) {
                return WeatherType.SNOW;
            }

            if (name.contains("Rain")) {
                return WeatherType.RAIN;
            }

            return WeatherType.RAIN;
        } catch (Throwable ignored) {
            return WeatherType.UNKNOWN;
        }
    }

    public static boolean isWet(WeatherType type) {
        return type == WeatherType.RAIN
                || type == WeatherType.SNOW
                || type == WeatherType.STORM;
    }

    public static float getWeatherIntensity(World world) {
        // A null world or weather manager gives 0.
        if (world == null || world.weatherManager == null) {
            return 0.0F;
        }

        return world.weatherManager.getWeatherIntensity();
    }
}
