/*
 * Works out, once per world tick, how heavy the weather around the player should look. It samples
 * precipitation, storm, fog, nearby and far influences at the player's block, clamps them, and
 * picks a weather kind that does not flicker at thresholds. It then moves a set of static values
 * toward those targets at separate rise and fall rates. All state is static and shared: the
 * getters return whatever the last tick stored. The wind scroll is taken first and passed to every
 * sampler, so the samples line up with drifting clouds.
 */
package talvoto.btaweather.client.render;

import talvoto.btaweather.util.CloudData;
import talvoto.btaweather.util.MathUtil;
import talvoto.btaweather.util.SeasonWeatherProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.core.world.World;
import net.minecraft.core.world.biome.Biome;
import net.minecraft.core.world.weather.Weather;
import net.minecraft.core.world.weather.Weathers;

public class WeatherAtmosphere {
    /**
     * Eased overall weather intensity in 0..1; it moves toward the target intensity computed each
     * tick.
     */
    private static float smoothIntensity = 0.0F;
    private static float smoothThunder = 0.0F;
    private static float rawDensity = 0.0F;
    private static boolean playerRaining = false;
    private static boolean playerSnowBiome = false;
    /**
     * Starts at Long.MIN_VALUE so the first call runs; after that, repeated calls at the same
     * world time do nothing.
     */
    private static long lastUpdateTick = Long.MIN_VALUE;
    /**
     * Read back by stabilizeSelectedWeather as the previous selection, which gives the hysteresis,
     * so it must be assigned after that call returns.
     */
    private static Weather selectedWeather = null;
    private static float localStormStrength = 0.0F;
    private static float localFogStrength = 0.0F;
    private static float localLightShadow = 0.0F;
    private static float nearbyRainInfluence = 0.0F;
    private static float nearbyStormInfluence = 0.0F;
    private static float farRainInfluence = 0.0F;
    private static float farStormInfluence = 0.0F;

