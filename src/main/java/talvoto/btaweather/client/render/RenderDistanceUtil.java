/*
 * Works out outer radii in blocks for rain and water circles: a floored base value, raised to the
 * render distance when the matching WeatherConfig flag is on, then capped by the matching max
 * setting when it is above 0.
 */
package talvoto.btaweather.client.render;

import talvoto.btaweather.WeatherConfig;

import net.minecraft.client.Minecraft;

public class RenderDistanceUtil {
    public static int getRainOuterRadius(Minecraft mc, int baseFar) {
        int radius = Math.max(baseFar, 8);
        if (WeatherConfig.rainFollowRenderDistance) {
            int auto = getRenderDistanceBlocks(mc);
            if (auto > radius) radius = auto;
        }
        // The cap comes last, so a rainMaxRadius of 5 returns 5 despite the floor of 8.
        if (WeatherConfig.rainMaxRadius > 0 && radius > WeatherConfig.rainMaxRadius) {
            radius = WeatherConfig.rainMaxRadius;
        }
        return radius;
    }

    public static int getWaterCircleOuterRadius(Minecraft mc, int baseRadius) {
        int radius = Math.max(baseRadius, 4);
        if (WeatherConfig.waterCirclesFollowRenderDistance) {
            int auto = getRenderDistanceBlocks(mc);
            if (auto > radius) radius = auto;
        }
        if (WeatherConfig.waterCircleMaxRadius > 0 && radius > WeatherConfig.waterCircleMaxRadius) {
            radius = WeatherConfig.waterCircleMaxRadius;
        }
        return radius;
    }

    public static int getRenderDistanceBlocks(Minecraft mc) {
        int dist = (int) CloudRenderer.fogDistance;
        // Under 32, falls back to the render distance setting times 16 (8 gives 128); read
        // failures are ignored and the result is at least 32.
        if (dist < 32) {
            if (mc != null && mc.gameSettings != null) {
                try {
                    Object value = mc.gameSettings.renderDistance.value;
                    if (value instanceof Integer i) dist = i * 16;
                } catch (Throwable ignored) {
                }
            }
        }
        if (dist < 32) dist = 32;
        return dist;
    }
}
