/*
 * Checks the start from what LoaderSessionListener captured on standard error while the session
 * opened: the rain fronts map was read, WeatherConfig and the cloud maps loaded, each of the three
 * renderers logged its start, and a new client's settings implement the options interface.
 */
package talvoto.btaweather;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.LoaderSessionListener;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;
import talvoto.btaweather.client.options.IBTAWeatherOptions;

/** The loader applied the mixins and called both entry points before any test ran. */
class ModStartTest {
    @Test
    void loaderRunsBothEntryPointsAndAppliesTheMixins() throws Exception {
        String log = LoaderSessionListener.startLog;
        assertTrue(log.contains("ImageSampler loaded: assets/btaweather/clouds/rain_fronts.png"), log);
        assertTrue(log.contains("Weather config and cloud maps loaded."), log);
        for (String part : new String[] {"Cloud renderer", "Rain renderer", "Lightning renderer"}) {
            assertTrue(log.contains(part + " initialized"), log);
        }
        // The listener deleted this file just before the start, so finding it shows that
        // WeatherConfig.init found no file and wrote the defaults.
        assertTrue(Files.readString(Path.of("config", "btaweather.properties")).contains("cloudHeight="));
        assertInstanceOf(IBTAWeatherOptions.class, new Minecraft(new File("game")).gameSettings);
    }
}
