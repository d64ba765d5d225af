// Stand-in for the game's biome: the weathers it never gets and whether its ground is snowy.
package net.minecraft.core.world.biome;

import net.minecraft.core.world.weather.Weather;

public class Biome {
    public final Weather[] blockedWeathers;
    private final boolean surfaceSnow;

    public Biome(boolean surfaceSnow, Weather... blockedWeathers) {
        this.surfaceSnow = surfaceSnow;
        this.blockedWeathers = blockedWeathers;
    }

    public boolean hasSurfaceSnow() {
        return surfaceSnow;
    }
}
