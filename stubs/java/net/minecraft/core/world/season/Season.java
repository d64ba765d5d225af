// Stand-in for the game's season: an id, two flags and how likely each weather is.
package net.minecraft.core.world.season;

import java.util.Map;

import net.minecraft.core.world.weather.Weather;

public class Season {
    private final String id;
    public final boolean hasFallingLeaves;
    public final boolean hasDeeperSnow;
    public final Map<Weather, Float> weatherProbability;

    public Season(String id, boolean hasFallingLeaves, boolean hasDeeperSnow, Map<Weather, Float> weatherProbability) {
        this.id = id;
        this.hasFallingLeaves = hasFallingLeaves;
        this.hasDeeperSnow = hasDeeperSnow;
        this.weatherProbability = weatherProbability;
    }

    public String getId() {
        return id;
    }
}
