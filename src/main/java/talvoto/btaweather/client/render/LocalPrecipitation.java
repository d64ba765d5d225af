/*
 * Answers per-column weather questions for the renderer: whether a column is precipitating, which
 * Weather applies there, and how strong visual, storm and fog effects should be. Every
 * single-scroll overload takes its X scroll from the shared CloudData.currentCloudScrollX and uses
 * the given value as the Z scroll. Precipitation tests go to WeatherLogic. Storm and fog strengths
 * come from cloud-front and thunderstorm noise sampled at the column shifted by scroll times 32,
 * scaled by the season profile. getColumnWeather combines these, giving precipitation priority
 * over fog.
 */
package talvoto.btaweather.client.render;

import talvoto.btaweather.util.CloudData;
import talvoto.btaweather.util.LocalFogField;
import talvoto.btaweather.util.SeasonWeatherProfile;
import talvoto.btaweather.weather.WeatherLogic;

import net.minecraft.core.world.World;
import net.minecraft.core.world.biome.Biome;
import net.minecraft.core.world.season.Season;
import net.minecraft.core.world.season.Seasons;
import net.minecraft.core.world.weather.Weather;
import net.minecraft.core.world.weather.Weathers;

/**
 * Per-column precipitation, fog and storm queries used by the renderer.
 */
public class LocalPrecipitation {

    /**
     * The single scroll becomes the Z scroll, so results also depend on whatever
     * CloudData.currentCloudScrollX holds at call time.
     */
    public static boolean isPrecipitatingColumn(World world, int x, int y, int z, float cloudScroll, boolean farPass) {
        return isPrecipitatingColumn(world, x, y, z, CloudData.currentCloudScrollX, cloudScroll, farPass);
    }

    public static boolean isPrecipitatingColumn(World world, int x, int y, int z, float cloudScrollX, float cloudScrollZ, boolean farPass) {
        return WeatherLogic.isPrecipitatingColumn(world, x, y, z, cloudScrollX, cloudScrollZ, farPass);
    }

    public static Weather getColumnPrecipitationWeather(World world, int x, int y, int z, float cloudScroll) {
        return getColumnPrecipitationWeather(world, x, y, z, CloudData.currentCloudScrollX, cloudScroll);
    }

    public static Weather getColumnPrecipitationWeather(World world, int x, int y, int z, float cloudScrollX, float cloudScrollZ) {
        return WeatherLogic.getColumnPrecipitationWeather(world, x, y, z, cloudScrollX, cloudScrollZ);
    }

    public static Weather getColumnWeather(World world, int x, int y, int z, float cloudScroll) {
        return getColumnWeather(world, x, y, z, CloudData.currentCloudScrollX, cloudScroll);
    }

    /**
     * Fog is only considered when the seasonal rain test fails or finds no precipitation Weather;
     * a null world or a clear column yields null.
     */
    public static Weather getColumnWeather(World world, int x, int y, int z, float cloudScrollX, float cloudScrollZ) {
        if (world == null) return null;

        Weather precip = null;
        if (CloudData.isRainingSeasonalVector(world, x, y, z, cloudScrollX, cloudScrollZ)) {
            precip = getColumnPrecipitationWeather(world, x, y, z, cloudScrollX, cloudScrollZ);
            if (precip != null) return precip;
        }

        float fogStrength = getLocalFogStrength(world, x, y, z, cloudScrollX, cloudScrollZ);
        // Fog strength lies in 0..1, so a column with weaker fog than 0.58 still reports no
        // weather here.
        if (fogStrength >= 0.58F) {
            return Weathers.OVERWORLD_FOG;
        }

        return null;
    }

    public static float getColumnVisualStrength(World world, int x, int z, float cloudScroll) {
        return getColumnVisualStrength(world, x, z, CloudData.currentCloudScrollX, cloudScroll);
    }

