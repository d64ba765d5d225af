/*
 * Checks the weather fields that local rain, fog and lightning read, on worlds built directly with
 * a season and a global weather, and with both scroll offsets at 0. A stormy column must outrank
 * global fog, yet still keep a small fog floor. Nearby rain and storm influences must stay within
 * 0 to 1. The shared far field must give each active cell its own column's weather, inside its
 * disc radius. Storm cells must be darker than rain cells, and snow cells must not be dark at all.
 */
package talvoto.btaweather.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.world.Dimension;
import net.minecraft.core.world.World;
import net.minecraft.core.world.season.Season;
import net.minecraft.core.world.season.Seasons;
import net.minecraft.core.world.type.WorldType;
import net.minecraft.core.world.weather.Weather;
import net.minecraft.core.world.weather.Weathers;
import net.minecraft.core.world.wind.WindProvider;
import org.junit.jupiter.api.Test;

/** The column, nearby and far weather fields the local rain, fog and lightning rest on, at scroll 0. */
class PrecipitationFieldsTest {
    /**
     * The stormy column from LocalWeatherTest, truncated to the block x 466.
     */
    private static final int STORM_X = (int) LocalWeatherTest.STORM_X;

    private static World world(Season season, Weather weather) {
        // A bare World with a wind provider and no scene; the season and weather are set on its
        // managers before any sampling.
        World world = new World(Dimension.OVERWORLD, new WorldType(64, new WindProvider()), 64);
        world.seasonManager.setCurrentSeason(season);
        world.weatherManager.setWeather(weather, 1.0f, 1.0f);
        return world;
    }

    @Test
    void precipitationOutranksFogAndGlobalFogKeepsAFloor() {
        World foggy = world(Seasons.OVERWORLD_SUMMER, Weathers.OVERWORLD_FOG);
        // Global fog is on, but the column at STORM_X still reports a storm.
        assertSame(Weathers.OVERWORLD_STORM, LocalPrecipitation.getColumnWeather(foggy, STORM_X, 64, 0, 0f, 0f));
        float underStorm = LocalPrecipitation.getLocalFogStrength(foggy, STORM_X, 64, 0, 0f, 0f);
        // Fog under the storm falls to a floor between 0.12 and 0.2, not to 0.
        assertTrue(underStorm >= 0.12f && underStorm <= 0.2f, "global fog floor under a storm: " + underStorm);
        // With global rain rather than fog, the stormy column has no fog at all.
        assertEquals(0.0f, LocalPrecipitation.getLocalFogStrength(world(Seasons.OVERWORLD_SUMMER, Weathers.OVERWORLD_RAIN), STORM_X, 64, 0, 0f, 0f));
        // Global fog in an endless winter at x 0 also gives 0.
        assertEquals(0.0f, LocalPrecipitation.getLocalFogStrength(world(Seasons.OVERWORLD_WINTER_ENDLESS, Weathers.OVERWORLD_FOG), 0, 64, 0, 0f, 0f));
    }

    @Test
    void nearbyInfluencesStayWithinZeroAndOne() {
        World world = world(Seasons.OVERWORLD_SUMMER, Weathers.OVERWORLD_RAIN);
        // x 0 lies more than 72 blocks from any rain in these maps.
        assertEquals(0.0f, NearbyWeatherSampler.sampleNearbyRainInfluence(world, 0, 64, 0, 0f, 0f), "no rain within 72 blocks");
        float rain = NearbyWeatherSampler.sampleNearbyRainInfluence(world, STORM_X, 64, 0, 0f, 0f);
        float storm = NearbyWeatherSampler.sampleNearbyStormInfluence(world, STORM_X, 64, 0, 0f, 0f);
        assertTrue(rain > 0.5f && rain <= 1.0f, "rain " + rain);
        assertTrue(storm > 0.5f && storm <= 1.0f, "storm " + storm);
    }

    @Test
    void farCellsTakeTheirColumnsWeatherWithinTheDisc() {
        // FarWeatherField.get() returns a shared instance, so reset clears samples left by other
        // tests before the empty check.
        FarWeatherField field = FarWeatherField.get();
        field.reset();
        int[] cells = {0};
        // The count lives in an array because a lambda can only capture effectively final locals.
        field.forEachActiveCell((x, z, y, step, type, rain, storm, darkness, distance) -> cells[0]++);
        assertEquals(0, cells[0], "nothing before the first sample");

        Map<Byte, Float> darkest = new HashMap<>();
        for (Season season : new Season[] {Seasons.OVERWORLD_SUMMER, Seasons.OVERWORLD_WINTER_ENDLESS}) {
            World world = world(season, Weathers.OVERWORLD_RAIN);
            // Each season's world is sampled around the stormy column before its cells are walked.
            field.tick(world, STORM_X, 64, 0, 0f, 0f);
            field.forEachActiveCell((x, z, y, step, type, rain, storm, darkness, distance) -> {
                Weather column = LocalPrecipitation.getColumnPrecipitationWeather(world, x, y, z, 0f, 0f);
                byte expected = column == Weathers.OVERWORLD_STORM ? FarWeatherField.WEATHER_STORM
                        : column == Weathers.OVERWORLD_SNOW ? FarWeatherField.WEATHER_SNOW : FarWeatherField.WEATHER_RAIN;
                assertEquals(expected, type, "cell " + x + ", " + z);
                // Every active cell lies within the field's radius of the sample point, and its
                // distance is given as a fraction of that radius.
                assertTrue(Math.hypot(x - STORM_X, z) <= field.getRadiusBlocks() && distance <= 1.0f);
                // Keeps the greatest darkness seen for each weather type across both seasons.
                darkest.merge(type, darkness, Math::max);
            });
        }
        assertTrue(darkest.get(FarWeatherField.WEATHER_STORM) > darkest.get(FarWeatherField.WEATHER_RAIN), darkest.toString());
        // Snow cells never darken, so their maximum stays 0.
        assertEquals(0.0f, darkest.get(FarWeatherField.WEATHER_SNOW));
    }
}
