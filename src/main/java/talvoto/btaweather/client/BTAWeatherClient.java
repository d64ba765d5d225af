/*
 * Fabric calls onInitialize at mod load; it logs a start message, calls init on the cloud, rain
 * and lightning renderers in that order, then logs completion.
 */
package talvoto.btaweather.client;

import talvoto.btaweather.BTAWeather;
import talvoto.btaweather.client.render.CloudRenderer;
import talvoto.btaweather.client.render.LightningRenderer;
import talvoto.btaweather.client.render.RainRenderer;

import net.fabricmc.api.ModInitializer;

/**
 * Client-side initializer for BTA Better Weather.
 * Initializes the custom weather renderers.
 */
public class BTAWeatherClient implements ModInitializer {

    @Override
    public void onInitialize() {
        BTAWeather.LOGGER.info("Initializing BTA Better Weather client...");

        // Initialize custom renderers
        CloudRenderer.init();
        RainRenderer.init();
        LightningRenderer.init();

        BTAWeather.LOGGER.info("BTA Better Weather client initialized.");
    }
}
