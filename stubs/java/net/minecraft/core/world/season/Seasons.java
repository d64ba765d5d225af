// Stand-in for the game's season list: the four overworld seasons, endless winter, hell and the two
// paradise seasons, each with the weathers it can have.
package net.minecraft.core.world.season;

import java.util.Map;

import net.minecraft.core.world.weather.Weathers;

public final class Seasons {
    public static final Season OVERWORLD_SPRING = new Season("overworld.spring", false, false,
        Map.of(Weathers.OVERWORLD_RAIN, 0.5f, Weathers.OVERWORLD_STORM, 0.1f, Weathers.OVERWORLD_FOG, 0.2f));
    public static final Season OVERWORLD_SUMMER = new Season("overworld.summer", false, false,
        Map.of(Weathers.OVERWORLD_RAIN, 0.3f, Weathers.OVERWORLD_STORM, 0.3f, Weathers.OVERWORLD_FOG, 0.05f));
    public static final Season OVERWORLD_FALL = new Season("overworld.fall", true, false,
        Map.of(Weathers.OVERWORLD_RAIN, 0.5f, Weathers.OVERWORLD_STORM, 0.1f, Weathers.OVERWORLD_FOG, 0.3f));
    public static final Season OVERWORLD_WINTER = new Season("overworld.winter", false, true,
        Map.of(Weathers.OVERWORLD_SNOW, 0.6f, Weathers.OVERWORLD_FOG, 0.2f));
    public static final Season OVERWORLD_WINTER_ENDLESS = new Season("overworld.winter.endless", false, true,
        Map.of(Weathers.OVERWORLD_WINTER_SNOW, 1.0f));
    public static final Season OVERWORLD_HELL = new Season("overworld.hell", false, false,
        Map.of(Weathers.OVERWORLD_RAIN_BLOOD, 0.4f));
    public static final Season PARADISE_GOLD = new Season("paradise.gold", false, false,
        Map.of(Weathers.OVERWORLD_RAIN, 0.2f));
    public static final Season PARADISE_SILVER = new Season("paradise.silver", false, false,
        Map.of(Weathers.OVERWORLD_RAIN, 0.2f));

    private Seasons() {}
}