    public static void tick() {
        Minecraft mc;
        // If getMinecraft throws, the tick is skipped and all earlier values stay as they were.
        try {
            mc = Minecraft.getMinecraft();
        } catch (Throwable t) {
            return;
        }
        if (mc == null || mc.thePlayer == null || mc.thePlayer.world == null) {
            return;
        }
        World world = mc.thePlayer.world;
        long time = world.getWorldTime();
        // Any change in world time, even a backward one, runs the update, so easing advances once
        // per distinct tick however often this is called.
        if (time == lastUpdateTick) {
            return;
        }
        lastUpdateTick = time;

        // The wind must tick before its scroll is read, and CloudData gets that scroll before the
        // samplers below read cloud positions.
        CloudWindManager.tick(world);
        float scrollX = CloudWindManager.getScrollX();
        float scrollZ = CloudWindManager.getScrollZ();
        CloudData.setWindScroll(scrollX, scrollZ);
        CloudData.setActiveCloudHeight(CloudData.getCloudHeight(world));

        // Uses floor rather than a cast so negative coordinates map to the block that contains
        // them, e.g. -0.5 gives -1, not 0.
        int px = floor(mc.thePlayer.x);
        int py = floor(mc.thePlayer.y);
        int pz = floor(mc.thePlayer.z);

        // The field is ticked here so that its far influences, read further down, come from this
        // tick's position and scroll.
        FarWeatherField field = FarWeatherField.get();
        field.tick(world, px, py, pz, scrollX, scrollZ);

        Biome biome = null;
        try {
            biome = world.getBlockBiome(px, py, pz);
        } catch (Throwable ignored) {
            biome = null;
        }
        playerSnowBiome = biome != null && biome.hasSurfaceSnow();

        Weather precipitationWeather = null;
        try {
            precipitationWeather = LocalPrecipitation.getColumnPrecipitationWeather(
                    world, px, py, pz, scrollX, scrollZ
            );
        } catch (Throwable ignored) {
            precipitationWeather = null;
        }

        // Reset before the call so that a throwing sampler leaves the player treated as dry.
        playerRaining = false;
        try {
            playerRaining = LocalPrecipitation.isPrecipitatingColumn(
                    world, px, py, pz, scrollX, scrollZ, false
            );
        } catch (Throwable ignored) {
            playerRaining = false;
        }

        float targetStormStrength = 0.0F;
        // Storm strength is sampled only under precipitation; a dry column always targets 0.
        if (playerRaining) {
            try {
                targetStormStrength = LocalPrecipitation.getLocalStormStrength(world, px, py, pz, scrollX, scrollZ);
            } catch (Throwable ignored) {
                targetStormStrength = 0.0F;
            }
        }
        targetStormStrength = MathUtil.clamp(targetStormStrength, 0.0F, 1.0F);

        float targetFogStrength = 0.0F;
        try {
            targetFogStrength = LocalPrecipitation.getLocalFogStrength(world, px, py, pz, scrollX, scrollZ);
        } catch (Throwable ignored) {
            targetFogStrength = 0.0F;
        }
        targetFogStrength = MathUtil.clamp(targetFogStrength, 0.0F, 1.0F);

        float targetNearbyRain = 0.0F;
        float targetNearbyStorm = 0.0F;

        // Both samples share one try: if the rain sample throws, both stay 0; if only the storm
        // sample throws, the rain value is kept.
        try {
            targetNearbyRain = NearbyWeatherSampler.sampleNearbyRainInfluence(world, px, py, pz, scrollX, scrollZ);
            targetNearbyStorm = NearbyWeatherSampler.sampleNearbyStormInfluence(world, px, py, pz, scrollX, scrollZ);
        } catch (Throwable ignored) {
        }

        targetNearbyRain = MathUtil.clamp(targetNearbyRain, 0.0F, 1.0F);
        targetNearbyStorm = MathUtil.clamp(targetNearbyStorm, 0.0F, 1.0F);

        float targetFarRain = 0.0F;
        float targetFarStorm = 0.0F;

        try {
            targetFarRain = field.getFarRainInfluence();
            targetFarStorm = field.getFarStormInfluence();
        } catch (Throwable ignored) {
        }

        targetFarRain = MathUtil.clamp(targetFarRain, 0.0F, 1.0F);
        targetFarStorm = MathUtil.clamp(targetFarStorm, 0.0F, 1.0F);

        // Stabilization uses the raw per-tick storm and fog targets, not the eased values below.
        selectedWeather = stabilizeSelectedWeather(
                precipitationWeather,
                targetStormStrength,
                targetFogStrength,
                playerRaining
        );

        rawDensity = 0.0F;
        try {
            rawDensity = CloudData.getRainDensitySeasonalVector(
                    px,
                    py,
                    pz,
                    true,
                    scrollX,
                    scrollZ,
                    world
            );
        } catch (Throwable ignored) {
            rawDensity = 0.0F;
        }

        rawDensity = MathUtil.clamp(rawDensity, 0.0F, 1.0F);

        try {
            // The season factor can push density above 1, so the clamp that follows allows up to
            // 1.15.
            rawDensity *= LocalPrecipitation.getSeasonAtmosphereScale(world);
        } catch (Throwable ignored) {
        }

        rawDensity = MathUtil.clamp(rawDensity, 0.0F, 1.15F);

        // In fog, density becomes the larger of 22% of itself or 92% of fog strength, e.g. density
        // 0.5 with fog 0.6 gives max(0.11, 0.552) = 0.552; with no selected weather and a dry
        // column it keeps 30%.
        if (selectedWeather == Weathers.OVERWORLD_FOG) {
            rawDensity = Math.max(rawDensity * 0.22F, targetFogStrength * 0.92F);
        } else if (selectedWeather == null && !playerRaining) {
            rawDensity *= 0.30F;
        }

        float targetIntensity = rawDensity;

        if (selectedWeather == Weathers.OVERWORLD_STORM) {
            targetIntensity *= 1.08F;
        } else if (selectedWeather == Weathers.OVERWORLD_SNOW) {
            targetIntensity *= 0.96F;
        } else if (selectedWeather == Weathers.OVERWORLD_FOG) {
            targetIntensity = Math.max(targetIntensity, targetFogStrength * 0.90F);
        }

        // Each source sets a floor and never lowers the result, e.g. a nearby storm influence of
        // 1.0 guarantees at least 0.46.
        targetIntensity = Math.max(targetIntensity, targetFogStrength * 0.72F);
        targetIntensity = Math.max(targetIntensity, targetNearbyRain * 0.26F);
        targetIntensity = Math.max(targetIntensity, targetNearbyStorm * 0.46F);
        targetIntensity = Math.max(targetIntensity, targetFarRain * 0.18F);
        targetIntensity = Math.max(targetIntensity, targetFarStorm * 0.34F);

        targetIntensity = MathUtil.clamp(targetIntensity, 0.0F, 1.0F);

        float riseSpeed = selectedWeather == Weathers.OVERWORLD_FOG
                ? 0.10F
                : 0.12F;

        float fallSpeed = selectedWeather == Weathers.OVERWORLD_FOG
                ? 0.06F
                : 0.08F;

        // Exponential approach with asymmetric rates, e.g. smooth 0.2 toward target 0.7 at rise
        // 0.12 becomes 0.26; the snap below 0.01 lets it reach exactly zero instead of decaying
        // forever.
        if (targetIntensity > smoothIntensity) {
            smoothIntensity += (targetIntensity - smoothIntensity) * riseSpeed;
        } else {
            smoothIntensity += (targetIntensity - smoothIntensity) * fallSpeed;
        }

        if (smoothIntensity < 0.01F) {
            smoothIntensity = 0.0F;
        }

        smoothIntensity = MathUtil.clamp(smoothIntensity, 0.0F, 1.0F);

        float stormRise = 0.15F;
        float stormFall = 0.10F;

        // The eased storm strength is also the input to the thunder gate and to the storm boost in
        // getVisualIntensity.
        if (targetStormStrength > localStormStrength) {
            localStormStrength += (targetStormStrength - localStormStrength) * stormRise;
        } else {
            localStormStrength += (targetStormStrength - localStormStrength) * stormFall;
        }

        if (localStormStrength < 0.01F) {
            localStormStrength = 0.0F;
        }

        localStormStrength = MathUtil.clamp(localStormStrength, 0.0F, 1.0F);

        float fogRise = 0.09F;
        float fogFall = 0.06F;

        // Fog uses the slowest rates of the six eased values, so it builds and clears over more
        // ticks than intensity does.
        if (targetFogStrength > localFogStrength) {
            localFogStrength += (targetFogStrength - localFogStrength) * fogRise;
        } else {
            localFogStrength += (targetFogStrength - localFogStrength) * fogFall;
        }

        if (localFogStrength < 0.01F) {
            localFogStrength = 0.0F;
        }

        localFogStrength = MathUtil.clamp(localFogStrength, 0.0F, 1.0F);

        float nearbyRainRise = 0.08F;
        float nearbyRainFall = 0.05F;

        // The nearby and far influences below are eased for the getters and for
        // getVisualIntensity, while this tick's intensity and shadow use the raw targets.
        if (targetNearbyRain > nearbyRainInfluence) {
            nearbyRainInfluence += (targetNearbyRain - nearbyRainInfluence) * nearbyRainRise;
        } else {
            nearbyRainInfluence += (targetNearbyRain - nearbyRainInfluence) * nearbyRainFall;
        }

        if (nearbyRainInfluence < 0.01F) {
            nearbyRainInfluence = 0.0F;
        }

        nearbyRainInfluence = MathUtil.clamp(nearbyRainInfluence, 0.0F, 1.0F);

        float nearbyStormRise = 0.09F;
        float nearbyStormFall = 0.05F;

        if (targetNearbyStorm > nearbyStormInfluence) {
            nearbyStormInfluence += (targetNearbyStorm - nearbyStormInfluence) * nearbyStormRise;
        } else {
            nearbyStormInfluence += (targetNearbyStorm - nearbyStormInfluence) * nearbyStormFall;
        }

        if (nearbyStormInfluence < 0.01F) {
            nearbyStormInfluence = 0.0F;
        }

        nearbyStormInfluence = MathUtil.clamp(nearbyStormInfluence, 0.0F, 1.0F);

        float farRainRise = 0.07F;
        float farRainFall = 0.04F;

        if (targetFarRain > farRainInfluence) {
            farRainInfluence += (targetFarRain - farRainInfluence) * farRainRise;
        } else {
            farRainInfluence += (targetFarRain - farRainInfluence) * farRainFall;
        }

        if (farRainInfluence < 0.01F) {
            farRainInfluence = 0.0F;
        }

        farRainInfluence = MathUtil.clamp(farRainInfluence, 0.0F, 1.0F);

        float farStormRise = 0.08F;
        float farStormFall = 0.04F;

        if (targetFarStorm > farStormInfluence) {
            farStormInfluence += (targetFarStorm - farStormInfluence) * farStormRise;
        } else {
            farStormInfluence += (targetFarStorm - farStormInfluence) * farStormFall;
        }

        if (farStormInfluence < 0.01F) {
            farStormInfluence = 0.0F;
        }

        farStormInfluence = MathUtil.clamp(farStormInfluence, 0.0F, 1.0F);

        // The shadow target is a weighted sum of raw inputs; density counts only above 0.42, and
        // the total is capped at 0.42, e.g. storm 1.0 plus nearby storm 1.0 already gives 0.30 +
        // 0.12 = 0.42.
        float targetLightShadow = 0.0F;
        targetLightShadow += targetStormStrength * 0.30F;
        targetLightShadow += targetNearbyStorm * 0.12F;
        targetLightShadow += targetNearbyRain * 0.05F;
        targetLightShadow += targetFarStorm * 0.08F;
        targetLightShadow += targetFarRain * 0.02F;
        targetLightShadow += Math.max(0.0F, rawDensity - 0.42F) * 0.10F;
        targetLightShadow += targetFogStrength * 0.05F;

        // This checks the column's unstabilized weather, so a storm column adds shade even when
        // the selection has fallen back to rain.
        if (precipitationWeather == Weathers.OVERWORLD_STORM) {
            targetLightShadow += 0.05F;
        }

        if (targetLightShadow > 0.42F) {
            targetLightShadow = 0.42F;
        }

        float shadowRise = 0.08F;
        float shadowFall = 0.05F;

        if (targetLightShadow > localLightShadow) {
            localLightShadow += (targetLightShadow - localLightShadow) * shadowRise;
        } else {
            localLightShadow += (targetLightShadow - localLightShadow) * shadowFall;
        }

        // Shadow snaps to zero at a smaller threshold than the other eased values.
        if (localLightShadow < 0.005F) {
            localLightShadow = 0.0F;
        }

        localLightShadow = MathUtil.clamp(localLightShadow, 0.0F, 0.42F);

        float thunder = 0.0F;
        if (playerRaining) {
            // Shifts the sample point against the wind scroll, scaled by 32, so the thunder
            // pattern moves with the clouds.
            float adjustedX = px - scrollX * 32.0F;
            float adjustedZ = pz - scrollZ * 32.0F;
            thunder = CloudData.sampleThunderstormSeasonal(world, adjustedX, adjustedZ, 0.05);
        }

        float rawThunder = 0.0F;
        // Thunder needs a selected storm or an eased storm above 0.20, precipitation, and a sample
        // above 0.22; the scale runs from 0.68 to 1.30, e.g. thunder 0.5 at strength 0.5 gives 0.5
        // × 0.99 = 0.495, and only the eased value is clamped.
        if ((selectedWeather == Weathers.OVERWORLD_STORM || localStormStrength > 0.20F)
                && playerRaining
                && thunder > 0.22F) {
            rawThunder = thunder * (0.68F + localStormStrength * 0.62F);
        }

        float thunderRise = 0.13F;
        float thunderFall = 0.10F;

        if (rawThunder > smoothThunder) {
            smoothThunder += (rawThunder - smoothThunder) * thunderRise;
        } else {
            smoothThunder += (rawThunder - smoothThunder) * thunderFall;
        }

        if (smoothThunder < 0.01F) {
            smoothThunder = 0.0F;
        }

        smoothThunder = MathUtil.clamp(smoothThunder, 0.0F, 1.0F);
    }

