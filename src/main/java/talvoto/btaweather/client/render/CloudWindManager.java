/*
 * Holds one process-wide cloud wind state in unsynchronized static fields, advanced by tick(world)
 * and read through the getters. Each integrated tick eases the wind angle toward a seasonal base
 * direction with slow sine waves added. It also eases a speed multiplier toward a target built
 * from season, weather and gust and lull waves. The resulting motion, scaled by
 * WeatherConfig.cloudSpeed, is added to the scroll offsets. A null or different world resets the
 * state, and the partialTicks getters extrapolate by the last tick's motion between ticks.
 */
package talvoto.btaweather.client.render;

import talvoto.btaweather.WeatherConfig;
import talvoto.btaweather.util.SeasonWeatherProfile;

import net.minecraft.core.world.World;

public final class CloudWindManager {
    /**
     * Worlds are compared by identity, so a new World object counts as a world change even for the
     * same save.
     */
    private static World lastWorld = null;
    private static long lastTick = Long.MIN_VALUE;

    private static float accumulatedX = 0.0F;
    private static float accumulatedZ = 0.0F;

    /**
     * The default direction (0,-1) is cos and sin of the default 270°, so direction and angle
     * agree before the first integrated tick.
     */
    private static float currentDirX = 0.0F;
    private static float currentDirZ = -1.0F;
    private static float currentSpeedMul = 1.0F;

    /**
     * These hold the motion added on the last integrated tick, which the partialTicks getters
     * reuse for extrapolation.
     */
    private static float tickMotionX = 0.0F;
    private static float tickMotionZ = 0.0F;

    /**
     * Strength is the speed multiplier mapped onto 0..1.
     */
    private static float currentWindStrength = 0.0F;
    private static float currentAngleDegrees = 270.0F;

    private CloudWindManager() {}

    /**
     * Clearing lastWorld makes the next tick treat any world as new.
     */
    public static void reset() {
        lastWorld = null;
        lastTick = Long.MIN_VALUE;
        accumulatedX = 0.0F;
        accumulatedZ = 0.0F;
        currentDirX = 0.0F;
        currentDirZ = -1.0F;
        currentSpeedMul = 1.0F;
        tickMotionX = 0.0F;
        tickMotionZ = 0.0F;
        currentWindStrength = 0.0F;
        currentAngleDegrees = 270.0F;
    }

    public static void tick(World world) {
        if (world == null) {
            reset();
            return;
        }

        long worldTick = world.getWorldTime();

        // The first call in a world only records the time and resets. No motion is added until the
        // world time changes.
        if (lastWorld != world) {
            lastWorld = world;
            lastTick = worldTick;
            accumulatedX = 0.0F;
            accumulatedZ = 0.0F;
            tickMotionX = 0.0F;
            tickMotionZ = 0.0F;
            currentDirX = 0.0F;
            currentDirZ = -1.0F;
            currentSpeedMul = 1.0F;
            currentWindStrength = 0.0F;
            currentAngleDegrees = 270.0F;
            return;
        }

        // Several calls within the same world tick integrate nothing.
        if (worldTick == lastTick) return;

        long delta = worldTick - lastTick;
        // Time running backwards resynchronizes without moving the clouds.
        if (delta < 0L) {
            lastTick = worldTick;
            return;
        }

        // Large time jumps advance only a single step instead of catching up
        if (delta > 200L) {
            delta = 1L;
        }

        // Each missed tick is integrated with its own tick number, so a delta of 5 gives the same
        // result as five separate calls. There are at most 200 steps per call.
        for (int step = 0; step < delta; ++step) {
            integrateSingleTick(world, lastTick + step + 1L);
        }

        lastTick = worldTick;
    }

    private static void integrateSingleTick(World world, long tick) {
        float targetAngle = computeTargetAngle(world, tick);
        // Each tick eases 1.5% of the shortest angular gap, so going from 350° toward 10° reaches
        // 350.3°.
        currentAngleDegrees = smoothAngle(currentAngleDegrees, targetAngle, 0.015F);

        float radians = currentAngleDegrees * (float) Math.PI / 180.0F;
        currentDirX = (float) Math.cos(radians);
        currentDirZ = (float) Math.sin(radians);

        float targetSpeedMul = computeTargetSpeedMul(world, tick);
        // The speed rises by 8% of the gap per tick but falls by only 4%.
        float smoothRate = targetSpeedMul > currentSpeedMul ? 0.08F : 0.04F;
        currentSpeedMul += (targetSpeedMul - currentSpeedMul) * smoothRate;

        if (currentSpeedMul < 0.35F) currentSpeedMul = 0.35F;
        if (currentSpeedMul > 3.25F) currentSpeedMul = 3.25F;

        // A multiplier of 0.35 maps to strength 0 and 3.25 maps to 1. For example, 1.35 gives
        // about 0.345.
        currentWindStrength = (currentSpeedMul - 0.35F) / 2.9F;
        if (currentWindStrength < 0.0F) currentWindStrength = 0.0F;
        if (currentWindStrength > 1.0F) currentWindStrength = 1.0F;

        float motion = WeatherConfig.cloudSpeed * currentSpeedMul;

        tickMotionX = currentDirX * motion;
        tickMotionZ = currentDirZ * motion;

        accumulatedX += tickMotionX;
        accumulatedZ += tickMotionZ;
    }

    private static float computeTargetAngle(World world, long tick) {
        float seasonalBias = getSeasonalDirectionBias(world);
        // The three waves add up to at most ±27.5° around the seasonal bias. Their periods are
        // roughly 78,500, 251,300 and 9,000 ticks.
        float longWave = (float) Math.sin((tick + 1234L) * 0.00008D) * 18.0F;
        float mediumWave = (float) Math.sin((tick + 531L) * 0.000025D) * 8.0F;
        float flutter = (float) Math.sin((tick + 97L) * 0.0007D) * 1.5F;

        // The sum is not normalized. smoothAngle wraps the difference, so values outside [0,360)
        // are harmless.
        return seasonalBias + longWave + mediumWave + flutter;
    }

