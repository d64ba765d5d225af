/*
 * Places snow layers, thickens existing layers and freezes still water into ice on columns where
 * the cloud-driven weather currently gives snow. runEnvironmentUpdate handles one column per
 * random tick, writes through the world with notification and gates placement on a chance scaled
 * by weather power. runChunkLoadEffect sweeps every column of a chunk without any roll and writes
 * raw chunk data. Both use isLocalSnowColumn, which asks WeatherLogic for the column's weather
 * kind and whether its clouds precipitate, and both read the season's hasDeeperSnow flag to allow
 * deeper snow and ice.
 */
package talvoto.btaweather.weather;

import talvoto.btaweather.WeatherConfig;
import talvoto.btaweather.util.CloudData;

import java.util.Random;

import net.minecraft.core.block.Block;
import net.minecraft.core.block.BlockLogic;
import net.minecraft.core.block.BlockLogicLayerSnow;
import net.minecraft.core.block.Blocks;
import net.minecraft.core.enums.LightLayer;
import net.minecraft.core.util.helper.Direction;
import net.minecraft.core.world.World;
import net.minecraft.core.world.biome.Biome;
import net.minecraft.core.world.biome.Biomes;
import net.minecraft.core.world.chunk.Chunk;
import net.minecraft.core.world.season.Season;
import net.minecraft.core.world.weather.Weather;
import net.minecraft.core.world.weather.Weathers;

/**
 * Winter environment effects: surface snow layers, ice, and snow accumulation.
 */
public final class SnowMechanics {
	private SnowMechanics() {
	}

	/** Random-tick environment update for a single column. */
	public static void runEnvironmentUpdate(World world, Random random, int blockX, int blockZ) {
		if (world == null || random == null || world.weatherManager == null) {
			return;
		}

		float power = world.weatherManager.getWeatherPower();
		if (power <= 0.0F) {
			return;
		}

		Season activeSeason = getCurrentSeason(world);
		// One success in ticksChance rolls: power 1.0 gives 64, power 2.0 gives 32, and a
		// deeper-snow season halves it, so power 1.0 becomes 32; Math.max keeps the nextInt bound
		// at least 1 when power exceeds 64.
		int ticksChance = Math.max(1, (int) (64.0F / power));
		if (activeSeason != null && activeSeason.hasDeeperSnow) {
			ticksChance = Math.max(1, ticksChance / 2);
		}

		// The roll gates only the snow placement and accumulation writes below; freezing water
		// draws its own chance.
		boolean shouldRun = random.nextInt(ticksChance) == 0;
		int yPos = world.findTopSolidBlock(blockX, blockZ);
		if (yPos < 0 || yPos >= world.getHeightBlocks()) {
			return;
		}

		if (!isLocalSnowColumn(world, blockX, yPos, blockZ)) {
			return;
		}

		int blockAtPos = world.getBlockId(blockX, yPos, blockZ);
		int blockBelow = world.getBlockId(blockX, yPos - 1, blockZ);

		// Nothing changes below power 0.6, or where block light at the surface is 10 or more.
		if (power <= 0.6F || world.getSavedLightValue(LightLayer.Block, blockX, yPos, blockZ) >= 10) {
			return;
		}

		// A new layer needs air above a non-air block that is not ice, and the layer must accept
		// placement there; this branch returns even when the roll fails, so that column neither
		// grows a layer nor freezes on this tick.
		if (blockAtPos == 0 && blockBelow != 0 && Blocks.LAYER_SNOW.canPlaceBlockAt(world, blockX, yPos, blockZ) && blockBelow != Blocks.ICE.id()) {
			if (shouldRun) {
				world.setBlockWithNotify(blockX, yPos, blockZ, Blocks.LAYER_SNOW.id());
			}
			return;
		}

		// An existing layer grows only in a deeper-snow season or a glacier biome; if the biome
		// lookup throws, biome stays null and only the season decides.
		if (power > 0.5F && blockAtPos == Blocks.LAYER_SNOW.id()) {
			Biome biome = null;
			try {
				biome = world.getBlockBiome(blockX, yPos, blockZ);
			} catch (Throwable ignored) {
			}
			if (allowDeeperSnow(activeSeason, biome)) {
				if (shouldRun) {
					BlockLogic logic = Blocks.LAYER_SNOW.getLogic();
					if (logic instanceof BlockLogicLayerSnow) {
						((BlockLogicLayerSnow) logic).accumulate(world, blockX, yPos, blockZ);
					}
				}
				return;
			}
		}

		// Freezing needs a deeper-snow season and still water with metadata 0 just below; the
		// chance is power times intensity, e.g. 0.8 × 0.5 = 0.4, and the water turns to ice only
		// if a horizontal neighbour at water level is ice or renders solid, so ice creeps in from
		// edges.
		if (allowSurfaceFreeze(activeSeason) && blockBelow == Blocks.FLUID_WATER_STILL.id() && world.getBlockMetadata(blockX, yPos - 1, blockZ) == 0) {
			if (random.nextFloat() < power * world.weatherManager.getWeatherIntensity()) {
				for (int i = 0; i < 4; i++) {
					Direction dir = Direction.horizontalDirections[i];
					Block<?> neighBlock = world.getBlock(blockX + dir.getOffsetX(), yPos - 1, blockZ + dir.getOffsetZ());
					if (neighBlock == Blocks.ICE || (neighBlock != null && neighBlock.isSolidRender())) {
						world.setBlockWithNotify(blockX, yPos - 1, blockZ, Blocks.ICE.id());
						break;
					}
				}
			}
		}
	}

