/*
 * Supplies pieces of a local fog value at a world position: a 0..1 base field mixed from four
 * smoothed texture layers shifted by the season profile's offsets, plus separate time-of-day,
 * biome, surface-water and altitude biases. Each public method stands on its own and none calls
 * another. Height and block lookups that throw are swallowed and count as no data instead of
 * propagating.
 */
package talvoto.btaweather.util;

import net.minecraft.core.block.Blocks;
import net.minecraft.core.world.World;
import net.minecraft.core.world.biome.Biome;

public final class LocalFogField {
	private static final ImageSampler VARIATION = new ImageSampler("assets/btaweather/clouds/variation.png").setSmooth(true);
	private static final ImageSampler MAIN_SHAPE = new ImageSampler("assets/btaweather/clouds/main_shape.png").setSmooth(true);
	private static final ImageSampler LARGE_DETAILS = new ImageSampler("assets/btaweather/clouds/large_details.png").setSmooth(true);
	private static final ImageSampler RAIN_DENSITY = new ImageSampler("assets/btaweather/clouds/rain_density.png").setSmooth(true);

	private LocalFogField() {}

	public static float sampleBase(World world, double worldX, double worldZ) {
		SeasonWeatherProfile.Profile p = SeasonWeatherProfile.get(world);

		// Each layer has its own scale, fixed shift and share of the season offsets, so the layers
		// drift apart; a smaller multiplier spreads each pixel over more blocks, e.g. 0.0010 gives
		// 1000 blocks per pixel.
		double ax = (worldX + p.frontOffsetX * 8.0 + p.cloudOffsetX * 1.5) * 0.0040;
		double az = (worldZ + p.frontOffsetZ * 8.0 + p.cloudOffsetZ * 1.5) * 0.0040;

		double bx = (worldX - p.frontOffsetX * 5.0 + 173.0) * 0.0021;
		double bz = (worldZ + p.frontOffsetZ * 5.0 - 91.0) * 0.0021;

		double cx = (worldX + p.cloudOffsetX * 7.0 - 240.0) * 0.0013;
		double cz = (worldZ - p.cloudOffsetZ * 7.0 + 310.0) * 0.0013;

		float variation = VARIATION.sample(ax, az);
		float shape = MAIN_SHAPE.sample(bx, bz);
		float details = LARGE_DETAILS.sample(cx, cz);
		float rain = RAIN_DENSITY.sample((worldX + 410.0) * 0.0010, (worldZ - 270.0) * 0.0010);

		// Weights sum to 1.0, and the remap below turns 0..1 into 0.075..0.925, e.g. 0.5 stays
		// 0.5; a season multiplier above 1 can then exceed 1, e.g. winter's 0.925 * 1.10 = 1.0175,
		// which the clamp cuts to 1.
		float field = variation * 0.42f + shape * 0.26f + details * 0.20f + rain * 0.12f;
		field = field * 0.85f + 0.075f;

		// per-season scaling of the fog field
		String name = p.name;
		if ("summer".equals(name)) field *= 0.88f;
		else if ("fall".equals(name)) field *= 1.06f;
		else if ("winter".equals(name)) field *= 1.10f;
		else if ("endless_winter".equals(name)) field *= 1.14f;
		else if ("hell".equals(name)) field *= 0.35f;
		else if ("paradise_gold".equals(name) || "paradise_silver".equals(name)) field *= 0.80f;

		if (field < 0f) field = 0f;
		if (field > 1f) field = 1f;
		return field;
	}

	/**
	 * Daylight is 1 at celestial angle 0 and 0 at 0.5. The result is 0 in full daylight, 0.38 at
	 * full night, and peaks near 0.59 where daylight is 0.34 and the softEvening triangle reaches
	 * 1.
	 */
	public static float getTimeFactor(World world) {
		if (world == null) return 0f;

		float celestial = world.getCelestialAngle(1.0f);
		float daylight = (float) Math.cos(celestial * (float)Math.PI * 2.0f);
		daylight = clamp(daylight * 0.5f + 0.5f, 0f, 1f);

		float night = 1.0f - daylight;
		float softEvening = 1.0f - Math.abs(daylight - 0.34f) / 0.34f;
		if (softEvening < 0f) softEvening = 0f;
		if (softEvening > 1f) softEvening = 1f;

		float base = 0.10f;
		base += night * 0.28f;
		base += softEvening * 0.34f;
		base -= daylight * 0.10f;

		if (base < 0f) base = 0f;
		if (base > 1f) base = 1f;
		return base;
	}