    // Keeps the previous storm/fog selection while its strength stays above a lower release threshold.
    private static Weather stabilizeSelectedWeather(Weather precipitationWeather, float stormStrength, float fogStrength, boolean precipitating) {
        // A storm column enters storm at strength 0.20 or more but, once selected, keeps it down
        // to just above 0.15, e.g. 0.17 keeps an existing storm yet yields rain for a new one;
        // below that it falls back to rain, or to null when dry.
        if (precipitationWeather == Weathers.OVERWORLD_STORM) {
            if (selectedWeather == Weathers.OVERWORLD_STORM ? stormStrength <= 0.15F : stormStrength < 0.20F) {
                return precipitating ? Weathers.OVERWORLD_RAIN : null;
            }

            return Weathers.OVERWORLD_STORM;
        }

        // The column's weather is its kind even where no rain falls, so a dry column must not
        // select rain or snow; it goes on to the storm hold and fog below.
        if (precipitating && (precipitationWeather == Weathers.OVERWORLD_RAIN
                || precipitationWeather == Weathers.OVERWORLD_SNOW)) {

            // A rain or snow column keeps an earlier storm only while storm strength stays above
            // 0.15.
            if (selectedWeather == Weathers.OVERWORLD_STORM && stormStrength > 0.15F) {
                return Weathers.OVERWORLD_STORM;
            }

            return precipitationWeather;
        }

        // With a dry or non-precipitating column, an earlier storm is held down to just above
        // 0.14.
        if (selectedWeather == Weathers.OVERWORLD_STORM && stormStrength > 0.14F) {
            return Weathers.OVERWORLD_STORM;
        }

        if (!precipitating) {
            // Fog is chosen only in a dry column: it starts at 0.36 and, once selected, holds
            // while strength stays above 0.22.
            if (selectedWeather == Weathers.OVERWORLD_FOG && fogStrength > 0.22F) {
                return Weathers.OVERWORLD_FOG;
            }

            if (fogStrength >= 0.36F) {
                return Weathers.OVERWORLD_FOG;
            }
        }

        // Null means no weather is selected; tick then cuts density to 30% when the column is dry.
        return null;
    }