	/**
	 * Raw snow conversion on a loaded chunk.
	 *
	 * Blocks are written directly with chunk.setBlockIDWithMetadataRaw,
	 * without neighbour notification.
	 */
	public static void runChunkLoadEffect(World world, Chunk chunk) {
		if (world == null || chunk == null || world.weatherManager == null) {
			return;
		}

		float power = world.weatherManager.getWeatherPower();
		if (power <= 0.6F) {
			return;
		}

		Season activeSeason = getCurrentSeason(world);
		boolean freezeWater = allowSurfaceFreeze(activeSeason);

		// Chunk-local offsets 0..15 map to world coordinates; a chunk at xPosition 2 covers blockX
		// 32..47.
		for (int dx = 0; dx < 16; dx++) {
			int blockX = (chunk.xPosition * 16) + dx;
			for (int dz = 0; dz < 16; dz++) {
				int blockZ = (chunk.zPosition * 16) + dz;
				int yPos = world.findTopSolidBlock(blockX, blockZ);
				if (yPos < 0 || yPos >= world.getHeightBlocks() || !isLocalSnowColumn(world, blockX, yPos, blockZ)) {
					continue;
				}

				int blockAtPos = chunk.getBlockID(dx, yPos, dz);
				int blockBelow = chunk.getBlockID(dx, yPos - 1, dz);

				if (chunk.getBrightness(LightLayer.Block, dx, yPos, dz) >= 10) {
					continue;
				}

				// Unlike the random tick, there is no roll and no non-air check on the block
				// below, so every eligible column receives a layer, keeping the metadata already
				// stored at that position.
				if (blockAtPos == 0 && Blocks.LAYER_SNOW.canPlaceBlockAt(world, blockX, yPos, blockZ) && blockBelow != Blocks.ICE.id()) {
					chunk.setBlockIDWithMetadataRaw(dx, yPos, dz, Blocks.LAYER_SNOW.id(), chunk.getBlockMetadata(dx, yPos, dz));
					continue;
				}

				// Freezing here skips both the chance and the neighbour test; the water two blocks
				// down becomes flowing water, and yPos >= 2 keeps that lookup at y 0 or higher.
				if (freezeWater && blockBelow == Blocks.FLUID_WATER_STILL.id() && chunk.getBlockMetadata(dx, yPos - 1, dz) == 0) {
					chunk.setBlockIDWithMetadataRaw(dx, yPos - 1, dz, Blocks.ICE.id(), chunk.getBlockMetadata(dx, yPos - 1, dz));
					if (yPos >= 2 && chunk.getBlockID(dx, yPos - 2, dz) == Blocks.FLUID_WATER_STILL.id()) {
						chunk.setBlockIDWithMetadataRaw(dx, yPos - 2, dz, Blocks.FLUID_WATER_FLOWING.id(), chunk.getBlockMetadata(dx, yPos - 2, dz));
					}
				}
			}
		}
	}

	private static boolean isLocalSnowColumn(World world, int blockX, int blockY, int blockZ) {
		float scrollX = CloudData.currentCloudScrollX;
		float scrollZ = CloudData.currentCloudScrollZ;
		// With both scroll values zero, Z scroll is derived from world time, e.g. time 1000 and
		// cloudSpeed 0.01 give 10.
		if (scrollX == 0.0F && scrollZ == 0.0F) {
			scrollZ = (float) (((double) world.getWorldTime()) * WeatherConfig.cloudSpeed);
		}
		try {
			Weather blockWeather = WeatherLogic.getColumnPrecipitationWeather(world, blockX, blockY, blockZ, scrollX, scrollZ);
			// The weather kind alone comes from season and biome; a column whose clouds do not
			// precipitate is clear and gets no snow.
			return isSnowWeather(blockWeather) && WeatherLogic.isPrecipitatingColumn(world, blockX, blockY, blockZ, scrollX, scrollZ, false);
		} catch (Throwable ignored) {
		}
		// Any exception from the weather lookup counts as no snow.
		return false;
	}

	private static boolean isSnowWeather(Weather weather) {
		return weather == Weathers.OVERWORLD_SNOW || weather == Weathers.OVERWORLD_WINTER_SNOW;
	}

	private static Season getCurrentSeason(World world) {
		try {
			// Null when the world or its season manager is missing, or the lookup throws.
			return world == null || world.getSeasonManager() == null ? null : world.getSeasonManager().getCurrentSeason();
		} catch (Throwable ignored) {
		}
		return null;
	}

	/**
	 * Deeper snow follows the season flag, or a glacier biome regardless of season.
	 */
	private static boolean allowDeeperSnow(Season season, Biome biome) {
		if (season != null && season.hasDeeperSnow) {
			return true;
		}
		return biome == Biomes.OVERWORLD_GLACIER;
	}

	private static boolean allowSurfaceFreeze(Season season) {
		// A null season never freezes water.
		return season != null && season.hasDeeperSnow;
	}
}
