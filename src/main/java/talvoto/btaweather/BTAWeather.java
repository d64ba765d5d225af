package talvoto.btaweather;

import talvoto.btaweather.util.CloudMaps;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main entry point: loads the settings and the cloud maps before any renderer needs them.
 */
public class BTAWeather implements ModInitializer {

    public static final Logger LOGGER = LoggerFactory.getLogger("btaweather");

    @Override
    public void onInitialize() {
        // Settings load before the cloud maps, so both are in place before any renderer asks for
        // them.
        WeatherConfig.init();
        CloudMaps.init();
        // ModStartTest looks for this exact message in the start log, so keep the wording.
        LOGGER.info("Weather config and cloud maps loaded.");
    }
}
