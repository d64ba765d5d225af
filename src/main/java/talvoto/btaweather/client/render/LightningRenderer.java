/*
 * Only logs an info message when init is called.
 */
package talvoto.btaweather.client.render;

import talvoto.btaweather.BTAWeather;

public class LightningRenderer {

    public static void init() {
        BTAWeather.LOGGER.info("Lightning renderer initialized.");
    }
}
