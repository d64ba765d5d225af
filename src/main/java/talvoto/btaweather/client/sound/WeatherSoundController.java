/*
 * Logs one info message on initialisation; the per-tick hook does no work.
 */
package talvoto.btaweather.client.sound;

import talvoto.btaweather.BTAWeather;

public class WeatherSoundController {
    public static void init() {
        BTAWeather.LOGGER.info("Weather sound controller ready");
    }

    public static void tick() {
    }
}