	/**
	 * Substring checks on the class's simple name run in order, so a name containing both
	 * rainforest and forest gets 0.18; no match gives 0.
	 */
	public static float getBiomeHumidityBias(Biome biome) {
		if (biome == null) return 0f;
		String s = biome.getClass().getSimpleName().toLowerCase();

		if (s.contains("swamp")) return 0.22f;
		if (s.contains("rainforest")) return 0.18f;
		if (s.contains("paradise")) return 0.12f;
		if (s.contains("forest")) return 0.08f;
		if (s.contains("taiga")) return 0.06f;
		if (s.contains("seasonal")) return 0.06f;
		if (s.contains("plains")) return 0.02f;
		if (s.contains("desert")) return -0.26f;
		if (s.contains("outback")) return -0.24f;
		if (s.contains("caatinga")) return -0.18f;
		if (s.contains("nether")) return -0.35f;

		return 0f;
	}

	/**
	 * Tests a 5x5 grid spaced 4 blocks apart for water one block below the height value; 5 wet
	 * points give 5/25 * 0.28 = 0.056. Points whose lookup throws still count as samples but never
	 * as hits.
	 */
	public static float getSurfaceWaterBias(World world, int blockX, int blockZ) {
		if (world == null) return 0f;

		int hits = 0;
		int samples = 0;

		for (int dx = -8; dx <= 8; dx += 4) {
			for (int dz = -8; dz <= 8; dz += 4) {
				int x = blockX + dx;
				int z = blockZ + dz;
				samples++;

				try {
					int y = world.getHeightValue(x, z);
					int block = world.getBlockId(x, y - 1, z);
					if (block == Blocks.FLUID_WATER_STILL.id() || block == Blocks.FLUID_WATER_FLOWING.id()) {
						hits++;
					}
				} catch (Throwable t) {
				}
			}
		}

		if (samples <= 0) return 0f;
		float bias = ((float) hits / (float) samples) * 0.28f;
		if (bias > 0.28f) bias = 0.28f;
		return bias;
	}

	/**
	 * A centre height of 0 or less, including a failed lookup, returns 0. Otherwise, standing 2
	 * blocks up (0.10) with the four neighbours 8 blocks away averaging 14 higher (14/28 = 0.5,
	 * capped at 0.16) sums to 0.26, which is clamped to 0.22.
	 */
	public static float getAltitudeBias(World world, int blockX, int blockY, int blockZ) {
		if (world == null) return 0f;

		int center = safeHeight(world, blockX, blockZ);
		if (center <= 0) return 0f;

		float aloft = blockY - center;

		float aloftBias;
		if (aloft <= 3.0f) aloftBias = 0.10f;
		else if (aloft <= 10.0f) aloftBias = 0.04f;
		else if (aloft <= 20.0f) aloftBias = -0.04f;
		else aloftBias = -0.14f;

		int h1 = safeHeight(world, blockX + 8, blockZ);
		int h2 = safeHeight(world, blockX - 8, blockZ);
		int h3 = safeHeight(world, blockX, blockZ + 8);
		int h4 = safeHeight(world, blockX, blockZ - 8);

		float valleyBias = 0f;
		int samples = 0;
		int total = h1 + h2 + h3 + h4;
		samples += 4;

		if (samples > 0) {
			float avg = (float) total / (float) samples;
			valleyBias = (avg - center) / 28.0f;
			if (valleyBias < -0.08f) valleyBias = -0.08f;
			if (valleyBias > 0.16f) valleyBias = 0.16f;
		}

		float bias = aloftBias + valleyBias;
		if (bias < -0.18f) bias = -0.18f;
		if (bias > 0.22f) bias = 0.22f;
		return bias;
	}

	private static int safeHeight(World world, int x, int z) {
		try {
			return world.getHeightValue(x, z);
		} catch (Throwable t) {
			return 0;
		}
	}

	private static float clamp(float v, float min, float max) {
		return (v < min) ? min : ((v > max) ? max : v);
	}
}
