/*
 * Decides per column whether precipitation falls and which kind. isPrecipitatingColumn first tests
 * cloud cover through CloudData using the cloud scroll offsets, then defers to
 * getColumnPrecipitationWeather. That method picks storm, snow, rain or blood rain from the
 * season's weather probability weights, the biome's blocked weathers and front and thunder noise
 * sampled at the scrolled position. An endless-winter season skips the cloud and noise tests
 * entirely and yields snow wherever the biome does not block it.
 */
package talvoto.btaweather.weather;

import talvoto.btaweather.WeatherConfig;
import talvoto.btaweather.util.CloudData;
import talvoto.btaweather.util.SeasonWeatherProfile;

import net.minecraft.core.world.World;
import net.minecraft.core.world.biome.Biome;
import net.minecraft.core.world.season.Season;
import net.minecraft.core.world.season.Seasons;
import net.minecraft.core.world.weather.Weather;
import net.minecraft.core.world.weather.Weathers;

/**
 * Column-level precipitation decision logic.
 */
public class WeatherLogic {

	public static boolean isPrecipitatingColumn(World world, int blockX, int blockY, int blockZ,
												  float scrollX, float scrollZ, boolean farPass) {
		if (world == null) {
			return false;
		}

		Season activeSeason = SeasonWeatherProfile.getSeason(world);
		if (activeSeason == Seasons.OVERWORLD_WINTER_ENDLESS) {
			Biome columnBiome = null;
			try {
				columnBiome = world.getBlockBiome(blockX, blockY, blockZ);
			} catch (Throwable ignored) {
			}
			if (isWeatherBlocked(columnBiome, Weathers.OVERWORLD_SNOW)) {
				return false;
			}
			return true;
		}

		// The near pass needs the seasonal raining test to succeed.
		if (!farPass) {
			if (!CloudData.isRainingSeasonalVector(world, blockX, blockY, blockZ, scrollX, scrollZ)) {
				return false;
			}
		} else {
			if (!CloudData.isRainingSeasonalVector(world, blockX, blockY, blockZ, scrollX, scrollZ)) {
				// Scroll is scaled by 32 into block offsets, so a scroll of 1.5 shifts sampling by
				// 48 blocks.
				float shiftedX = blockX - scrollX * 32.0F;
				float shiftedZ = blockZ - scrollZ * 32.0F;
				float localFront = CloudData.sampleFrontSeasonal(world, shiftedX, shiftedZ, 0.1D);
				if (localFront < 0.26F) {
					return false;
				}
				float localCoverage = CloudData.getCoverageSeasonal(world, localFront);
				// Density is sampled at layer 2 with vanilla clouds and at layer 7 otherwise; the
				// int casts truncate the shifted coordinates toward zero.
				int layer = WeatherConfig.useVanillaClouds ? 2 : 7;
				float localDensity = CloudData.getCloudDensitySeasonal(world, (int) shiftedX, layer, (int) shiftedZ, localFront);
				if (localDensity < localCoverage * 0.82F) {
					return false;
				}
			}
		}

		// Even under precipitating clouds, the column counts only if the chosen weather has
		// isPrecipitation set.
		Weather weather = getColumnPrecipitationWeather(world, blockX, blockY, blockZ, scrollX, scrollZ);
		return weather != null && weather.isPrecipitation;
	}

