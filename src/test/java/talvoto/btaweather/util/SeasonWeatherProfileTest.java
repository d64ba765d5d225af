/*
 * Tests how SeasonWeatherProfile picks a profile and the two storm values it derives. A profile is
 * found from the season object first, then by matching the season id regardless of case, with
 * endless winter checked before winter. A null season or a null world gives "default".
 * getStormThreshold gives 2.0 when storms are out of reach and otherwise a value held at or above
 * 0.28. getLocalStormStrength stays within 0 to 1 and is zero in fall and winter.
 */
package talvoto.btaweather.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import net.minecraft.core.world.Dimension;
import net.minecraft.core.world.World;
import net.minecraft.core.world.season.Season;
import net.minecraft.core.world.season.Seasons;
import net.minecraft.core.world.type.WorldType;
import net.minecraft.core.world.wind.WindProvider;

import org.junit.jupiter.api.Test;

class SeasonWeatherProfileTest {
    /**
     * Builds a fresh world on each call, so setting the season for one assertion never carries
     * over into the next.
     */
    private static World world(Season season) {
        World world = new World(Dimension.OVERWORLD, new WorldType(64, new WindProvider()), 64);
        world.seasonManager.setCurrentSeason(season);
        return world;
    }

    @Test
    void profileComesFromTheSeasonThenFromItsId() {
        assertEquals("summer", SeasonWeatherProfile.get(world(Seasons.OVERWORLD_SUMMER)).name);
        assertEquals("endless_winter", SeasonWeatherProfile.get(world(Seasons.OVERWORLD_WINTER_ENDLESS)).name);
        assertEquals("paradise_silver", SeasonWeatherProfile.get(world(Seasons.PARADISE_SILVER)).name);
        // Seasons of other mods are matched by id, endless winter before plain winter.
        assertEquals("endless_winter", SeasonWeatherProfile.get(world(new Season("other:winter_endless", false, true, Map.of()))).name);
        // The capital W in "other:Winter" still matches "winter", so the id match ignores case.
        assertEquals("winter", SeasonWeatherProfile.get(world(new Season("other:Winter", false, true, Map.of()))).name);
        // An id matching no known season falls back to "default", as do a null season and a null
        // world below.
        assertEquals("default", SeasonWeatherProfile.get(world(new Season("other:monsoon", false, false, Map.of()))).name);
        assertEquals("default", SeasonWeatherProfile.get(world(null)).name);
        assertEquals("default", SeasonWeatherProfile.get(null).name);
    }

    @Test
    void stormThresholdIsOutOfReachWithoutStormsAndClampedWithThem() {
        // Winter gives 2.0 even with both weights at 0.3. Summer gives 2.0 when the third argument
        // is 0. Either way, a thunder value of at most 1 can never reach it.
        assertEquals(2.0f, SeasonWeatherProfile.getStormThreshold(world(Seasons.OVERWORLD_WINTER), 0.3f, 0.3f));
        assertEquals(2.0f, SeasonWeatherProfile.getStormThreshold(world(Seasons.OVERWORLD_SUMMER), 0.3f, 0.0f));
        World summer = world(Seasons.OVERWORLD_SUMMER);
        // Half of the wet weight is thunder: 0.46 - 0.5 * 0.18.
        assertEquals(0.37f, SeasonWeatherProfile.getStormThreshold(summer, 0.3f, 0.3f), 1e-5f);
        // Thunder alone would give 0.28 exactly; the lower clamp holds it there.
        assertEquals(0.28f, SeasonWeatherProfile.getStormThreshold(summer, 0.0f, 1.0f), 1e-5f);
    }

    @Test
    void localStormStrengthStaysWithinZeroAndOne() {
        World summer = world(Seasons.OVERWORLD_SUMMER);
        // Fall and winter give zero even at full input.
        assertEquals(0.0f, SeasonWeatherProfile.getLocalStormStrength(world(Seasons.OVERWORLD_FALL), 1.0f, 0.0f));
        assertEquals(0.0f, SeasonWeatherProfile.getLocalStormStrength(world(Seasons.OVERWORLD_WINTER), 1.0f, 1.0f));
        // At full front but thunder 0.2, summer still gives zero, so low thunder alone yields no
        // strength.
        assertEquals(0.0f, SeasonWeatherProfile.getLocalStormStrength(summer, 1.0f, 0.2f));
        // Full front and full thunder reach exactly the upper clamp of 1.
        assertEquals(1.0f, SeasonWeatherProfile.getLocalStormStrength(summer, 1.0f, 1.0f));
        // Full thunder with no front keeps 55% of the clamped strength.
        assertEquals(0.55f, SeasonWeatherProfile.getLocalStormStrength(summer, 0.0f, 1.0f), 1e-5f);
        // Sweeps thunder upward in steps of 0.05 at a middle front of 0.5, checking that the
        // result never leaves 0 to 1.
        for (float thunder = 0.0f; thunder <= 1.0f; thunder += 0.05f) {
            float s = SeasonWeatherProfile.getLocalStormStrength(summer, 0.5f, thunder);
            assertTrue(s >= 0.0f && s <= 1.0f, "strength " + s + " at thunder " + thunder);
        }
    }
}
