// Stand-in for the game's weather list; no weather at all is null.
package net.minecraft.core.world.weather;

public final class Weathers {
    private static final String TEXTURES = "/assets/minecraft/textures/environment/";

    public static final Weather OVERWORLD_RAIN = new Weather(true, true, 0.8f, 0, TEXTURES + "rain.png");
    public static final Weather OVERWORLD_STORM = new Weather(true, true, 0.55f, 0, TEXTURES + "rain.png");
    public static final WeatherSnow OVERWORLD_SNOW = new WeatherSnow(0.6f, TEXTURES + "snow.png");
    public static final WeatherSnow OVERWORLD_WINTER_SNOW = new WeatherSnow(0.5f, TEXTURES + "snow.png");
    public static final Weather OVERWORLD_RAIN_BLOOD = new Weather(true, true, 0.7f, 0, TEXTURES + "blood_rain.png");
    public static final Weather OVERWORLD_FOG = new Weather(false, false, 0.3f, -1, null);

    private Weathers() {}
}
