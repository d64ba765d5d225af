/*
 * init only logs readiness. render takes a frame delta and returns at once when
 * WeatherConfig.waterCircles is false.
 */
package talvoto.btaweather.client.render;

import talvoto.btaweather.BTAWeather;
import talvoto.btaweather.WeatherConfig;

public class BetterRainRenderer {

    // ── Init ──────────────────────────────────────────────────────────────────

    public static void init() {
        BTAWeather.LOGGER.info("BetterRainRenderer ready");
    }

    // ── Render ────────────────────────────────────────────────────────────────

    public static void render(float delta) {
        if (!WeatherConfig.waterCircles) {
            return;
        }
    }

}