    /**
     * Returns a multiplier from one of three formulas: non-seasonal front noise for a null world,
     * seasonal front and storm noise when raining, and local fog otherwise.
     */
    public static float getColumnVisualStrength(World world, int x, int z, float cloudScrollX, float cloudScrollZ) {
        if (world == null) {
            // The scroll times 32 shifts the sample point so the noise drifts with the clouds; for
            // example, front 0.6 gives (0.6 - 0.2) * 2 = 0.8, kept within 0.5..1.0.
            float sampleX = x - cloudScrollX * 32.0F;
            float sampleZ = z - cloudScrollZ * 32.0F;
            float front = CloudData.sampleFront(sampleX, sampleZ, 0.1);
            float value = (front - 0.2F) * 2.0F;
            if (value < 0.5F) value = 0.5F;
            if (value > 1.0F) value = 1.0F;
            return value;
        }

        Season season = SeasonWeatherProfile.getSeason(world);
        // Endless winter returns a fixed 1.2 before any noise is sampled.
        if (season == Seasons.OVERWORLD_WINTER_ENDLESS) {
            return 1.2F;
        }

        // Height is fixed at 64 because this method takes no y coordinate.
        if (CloudData.isRainingSeasonalVector(world, x, 64, z, cloudScrollX, cloudScrollZ)) {
            SeasonWeatherProfile.Profile profile = SeasonWeatherProfile.get(world);
            float sampleX = x - cloudScrollX * 32.0F;
            float sampleZ = z - cloudScrollZ * 32.0F;
            float front = CloudData.sampleFrontSeasonal(world, sampleX, sampleZ, 0.1);

            // Example: front 0.6 gives 0.42 * 2.1 = 0.882, then times the season density scale and
            // up to 1.25 for full storm strength, kept within 0.45..1.35.
            float value = (front - 0.18F) * 2.1F;
            value *= profile.precipitationDensityScale;
            float thunder = CloudData.sampleThunderstormSeasonal(world, sampleX, sampleZ, 0.05);
            float stormStrength = SeasonWeatherProfile.getLocalStormStrength(world, front, thunder);
            value *= (1.0F + stormStrength * 0.25F);

            if (value < 0.45F) value = 0.45F;
            if (value > 1.35F) value = 1.35F;
            return value;
        }

        float fog = getLocalFogStrength(world, x, 64, z, cloudScrollX, cloudScrollZ);
        // Example: fog 0.5 gives 0.38 + 0.26 = 0.64.
        float value = 0.38F + fog * 0.52F;
        if (value < 0.35F) value = 0.35F;
        if (value > 1.0F) value = 1.0F;
        return value;
    }

    /**
     * Only Z is shifted by the scroll here, and X is sampled unshifted; front 0.3 gives 0.2,
     * raised to the 0.5 floor.
     */
    public static float getColumnVisualStrength(int x, int z, float cloudScroll) {
        float sampleZ = z - cloudScroll * 32.0F;
        float front = CloudData.sampleFront(x, sampleZ, 0.1);
        float value = (front - 0.2F) * 2.0F;
        if (value < 0.5F) value = 0.5F;
        if (value > 1.0F) value = 1.0F;
        return value;
    }

    public static float getSeasonPrecipitationScale(World world) {
        // With no world each season scale getter returns a neutral 1.0.
        return world == null ? 1.0F : SeasonWeatherProfile.get(world).precipitationDensityScale;
    }

    public static float getSeasonAtmosphereScale(World world) {
        return world == null ? 1.0F : SeasonWeatherProfile.get(world).atmosphereScale;
    }

    public static float getSeasonSheetWidthScale(World world) {
        return world == null ? 1.0F : SeasonWeatherProfile.get(world).sheetWidthScale;
    }

    public static float getSeasonParticleDensityScale(World world) {
        return world == null ? 1.0F : SeasonWeatherProfile.get(world).particleDensityScale;
    }

    public static float getLocalStormStrength(World world, int x, int y, int z, float cloudScroll) {
        return getLocalStormStrength(world, x, y, z, CloudData.currentCloudScrollX, cloudScroll);
    }

    /**
     * Front noise and thunderstorm noise are sampled at the same shifted point and merged by the
     * season profile; a null world gives 0.
     */
    public static float getLocalStormStrength(World world, int x, int y, int z, float cloudScrollX, float cloudScrollZ) {
        if (world == null) return 0.0F;
        float sampleX = x - cloudScrollX * 32.0F;
        float sampleZ = z - cloudScrollZ * 32.0F;
        float front = CloudData.sampleFrontSeasonal(world, sampleX, sampleZ, 0.1);
        float thunder = CloudData.sampleThunderstormSeasonal(world, sampleX, sampleZ, 0.05);
        return SeasonWeatherProfile.getLocalStormStrength(world, front, thunder);
    }

    public static float getLocalFogStrength(World world, int x, int y, int z, float cloudScroll) {
        return getLocalFogStrength(world, x, y, z, CloudData.currentCloudScrollX, cloudScroll);
    }