	public static Weather getColumnPrecipitationWeather(World world, int blockX, int blockY, int blockZ,
														  float scrollX, float scrollZ) {
		if (world == null) {
			return null;
		}

		Biome columnBiome = null;
		try {
			columnBiome = world.getBlockBiome(blockX, blockY, blockZ);
		} catch (Throwable ignored) {
		}

		Season activeSeason = SeasonWeatherProfile.getSeason(world);
		SeasonWeatherProfile.Profile seasonProfile = SeasonWeatherProfile.get(world);
		if (activeSeason == Seasons.OVERWORLD_WINTER_ENDLESS) {
			if (!isWeatherBlocked(columnBiome, Weathers.OVERWORLD_SNOW)) {
				return Weathers.OVERWORLD_SNOW;
			}
			return null;
		}

		// A column is cold when its biome has surface snow; an unknown biome counts as warm.
		boolean coldBiome = columnBiome != null && columnBiome.hasSurfaceSnow();
		float rainWeight = getWeatherWeight(activeSeason, Weathers.OVERWORLD_RAIN);
		float stormWeight = getWeatherWeight(activeSeason, Weathers.OVERWORLD_STORM);
		float snowWeight = getWeatherWeight(activeSeason, Weathers.OVERWORLD_SNOW);
		float bloodWeight = getWeatherWeight(activeSeason, Weathers.OVERWORLD_RAIN_BLOOD);

		float localFront = sampleFront(world, blockX, blockZ, scrollX, scrollZ);
		float localThunder = sampleThunder(world, blockX, blockZ, scrollX, scrollZ);

		// Storms need a warm biome, a profile allowing them and a positive storm weight, and
		// trigger when thunder noise reaches the season threshold or local storm strength reaches
		// 0.35.
		if (!coldBiome && seasonProfile.stormsAllowed && stormWeight > 0.0F) {
			float stormThreshold = SeasonWeatherProfile.getStormThreshold(world, rainWeight, stormWeight);
			float localStorm = SeasonWeatherProfile.getLocalStormStrength(world, localFront, localThunder);
			if (localThunder >= stormThreshold || localStorm >= 0.35F) {
				// When this branch triggers it decides outright: storm, else rain, else nothing,
				// without reaching blood rain or the later rain checks.
				if (!isWeatherBlocked(columnBiome, Weathers.OVERWORLD_STORM)) {
					return Weathers.OVERWORLD_STORM;
				}
				if (!isWeatherBlocked(columnBiome, Weathers.OVERWORLD_RAIN)) {
					return Weathers.OVERWORLD_RAIN;
				}
				return null;
			}
		}

		// Cold biomes prefer snow, then rain.
		if (coldBiome) {
			if (snowWeight > 0.0F && !isWeatherBlocked(columnBiome, Weathers.OVERWORLD_SNOW)) {
				return Weathers.OVERWORLD_SNOW;
			}
			if (rainWeight > 0.0F && !isWeatherBlocked(columnBiome, Weathers.OVERWORLD_RAIN)) {
				return Weathers.OVERWORLD_RAIN;
			}
			return null;
		}

		// Warm biomes check blood rain first whenever its weight is positive, then rain.
		if (bloodWeight > 0.0F && !isWeatherBlocked(columnBiome, Weathers.OVERWORLD_RAIN_BLOOD)) {
			return Weathers.OVERWORLD_RAIN_BLOOD;
		}
		if (rainWeight > 0.0F && !isWeatherBlocked(columnBiome, Weathers.OVERWORLD_RAIN)) {
			return Weathers.OVERWORLD_RAIN;
		}
		// A warm-biome season weighted only for snow still yields rain, so the block check is
		// against rain.
		if (snowWeight > 0.0F && !isWeatherBlocked(columnBiome, Weathers.OVERWORLD_RAIN)) {
			return Weathers.OVERWORLD_RAIN;
		}
		return null;
	}

	/**
	 * Front and thunder are sampled at the same 32-block scroll shift as the far pass.
	 */
	private static float sampleFront(World world, int blockX, int blockZ, float scrollX, float scrollZ) {
		float shiftedX = blockX - scrollX * 32.0F;
		float shiftedZ = blockZ - scrollZ * 32.0F;
		return CloudData.sampleFrontSeasonal(world, shiftedX, shiftedZ, 0.1D);
	}

	private static float sampleThunder(World world, int blockX, int blockZ, float scrollX, float scrollZ) {
		float shiftedX = blockX - scrollX * 32.0F;
		float shiftedZ = blockZ - scrollZ * 32.0F;
		return CloudData.sampleThunderstormSeasonal(world, shiftedX, shiftedZ, 0.05D);
	}

	/**
	 * A missing map, missing entry or exception gives weight 0, which disables that weather in the
	 * choices above.
	 */
	private static float getWeatherWeight(Season season, Weather weather) {
		if (season == null || weather == null) {
			return 0.0F;
		}
		try {
			if (season.weatherProbability == null) {
				return 0.0F;
			}
			Float value = season.weatherProbability.get(weather);
			return value == null ? 0.0F : value.floatValue();
		} catch (Throwable ignored) {
		}
		return 0.0F;
	}

	/**
	 * Blocked weathers are matched by reference; a null biome or list blocks nothing.
	 */
	private static boolean isWeatherBlocked(Biome columnBiome, Weather weather) {
		if (columnBiome == null || weather == null || columnBiome.blockedWeathers == null) {
			return false;
		}
		for (Weather blockedWeather : columnBiome.blockedWeathers) {
			if (blockedWeather == weather) {
				return true;
			}
		}
		return false;
	}
}
