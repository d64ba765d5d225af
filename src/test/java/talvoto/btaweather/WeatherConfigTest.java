/*
 * Tests WeatherConfig's round trip through config/btaweather.properties across simulated restarts,
 * each of which loads the class afresh with its defaults and runs init once. The test writes the
 * defaults from an absent file, saves changed values and reads them back, and checks that a second
 * init leaves a later change alone. It then checks that unparsable entries keep their defaults
 * while valid ones load.
 */
package talvoto.btaweather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class WeatherConfigTest {
    private static final Path FILE = Path.of("config", "btaweather.properties");

    /** WeatherConfig as a restarted game sees it: the class loaded anew, with its defaults. */
    private static Class<?> restart() throws Exception {
        String name = WeatherConfig.class.getName();
        ClassLoader parent = WeatherConfigTest.class.getClassLoader();
        // Defines only WeatherConfig itself from the parent's class bytes and delegates every
        // other name. The copy therefore gets fresh statics, with loaded false and every default,
        // while BTAWeather and the JDK stay shared; each restart makes a new loader and so a new
        // class.
        ClassLoader fresh = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                if (!className.equals(name)) return super.loadClass(className, resolve);
                synchronized (getClassLoadingLock(className)) {
                    // Checking under the lock for an already defined class keeps a second request
                    // for the name from calling defineClass twice, which would throw.
                    Class<?> loaded = findLoadedClass(className);
                    if (loaded != null) return loaded;
                    try (InputStream in = parent.getResourceAsStream(className.replace('.', '/') + ".class")) {
                        byte[] bytes = in.readAllBytes();
                        return defineClass(className, bytes, 0, bytes.length);
                    } catch (java.io.IOException e) {
                        throw new ClassNotFoundException(className, e);
                    }
                }
            }
        };
        Class<?> config = fresh.loadClass(name);
        config.getMethod("init").invoke(null);
        return config;
    }

    @Test
    void savedValuesComeBackAndBadEntriesKeepTheirDefaults() throws Exception {
        Files.deleteIfExists(FILE);
        Class<?> first = restart();
        assertTrue(Files.readString(FILE).contains("cloudHeight=156"), "an absent file is written with the defaults");

        first.getField("cloudHeight").setInt(null, 200);
        first.getField("rainBillboardWidth").setFloat(null, 1.5f);
        first.getField("waterCircles").setBoolean(null, false);
        first.getMethod("saveNow").invoke(null);
        Class<?> second = restart();
        assertEquals(200, second.getField("cloudHeight").getInt(null));
        assertEquals(1.5f, second.getField("rainBillboardWidth").getFloat(null));
        assertEquals(false, second.getField("waterCircles").getBoolean(null));
        // Later calls do nothing, so a value changed since the load stays.
        second.getField("cloudHeight").setInt(null, 90);
        second.getMethod("init").invoke(null);
        assertEquals(90, second.getField("cloudHeight").getInt(null));

        // "high" fails Integer.parseInt, "nope" fails the true/false check, and the blank
        // lightningChance entry fails parseInt, so these keep 156, true and 1000. rainRadiusFar=20
        // is valid, and the absent rainBillboardWidth keeps 2.0.
        Files.writeString(FILE, "cloudHeight=high\nwaterCircles=nope\nlightningChance=\nrainRadiusFar=20\n", StandardCharsets.UTF_8);
        Class<?> third = restart();
        assertEquals(156, third.getField("cloudHeight").getInt(null));
        assertEquals(true, third.getField("waterCircles").getBoolean(null));
        assertEquals(1000, third.getField("lightningChance").getInt(null));
        assertEquals(20, third.getField("rainRadiusFar").getInt(null));
        assertEquals(2.0f, third.getField("rainBillboardWidth").getFloat(null));
    }
}