    /**
     * Returns 0 for a null world, endless winter, a biome that blocks fog, or a season with no fog
     * weight while the world is not globally foggy; otherwise it combines noise, time, biome,
     * water and altitude terms into a 0..1 value.
     */
    public static float getLocalFogStrength(World world, int x, int y, int z, float cloudScrollX, float cloudScrollZ) {
        if (world == null) return 0.0F;
        Season season = SeasonWeatherProfile.getSeason(world);
        if (season == Seasons.OVERWORLD_WINTER_ENDLESS) return 0.0F;

        Biome biome = null;
        // A failed biome lookup leaves biome null, which isWeatherBlocked treats as not blocked.
        try { biome = world.getBlockBiome(x, y, z); } catch (Throwable ignored) {}
        if (isWeatherBlocked(biome, Weathers.OVERWORLD_FOG)) return 0.0F;

        float fogWeight = getWeatherWeight(season, Weathers.OVERWORLD_FOG);
        boolean globallyFoggy = false;
        try { globallyFoggy = world.getCurrentWeather() == Weathers.OVERWORLD_FOG; } catch (Throwable ignored) {}

        if (fogWeight <= 0.0F && !globallyFoggy) return 0.0F;

        float field = LocalFogField.sampleBase(world, x, z);
        float time = LocalFogField.getTimeFactor(world);
        float biomeBias = LocalFogField.getBiomeHumidityBias(biome);
        float waterBias = LocalFogField.getSurfaceWaterBias(world, x, z);
        float altitudeBias = LocalFogField.getAltitudeBias(world, x, y, z);
        // Example: a fog weight of 0.2 gives 0.65; global fog forces 1, so the later multiplier
        // spans 0.42..1.24.
        float enabledScale = globallyFoggy ? 1.0F : clamp(fogWeight * 3.25F, 0.0F, 1.0F);
        // Full wind strength of 1 gives 0.38; the 0.28 floor only matters for stronger wind.
        float windMul = 1.0F - CloudWindManager.getWindStrength() * 0.62F;
        if (windMul < 0.28F) windMul = 0.28F;

        float stormPenalty = getLocalStormStrength(world, x, y, z, cloudScrollX, cloudScrollZ);
        boolean precipitating = CloudData.isRainingSeasonalVector(world, x, y, z, cloudScrollX, cloudScrollZ);

        // The sum has to exceed 0.56 before any fog appears; e.g. field 1, time 1 and biases
        // totalling 0.1 give 0.32, times 1.24 at full enablement is about 0.40 with no wind or
        // storm.
        float value = field * 0.56F;
        value += time * 0.22F;
        value += biomeBias;
        value += waterBias;
        value += altitudeBias;
        value -= 0.56F;
        value *= (0.42F + enabledScale * 0.82F);
        value *= windMul;
        value *= (1.0F - stormPenalty * 0.88F);

        // Falling precipitation leaves 15% of the fog, while global fog adds 0.12 plus up to 0.08
        // from the field before the final clamp.
        if (precipitating) value *= 0.15F;
        if (globallyFoggy) value += 0.12F + field * 0.08F;

        if (value < 0.0F) value = 0.0F;
        if (value > 1.0F) value = 1.0F;
        return value;
    }

    /**
     * Uses the same scroll offset and 0.1 argument as the inline front sampling above.
     */
    private static float sampleFront(World world, int x, int z, float cloudScrollX, float cloudScrollZ) {
        float sampleX = x - cloudScrollX * 32.0F;
        float sampleZ = z - cloudScrollZ * 32.0F;
        return CloudData.sampleFrontSeasonal(world, sampleX, sampleZ, 0.1);
    }

    private static float sampleThunder(World world, int x, int z, float cloudScrollX, float cloudScrollZ) {
        float sampleX = x - cloudScrollX * 32.0F;
        float sampleZ = z - cloudScrollZ * 32.0F;
        return CloudData.sampleThunderstormSeasonal(world, sampleX, sampleZ, 0.05);
    }

    /**
     * Reads the season's weatherProbability map; a null season, weather or map, a missing entry or
     * any exception gives 0.
     */
    private static float getWeatherWeight(Season season, Weather weather) {
        if (season == null || weather == null) return 0.0F;
        try {
            if (season.weatherProbability == null) return 0.0F;
            Float value = season.weatherProbability.get(weather);
            return value == null ? 0.0F : value.floatValue();
        } catch (Throwable t) {
            return 0.0F;
        }
    }

    /**
     * Compares by reference, so only the identical Weather instance counts as blocked.
     */
    private static boolean isWeatherBlocked(Biome biome, Weather weather) {
        if (biome == null || weather == null || biome.blockedWeathers == null) return false;
        for (Weather blocked : biome.blockedWeathers) {
            if (blocked == weather) return true;
        }
        return false;
    }

    private static float clamp(float v, float min, float max) {
        return v < min ? min : (v > max ? max : v);
    }
}
