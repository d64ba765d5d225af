/*
 * Logs one startup line when init is called; nothing is drawn here.
 */
package talvoto.btaweather.client.render;

import talvoto.btaweather.BTAWeather;

public class RainRenderer {
    public static void init() {
        BTAWeather.LOGGER.info("Rain renderer initialized (dormant - using BTA vanilla rain).");
    }
}