    public static float getRawDensity() {
        return rawDensity;
    }

    public static float getSmoothIntensity() {
        return smoothIntensity;
    }

    public static float getSmoothThunder() {
        return smoothThunder;
    }

    public static float getLocalStormStrength() {
        return localStormStrength;
    }

    public static float getLocalFogStrength() {
        return localFogStrength;
    }

    public static float getLocalLightShadow() {
        return localLightShadow;
    }

    public static float getNearbyRainInfluence() {
        return nearbyRainInfluence;
    }

    public static float getNearbyStormInfluence() {
        return nearbyStormInfluence;
    }

    public static float getFarRainInfluence() {
        return farRainInfluence;
    }

    public static float getFarStormInfluence() {
        return farStormInfluence;
    }

    public static boolean isPlayerRaining() {
        return playerRaining;
    }

    public static boolean isSnowBiome() {
        return playerSnowBiome;
    }

    public static boolean isInThunderstorm() {
        // Needs both a selected storm and eased thunder above 0.25, so the result lags the
        // selection while thunder builds.
        return selectedWeather == Weathers.OVERWORLD_STORM && smoothThunder > 0.25F;
    }

    public static boolean isFoggy() {
        return selectedWeather == Weathers.OVERWORLD_FOG && localFogStrength > 0.20F;
    }

