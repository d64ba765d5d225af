/*
 * Spawns lightning bolts near the player during a thunderstorm, rolling at most once per world
 * tick. Each new tick it rolls a chance scaled by the local storm strength. It then tries up to
 * eight random columns around the player and strikes the first one whose weather is a strong
 * enough storm.
 */
package talvoto.btaweather.client.render;

import talvoto.btaweather.WeatherConfig;
import talvoto.btaweather.util.CloudData;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.core.entity.EntityLightning;
import net.minecraft.core.world.World;
import net.minecraft.core.world.weather.Weathers;

public class LightningHandler {

    private static final Random RANDOM = new Random();
    /**
     * World time of the last processed tick, so repeated calls within the same tick return early.
     */
    private static long lastTickTime = -1L;

    public static void tick() {
        if (!WeatherConfig.localLightning) return;
        if (!WeatherAtmosphere.isInThunderstorm()) return;

        Minecraft mc;
        try {
            mc = Minecraft.getMinecraft();
        } catch (Throwable ignored) {
            return;
        }
        if (mc == null || mc.thePlayer == null || mc.thePlayer.world == null) return;

        World world = mc.thePlayer.world;
        long time = world.getWorldTime();
        if (time == lastTickTime) return;
        lastTickTime = time;

        float stormStrength = WeatherAtmosphere.getLocalStormStrength();
        if (stormStrength <= 0.05F) return;

        // Чем сильнее шторм, тем меньше знаменатель шанса.
        int chance = WeatherConfig.lightningChance;
        // A configured chance of 200 gives 200 / 1.45 = 137 at strength 1.0 and 312 at strength
        // 0.1. The floor of 20 also keeps the bound passed to nextInt positive.
        chance = (int) (chance / (0.55F + stormStrength * 0.9F));
        if (chance < 20) chance = 20;
        if (RANDOM.nextInt(chance) != 0) return;

        int px = floor(mc.thePlayer.x);
        int pz = floor(mc.thePlayer.z);
        int radius = WeatherConfig.lightningRadius;

        // Offsets fall in -radius..radius-1 on each axis, so lightningRadius must be at least 1
        // for nextInt.
        for (int attempt = 0; attempt < 8; attempt++) {
            int lx = px + RANDOM.nextInt(radius * 2) - radius;
            int lz = pz + RANDOM.nextInt(radius * 2) - radius;
            int ly = world.getHeightValue(lx, lz);
            if (ly <= 0) continue;

            float scroll = CloudData.currentCloudScroll;
            // A zero shared scroll falls back to one derived from world time and cloud speed.
            if (scroll == 0.0F) {
                scroll = (float) ((double) time * WeatherConfig.cloudSpeed);
            }

            if (!LocalPrecipitation.isPrecipitatingColumn(world, lx, ly, lz, scroll, true)) continue;
            if (LocalPrecipitation.getColumnWeather(world, lx, ly, lz, scroll) != Weathers.OVERWORLD_STORM) continue;
            float localStrength = LocalPrecipitation.getLocalStormStrength(world, lx, ly, lz, scroll);
            if (localStrength < 0.30F) continue;
            // Beyond the 0.30 minimum, the column is accepted with a probability equal to its
            // storm strength.
            if (RANDOM.nextFloat() > localStrength) continue;

            // If creating or adding the bolt fails, the loop moves on to the next attempt, while
            // success ends the tick.
            try {
                EntityLightning bolt = new EntityLightning(world, lx + 0.5D, ly, lz + 0.5D);
                world.addWeatherEffect(bolt);
                return;
            } catch (Throwable ignored) {}
        }
    }

    private static int floor(double v) {
        int i = (int) v;
        return v < i ? i - 1 : i;
    }
}
