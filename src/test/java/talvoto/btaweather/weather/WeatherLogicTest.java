/*
 * Tests how WeatherLogic chooses a column's precipitation and whether a column precipitates at
 * all. weatherAt sets the season and one column's biome on the shared world, then asks
 * getColumnPrecipitationWeather at height 64 with no scroll; a null result means nothing falls.
 * summerColumn finds a summer column that does or does not storm by repeating the storm rule the
 * tests expect: thunder at or above the threshold, or local storm strength of at least 0.35. If
 * WeatherLogic's storm rule changes, summerColumn must change with it. The asserted order is: snow
 * everywhere in endless winter; otherwise storm first, then blood rain, then rain on warm ground;
 * snow on cold ground when the season allows it.
 */
package talvoto.btaweather.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import talvoto.btaweather.util.CloudData;
import talvoto.btaweather.util.SeasonWeatherProfile;

import net.minecraft.core.world.Dimension;
import net.minecraft.core.world.World;
import net.minecraft.core.world.biome.Biome;
import net.minecraft.core.world.biome.Biomes;
import net.minecraft.core.world.season.Season;
import net.minecraft.core.world.season.Seasons;
import net.minecraft.core.world.type.WorldType;
import net.minecraft.core.world.weather.Weather;
import net.minecraft.core.world.weather.Weathers;
import net.minecraft.core.world.wind.WindProvider;

import org.junit.jupiter.api.Test;

class WeatherLogicTest {
    private final World world = new World(Dimension.OVERWORLD, new WorldType(64, new WindProvider()), 64);

    /**
     * Writes to the shared world; a biome set here stays on that column for later calls in the
     * same test.
     */
    private Weather weatherAt(Season season, Biome biome, int[] column) {
        world.seasonManager.setCurrentSeason(season);
        world.setBiome(column[0], column[1], biome);
        return WeatherLogic.getColumnPrecipitationWeather(world, column[0], 64, column[1], 0.0f, 0.0f);
    }

    /** A summer column whose thunder does or does not reach storm strength. */
    private int[] summerColumn(boolean storm) {
        // Switches the shared world to summer, which overrides any season a test set before
        // calling this.
        world.seasonManager.setCurrentSeason(Seasons.OVERWORLD_SUMMER);
        // The same arguments give 0.37 in SeasonWeatherProfileTest.
        float threshold = SeasonWeatherProfile.getStormThreshold(world, 0.3f, 0.3f);
        // Searches up to 512 × 64 = 32768 columns, 8 blocks apart, and returns the first match in
        // x-major order.
        for (int x = 0; x < 4096; x += 8) {
            for (int z = 0; z < 512; z += 8) {
                float front = CloudData.sampleFrontSeasonal(world, x, z, 0.1);
                float thunder = CloudData.sampleThunderstormSeasonal(world, x, z, 0.05);
                // The front and thunder are sampled with the same arguments as in CloudData, so
                // this storm test matches what the column will see.
                boolean stormy = thunder >= threshold || SeasonWeatherProfile.getLocalStormStrength(world, front, thunder) >= 0.35f;
                if (stormy == storm) return new int[] {x, z};
            }
        }
        throw new AssertionError("no such summer column");
    }

    @Test
    void endlessWinterSnowsEverywhereUnlessTheBiomeBlocksSnow() {
        int[] storm = summerColumn(true);
        // The assertions treat the weathers given to this Biome as weathers the biome blocks: snow
        // is blocked here.
        Biome noSnow = new Biome(false, Weathers.OVERWORLD_SNOW);
        assertEquals(Weathers.OVERWORLD_SNOW, weatherAt(Seasons.OVERWORLD_WINTER_ENDLESS, Biomes.OVERWORLD_PLAINS, storm));
        // The same column in the same season gives null once its biome blocks snow.
        assertNull(weatherAt(Seasons.OVERWORLD_WINTER_ENDLESS, noSnow, storm));
        // Cloud cover is not asked at all: every column precipitates, none where snow is blocked.
        for (int x = 0; x < 2048; x += 97) {
            assertTrue(WeatherLogic.isPrecipitatingColumn(world, x, 64, 1, 0.0f, 0.0f, false));
        }
        // Columns set earlier keep their own biome. Column (5, 5) lies off the 8-block grid that
        // summerColumn returns, so it takes this default.
        world.setDefaultBiome(noSnow);
        assertFalse(WeatherLogic.isPrecipitatingColumn(world, 5, 64, 5, 0.0f, 0.0f, false));
    }

    @Test
    void stormComesFirstButNeverOverSnowyGroundAndFallsBackToRain() {
        int[] storm = summerColumn(true);
        assertEquals(Weathers.OVERWORLD_STORM, weatherAt(Seasons.OVERWORLD_SUMMER, Biomes.OVERWORLD_PLAINS, storm));
        // A biome that blocks only storm falls back to rain.
        assertEquals(Weathers.OVERWORLD_RAIN, weatherAt(Seasons.OVERWORLD_SUMMER, new Biome(false, Weathers.OVERWORLD_STORM), storm));
        // Blocking both storm and rain leaves nothing.
        assertNull(weatherAt(Seasons.OVERWORLD_SUMMER, new Biome(false, Weathers.OVERWORLD_STORM, Weathers.OVERWORLD_RAIN), storm));
        // Summer has no snow, so a snowy biome under the storm gets plain rain.
        assertEquals(Weathers.OVERWORLD_RAIN, weatherAt(Seasons.OVERWORLD_SUMMER, Biomes.OVERWORLD_GLACIER, storm));
        // A summer column that does not storm gets plain rain.
        assertEquals(Weathers.OVERWORLD_RAIN, weatherAt(Seasons.OVERWORLD_SUMMER, Biomes.OVERWORLD_PLAINS, summerColumn(false)));
    }

    @Test
    void coldBiomesSnowAndNeverGetBloodRain() {
        // Picked as a column that would not storm in summer, so the storm choice does not
        // interfere with the assertions below.
        int[] column = summerColumn(false);
        Season bloody = new Season("other:red", false, false,
            Map.of(Weathers.OVERWORLD_RAIN, 0.5f, Weathers.OVERWORLD_RAIN_BLOOD, 0.2f, Weathers.OVERWORLD_SNOW, 0.1f));
        assertEquals(Weathers.OVERWORLD_SNOW, weatherAt(Seasons.OVERWORLD_WINTER, Biomes.OVERWORLD_GLACIER, column));
        // The glacier snows even though snow has the smallest weight of the three.
        assertEquals(Weathers.OVERWORLD_SNOW, weatherAt(bloody, Biomes.OVERWORLD_GLACIER, column));
        // Cold ground that blocks snow falls back to rain rather than blood rain.
        assertEquals(Weathers.OVERWORLD_RAIN, weatherAt(bloody, new Biome(true, Weathers.OVERWORLD_SNOW), column));
        // Blood rain wins over rain on warm ground, and rain takes over where blood rain is blocked.
        assertEquals(Weathers.OVERWORLD_RAIN_BLOOD, weatherAt(bloody, Biomes.OVERWORLD_PLAINS, column));
        assertEquals(Weathers.OVERWORLD_RAIN, weatherAt(bloody, new Biome(false, Weathers.OVERWORLD_RAIN_BLOOD), column));
        // A snow-only season on warm ground rains.
        assertEquals(Weathers.OVERWORLD_RAIN, weatherAt(Seasons.OVERWORLD_WINTER, Biomes.OVERWORLD_PLAINS, column));
    }
}