    public static float getVisualIntensity() {
        // Remaps intensity so 0.06 gives 0 and 0.80 gives 1, e.g. 0.43 gives 0.5.
        float t = (smoothIntensity - 0.06F) / 0.74F;
        t = MathUtil.clamp(t, 0.0F, 1.0F);

        if (selectedWeather == Weathers.OVERWORLD_STORM) {
            t = MathUtil.clamp(t * (1.0F + localStormStrength * 0.30F), 0.0F, 1.0F);
        } else if (selectedWeather == Weathers.OVERWORLD_SNOW) {
            t = MathUtil.clamp(t * 0.94F, 0.0F, 1.0F);
        } else if (selectedWeather == Weathers.OVERWORLD_FOG) {
            t = Math.max(t, localFogStrength * 0.88F);
            t = MathUtil.clamp(t * 0.95F, 0.0F, 1.0F);
        }

        // The eased nearby and far influences act as floors here as well, with smaller weights
        // than in tick.
        t = Math.max(t, nearbyRainInfluence * 0.22F);
        t = Math.max(t, nearbyStormInfluence * 0.38F);
        t = Math.max(t, farRainInfluence * 0.12F);
        t = Math.max(t, farStormInfluence * 0.24F);

        // Thunder raises the result by up to 12%, which is reached at full eased thunder.
        if (smoothThunder > 0.0F) {
            t = MathUtil.clamp(t * (1.0F + smoothThunder * 0.12F), 0.0F, 1.0F);
        }

        return t;
    }

    public static Weather getSelectedWeather() {
        return selectedWeather;
    }

    public static float getSeasonFogScale(World world) {
        // A null world gives the neutral scale 1.
        if (world == null) {
            return 1.0F;
        }

        return SeasonWeatherProfile.get(world).fogScale;
    }

    public static float getSeasonSkyDarkenScale(World world) {
        if (world == null) {
            return 1.0F;
        }

        return SeasonWeatherProfile.get(world).skyDarkenScale;
    }

    private static int floor(double v) {
        // The cast truncates toward zero, so negative non-integers are stepped down by one, e.g.
        // -2.3 casts to -2, which is larger than -2.3, so the method returns -3.
        int i = (int) v;
        return v < i ? i - 1 : i;
    }
}
