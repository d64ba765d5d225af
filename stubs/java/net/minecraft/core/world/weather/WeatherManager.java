// Stand-in for the game's weather manager: the current weather, its power and its intensity.
package net.minecraft.core.world.weather;

public class WeatherManager {
    private Weather currentWeather;
    private float weatherPower;
    private float weatherIntensity;

    public Weather getCurrentWeather() {
        return currentWeather;
    }

    public float getWeatherPower() {
        return weatherPower;
    }

    public float getWeatherIntensity() {
        return weatherIntensity;
    }

    public void setWeather(Weather weather, float power, float intensity) {
        currentWeather = weather;
        weatherPower = power;
        weatherIntensity = intensity;
    }
}