    private static float computeTargetSpeedMul(World world, long tick) {
        // With dynamic wind off, season, weather, gusts and lulls have no effect.
        if (!WeatherConfig.dynamicWind) {
            return 1.35F;
        }

        SeasonWeatherProfile.Profile profile = SeasonWeatherProfile.get(world);
        float seasonalBase = getSeasonalBaseSpeedMul(profile);
        float weatherBoost = getWeatherBoost(world);
        float gust = getGustComponent(tick);
        float lull = getLullComponent(tick);

        // The gust term ranges over 0..0.68 and the lull over 0..0.24. For example, fall (1.58) at
        // gust peak with no lull and calm weather gives 2.26.
        float target = seasonalBase + weatherBoost + gust - lull;
        if (target < 0.45F) target = 0.45F;
        if (target > 3.0F) target = 3.0F;

        return target;
    }

    private static float getSeasonalBaseSpeedMul(SeasonWeatherProfile.Profile profile) {
        // Both a null profile and an unlisted name fall back to 1.35.
        if (profile == null) return 1.35F;

        String name = profile.name;

        if ("spring".equals(name)) return 1.45F;
        if ("summer".equals(name)) return 1.28F;
        if ("fall".equals(name)) return 1.58F;
        if ("winter".equals(name)) return 1.72F;
        if ("endless_winter".equals(name)) return 1.88F;
        if ("hell".equals(name)) return 1.05F;
        if ("paradise_gold".equals(name)) return 0.98F;
        if ("paradise_silver".equals(name)) return 1.08F;

        return 1.35F;
    }

    private static float getWeatherBoost(World world) {
        float intensity = 0.0F;
        float power = 0.0F;

        // Any failure from the weather manager is swallowed and leaves intensity and power at 0.
        try {
            if (world.weatherManager != null) {
                intensity = world.weatherManager.getWeatherIntensity();
                power = world.weatherManager.getWeatherPower();
            }
        } catch (Throwable ignored) {}

        float localStorm = WeatherAtmosphere.getLocalStormStrength();

        // Full intensity and power with no local storm give 0.68. The boost is capped at 1.10.
        float boost = intensity * 0.40F + power * 0.28F + localStorm * 0.55F;
        if (boost < 0.0F) boost = 0.0F;
        if (boost > 1.10F) boost = 1.10F;

        return boost;
    }

    private static float getGustComponent(long tick) {
        // Each sine is mapped from [-1,1] to [0,1] before scaling, so the gust term never goes
        // negative.
        float longGust = ((float) Math.sin((tick + 210L) * 0.0042D) * 0.5F + 0.5F) * 0.42F;
        float mediumGust = ((float) Math.sin((tick + 77L) * 0.0185D) * 0.5F + 0.5F) * 0.18F;
        float shortGust = ((float) Math.sin((tick + 11L) * 0.0710D) * 0.5F + 0.5F) * 0.08F;

        return longGust + mediumGust + shortGust;
    }

    private static float getLullComponent(long tick) {
        return ((float) Math.sin((tick + 980L) * 0.0031D) * 0.5F + 0.5F) * 0.24F;
    }

    private static float getSeasonalDirectionBias(World world) {
        SeasonWeatherProfile.Profile profile = SeasonWeatherProfile.get(world);
        // Both a null profile and an unlisted name get 270°.
        if (profile == null) return 270.0F;

        String name = profile.name;

        if ("spring".equals(name)) return 250.0F;
        if ("summer".equals(name)) return 285.0F;
        if ("fall".equals(name)) return 230.0F;
        if ("winter".equals(name)) return 210.0F;
        if ("endless_winter".equals(name)) return 200.0F;
        if ("hell".equals(name)) return 300.0F;
        if ("paradise_gold".equals(name)) return 265.0F;
        if ("paradise_silver".equals(name)) return 275.0F;

        return 270.0F;
    }

    private static float smoothAngle(float current, float target, float factor) {
        // Wrapping the gap into (-180,180] makes the easing take the short way around.
        float diff = wrapAngle(target - current);
        current += diff * factor;
        // The result is kept in [0,360), which the radians conversion and getWindAngleDegrees see.
        return normalizeAngle(current);
    }

    private static float wrapAngle(float angle) {
        while (angle <= -180.0F) angle += 360.0F;
        while (angle > 180.0F) angle -= 360.0F;
        return angle;
    }

    private static float normalizeAngle(float angle) {
        while (angle < 0.0F) angle += 360.0F;
        while (angle >= 360.0F) angle -= 360.0F;
        return angle;
    }

    public static float getScrollX() {
        return accumulatedX;
    }

    public static float getScrollZ() {
        return accumulatedZ;
    }

    /**
     * This extrapolates from the last integrated tick using its motion, so partialTicks 1 gives
     * the position the next tick would reach if the motion stayed the same.
     */
    public static float getScrollX(float partialTicks) {
        return accumulatedX + tickMotionX * partialTicks;
    }

    public static float getScrollZ(float partialTicks) {
        return accumulatedZ + tickMotionZ * partialTicks;
    }

    public static float getWindDirX() {
        return currentDirX;
    }

    public static float getWindDirZ() {
        return currentDirZ;
    }

    public static float getWindStrength() {
        return currentWindStrength;
    }

    public static float getWindAngleDegrees() {
        return currentAngleDegrees;
    }
}
