/*
 * init only logs readiness. render takes a frame delta and returns at once when
 * WeatherConfig.fluffyClouds is false.
 */
package talvoto.btaweather.client.render;

import talvoto.btaweather.BTAWeather;
import talvoto.btaweather.WeatherConfig;

public class BetterCloudRenderer {

    // ── Init ─────────────────────────────────────────────────────────────────

    public static void init() {
        BTAWeather.LOGGER.info("BetterCloudRenderer ready");
    }

    // ── Render ───────────────────────────────────────────────────────────────

    public static void render(float delta) {
        if (!WeatherConfig.fluffyClouds) {
            return;
        }
    }

}
