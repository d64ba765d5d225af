// Stand-in for the game's weather kinds: flags, how far fog reaches under it, a fog tint and the
// texture its precipitation is drawn with.
package net.minecraft.core.world.weather;

import net.minecraft.core.world.World;

public class Weather {
    public final boolean isPrecipitation;
    public final boolean spawnRainParticles;
    /** Share of the render distance fog reaches at full intensity. */
    public final float fogDistance;
    /** 0 for rain, 1 for snow, -1 for none. */
    public final int precipitationType;
    private final String texture;

    public Weather(boolean isPrecipitation, boolean spawnRainParticles, float fogDistance, int precipitationType, String texture) {
        this.isPrecipitation = isPrecipitation;
        this.spawnRainParticles = spawnRainParticles;
        this.fogDistance = fogDistance;
        this.precipitationType = precipitationType;
        this.texture = texture;
    }

    /** Darkens the fog colour by up to a third at full intensity. */
    public float[] modifyFogColor(float r, float g, float b, float intensity) {
        float f = 1.0f - intensity / 3.0f;
        return new float[] {r * f, g * f, b * f};
    }

    public String getPrecipitationTexture(World world) {
        return texture;
    }
}
