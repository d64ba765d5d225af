/*
 * Tests CloudWindManager's static wind state by setting a bare World's clock and ticking it. It
 * covers a switch to a new world, a clock that runs backwards, gaps and very large jumps in time,
 * and the bounds of strength and angle in a storm. reset before each test and the dynamicWind
 * restore after each keep the shared state from leaking.
 */
package talvoto.btaweather.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import talvoto.btaweather.WeatherConfig;

import net.minecraft.core.world.Dimension;
import net.minecraft.core.world.World;
import net.minecraft.core.world.season.Seasons;
import net.minecraft.core.world.type.WorldType;
import net.minecraft.core.world.weather.Weathers;
import net.minecraft.core.world.wind.WindProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CloudWindManagerTest {
    private final World world = newWorld();

    private static World newWorld() {
        return new World(Dimension.OVERWORLD, new WorldType(64, new WindProvider()), 64);
    }

    /**
     * The clock is set before tick, so tick measures the time since its last call against the new
     * value.
     */
    private void tickTo(World w, long time) {
        w.setWorldTime(time);
        CloudWindManager.tick(w);
    }

    /**
     * The straight-line distance the scroll has moved since the given point, in 32-block units.
     */
    private static float scrollDistance(float x0, float z0) {
        return (float) Math.hypot(CloudWindManager.getScrollX() - x0, CloudWindManager.getScrollZ() - z0);
    }

    @BeforeEach
    void reset() {
        CloudWindManager.reset();
    }

    @AfterEach
    void restoreWind() {
        WeatherConfig.dynamicWind = true;
    }

    @Test
    void aNewWorldStartsFromTheDefaults() {
        for (long t = 0; t <= 300; t++) tickTo(world, t);
        assertNotEquals(0.0f, CloudWindManager.getScrollZ());

        // Ticking a different World, even at a later time, drops the first world's scroll and
        // starts over from zero scroll, a 270-degree angle and zero strength.
        World other = newWorld();
        tickTo(other, 300);
        assertEquals(0.0f, CloudWindManager.getScrollX());
        assertEquals(0.0f, CloudWindManager.getScrollZ());
        assertEquals(270.0f, CloudWindManager.getWindAngleDegrees());
        assertEquals(0.0f, CloudWindManager.getWindStrength());
    }

    @Test
    void timeRunningBackwardsHoldsTheWindAndMovesOnFromThere() {
        for (long t = 100; t <= 110; t++) tickTo(world, t);
        float x = CloudWindManager.getScrollX();
        float z = CloudWindManager.getScrollZ();

        tickTo(world, 50);
        assertEquals(x, CloudWindManager.getScrollX());
        assertEquals(z, CloudWindManager.getScrollZ());
        // The baseline followed the clock back, so the next tick moves the clouds again.
        tickTo(world, 51);
        assertTrue(scrollDistance(x, z) > 0.0f);
    }

    @Test
    void gapsAreReplayedTickByTickButLargeJumpsTakeOneStep() {
        tickTo(world, 0);
        tickTo(world, 1);
        float x = CloudWindManager.getScrollX();
        float z = CloudWindManager.getScrollZ();
        // The speed multiplier stays within 0.35..3.25, so each tick moves 0.35 to 3.25 cloudSpeed.
        tickTo(world, 51);
        // Fifty ticks have passed since tick 1 and each is replayed, so the scroll moves at least
        // 50 times the slowest step.
        assertTrue(scrollDistance(x, z) >= 50 * 0.35f * WeatherConfig.cloudSpeed);

        x = CloudWindManager.getScrollX();
        z = CloudWindManager.getScrollZ();
        tickTo(world, 10051);
        float jump = scrollDistance(x, z);
        // A 10000-tick jump advances a single step, so it moves at most one tick at the top
        // multiplier of 3.25, with 0.1% slack for float rounding.
        assertTrue(jump > 0.0f && jump <= 3.25f * WeatherConfig.cloudSpeed * 1.001f, "jump " + jump);
    }

    @Test
    void strengthStaysInBoundsAndSettlesWithoutDynamicWind() {
        world.seasonManager.setCurrentSeason(Seasons.OVERWORLD_WINTER_ENDLESS);
        world.weatherManager.setWeather(Weathers.OVERWORLD_STORM, 1.0f, 1.0f);
        // Steps of 7 ticks through 20000 ticks of endless winter and storm probe the wind as it
        // varies.
        for (long t = 0; t < 20000; t += 7) {
            tickTo(world, t);
            float strength = CloudWindManager.getWindStrength();
            float angle = CloudWindManager.getWindAngleDegrees();
            assertTrue(strength >= 0.0f && strength <= 1.0f, "strength " + strength);
            assertTrue(angle >= 0.0f && angle < 360.0f, "angle " + angle);
        }

        // Without dynamic wind the speed target is a constant 1.35, which maps to strength 1/2.9.
        WeatherConfig.dynamicWind = false;
        for (long t = 20000; t < 21000; t++) tickTo(world, t);
        // After 1000 ticks the strength sits within 1e-3 of (1.35 - 0.35) / (3.25 - 0.35) = 1/2.9,
        // which fits strength as the speed's place within its 0.35..3.25 range.
        assertEquals(1.0f / 2.9f, CloudWindManager.getWindStrength(), 1e-3f);
    }
}
