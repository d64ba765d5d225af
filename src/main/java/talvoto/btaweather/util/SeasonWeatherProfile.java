/*
 * Maps the world's current season to one of nine fixed parameter sets and derives a storm
 * threshold and a local storm strength from it. get first compares against known Seasons
 * constants, then falls back to keyword matches on the season id, and returns the default set when
 * no season is found or nothing matches. Profiles are shared instances with only final fields, and
 * each call to get reads the season afresh.
 */
package talvoto.btaweather.util;

import net.minecraft.core.world.World;
import net.minecraft.core.world.season.Season;
import net.minecraft.core.world.season.Seasons;

public final class SeasonWeatherProfile {
	/**
	 * Holder of per-season values; its name string is what LocalFogField matches to pick a fog
	 * multiplier. Constructor arguments are positional, so each constant below must follow the
	 * field order exactly.
	 */
	public static final class Profile {
		public final String name;

		// large-scale atmosphere shaping
		public final float frontScale;
		public final float frontStrength;
		public final float frontOffsetX;
		public final float frontOffsetZ;
		public final float coverageBias;
		public final float cloudDensityBias;
		public final float cloudScaleXZ;
		public final float cloudOffsetX;
		public final float cloudOffsetZ;
		public final float verticalFluffBias;
		public final float thunderScale;
		public final float thunderStrength;
		public final boolean stormsAllowed;
		public final float stormThresholdBase;
		public final float atmosphereScale;

		// gameplay / presentation
		public final float precipitationDensityScale;
		public final float sheetWidthScale;
		public final float particleDensityScale;
		public final float lightningChanceScale;
		public final float fogScale;
		public final float skyDarkenScale;
		public final float snowAccumulationScale;

		public Profile(
			String name,
			float frontScale,
			float frontStrength,
			float frontOffsetX,
			float frontOffsetZ,
			float coverageBias,
			float cloudDensityBias,
			float cloudScaleXZ,
			float cloudOffsetX,
			float cloudOffsetZ,
			float verticalFluffBias,
			float thunderScale,
			float thunderStrength,
			boolean stormsAllowed,
			float stormThresholdBase,
			float atmosphereScale,
			float precipitationDensityScale,
			float sheetWidthScale,
			float particleDensityScale,
			float lightningChanceScale,
			float fogScale,
			float skyDarkenScale,
			float snowAccumulationScale
		) {
			this.name = name;
			this.frontScale = frontScale;
			this.frontStrength = frontStrength;
			this.frontOffsetX = frontOffsetX;
			this.frontOffsetZ = frontOffsetZ;
			this.coverageBias = coverageBias;
			this.cloudDensityBias = cloudDensityBias;
			this.cloudScaleXZ = cloudScaleXZ;
			this.cloudOffsetX = cloudOffsetX;
			this.cloudOffsetZ = cloudOffsetZ;
			this.verticalFluffBias = verticalFluffBias;
			this.thunderScale = thunderScale;
			this.thunderStrength = thunderStrength;
			this.stormsAllowed = stormsAllowed;
			this.stormThresholdBase = stormThresholdBase;
			this.atmosphereScale = atmosphereScale;
			this.precipitationDensityScale = precipitationDensityScale;
			this.sheetWidthScale = sheetWidthScale;
			this.particleDensityScale = particleDensityScale;
			this.lightningChanceScale = lightningChanceScale;
			this.fogScale = fogScale;
			this.skyDarkenScale = skyDarkenScale;
			this.snowAccumulationScale = snowAccumulationScale;
		}
	}

	/**
	 * Rows follow constructor order: the first row runs frontScale through atmosphereScale, with
	 * stormsAllowed as its one boolean, and the second row holds the seven gameplay scales from
	 * precipitationDensityScale to snowAccumulationScale.
	 */
	private static final Profile DEFAULT = new Profile(
		"default",
		1.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, true, 0.55f, 1.0f,
		1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f
	);

	private static final Profile SPRING = new Profile(
		"spring",
		1.08f, 1.12f, 71.0f, -23.0f, 0.06f, 0.03f, 1.01f, 48.0f, 16.0f, 0.03f, 0.80f, 0.80f, false, 0.90f, 1.06f,
		1.08f, 0.98f, 1.02f, 1.00f, 1.00f, 1.00f, 1.00f
	);

	private static final Profile SUMMER = new Profile(
		"summer",
		0.95f, 0.90f, -51.0f, 38.0f, -0.03f, -0.02f, 0.99f, -32.0f, 20.0f, -0.02f, 1.20f, 1.30f, true, 0.46f, 0.96f,
		0.96f, 1.08f, 1.10f, 0.82f, 0.92f, 0.96f, 0.90f
	);

	private static final Profile FALL = new Profile(
		"fall",
		1.02f, 1.05f, 24.0f, 67.0f, 0.10f, 0.04f, 1.03f, 14.0f, 52.0f, 0.04f, 0.95f, 0.80f, true, 0.62f, 1.00f,
		1.02f, 1.00f, 1.02f, 0.95f, 1.08f, 1.02f, 1.00f
	);

	private static final Profile WINTER = new Profile(
		"winter",
		1.10f, 1.08f, -12.0f, -48.0f, 0.14f, 0.06f, 1.05f, -18.0f, -34.0f, 0.06f, 0.65f, 0.40f, false, 0.95f, 1.10f,
		1.10f, 0.94f, 1.08f, 0.88f, 1.10f, 1.08f, 1.35f
	);

	private static final Profile ENDLESS_WINTER = new Profile(
		"endless_winter",
		1.15f, 1.14f, 8.0f, -76.0f, 0.18f, 0.08f, 1.08f, 4.0f, -60.0f, 0.08f, 0.50f, 0.25f, false, 0.98f, 1.14f,
		1.16f, 0.94f, 1.12f, 0.82f, 1.12f, 1.10f, 1.55f
	);

	/**
	 * Storms are off and the threshold is 1.0; getLocalStormStrength returns before dividing by 1
	 * - threshold, which would be zero here, and the paradise profiles rely on the same early
	 * return.
	 */
	private static final Profile HELL = new Profile(
		"hell",
		0.60f, 0.40f, 0.0f, 0.0f, -0.25f, -0.08f, 0.95f, 0.0f, 0.0f, -0.06f, 0.20f, 0.10f, false, 1.0f, 0.35f,
		0.35f, 0.90f, 0.50f, 0.60f, 0.80f, 0.75f, 0.0f
	);

	private static final Profile PARADISE_GOLD = new Profile(
		"paradise_gold",
		0.70f, 0.55f, 30.0f, 30.0f, -0.20f, -0.06f, 0.97f, 26.0f, 12.0f, -0.04f, 0.25f, 0.12f, false, 1.0f, 0.45f,
		0.45f, 0.96f, 0.55f, 0.75f, 0.85f, 0.90f, 0.0f
	);

	private static final Profile PARADISE_SILVER = new Profile(
		"paradise_silver",
		0.78f, 0.62f, -30.0f, 18.0f, -0.16f, -0.04f, 0.98f, -22.0f, 18.0f, -0.03f, 0.35f, 0.16f, false, 1.0f, 0.52f,
		0.55f, 0.98f, 0.62f, 0.82f, 0.92f, 0.94f, 0.0f
	);

	private SeasonWeatherProfile() {}

	/**
	 * Identity checks come first; the id fallback then matches substrings in order, so endless
	 * winter is tested before plain winter, and an id holding two keywords takes the earlier one.
	 */
	public static Profile get(World world) {
		Season season = getSeason(world);
		if (season == null) return DEFAULT;

		if (season == Seasons.OVERWORLD_SPRING) return SPRING;
		if (season == Seasons.OVERWORLD_SUMMER) return SUMMER;
		if (season == Seasons.OVERWORLD_FALL) return FALL;
		if (season == Seasons.OVERWORLD_WINTER) return WINTER;
		if (season == Seasons.OVERWORLD_WINTER_ENDLESS) return ENDLESS_WINTER;
		if (season == Seasons.OVERWORLD_HELL) return HELL;
		if (season == Seasons.PARADISE_GOLD) return PARADISE_GOLD;
		if (season == Seasons.PARADISE_SILVER) return PARADISE_SILVER;

		String id = season.getId();
		if (id != null) {
			String s = id.toLowerCase();
			if (s.contains("spring")) return SPRING;
			if (s.contains("summer")) return SUMMER;
			if (s.contains("fall")) return FALL;
			if (s.contains("winter") && s.contains("endless")) return ENDLESS_WINTER;
			if (s.contains("winter")) return WINTER;
			if (s.contains("hell")) return HELL;
			if (s.contains("gold")) return PARADISE_GOLD;
			if (s.contains("silver")) return PARADISE_SILVER;
		}

		return DEFAULT;
	}

	/**
	 * Returns null rather than throwing when the world or its season manager is null or the lookup
	 * throws; get turns that null into DEFAULT.
	 */
	public static Season getSeason(World world) {
		try {
			if (world == null || world.seasonManager == null) return null;
			return world.seasonManager.getCurrentSeason();
		} catch (Throwable t) {
			return null;
		}
	}

	public static boolean stormsAllowed(World world) {
		return get(world).stormsAllowed;
	}

	/**
	 * Returns 2.0 when storms are off or there is no thunder, above the 0.90 cap any other clamped
	 * path yields. Otherwise thunder's share of rain plus thunder lowers the base by up to 0.18:
	 * summer's 0.46 with rain 0.5 and thunder 0.5 gives 0.46 - 0.09 = 0.37. Near-zero total
	 * wetness skips the division and returns the base unclamped.
	 */
	public static float getStormThreshold(World world, float rainWeight, float thunderWeight) {
		Profile p = get(world);
		if (!p.stormsAllowed || thunderWeight <= 0.0f) return 2.0f;

		float wetness = rainWeight + thunderWeight;
		if (wetness <= 0.0001f) return p.stormThresholdBase;

		float thunderShare = thunderWeight / wetness;
		float threshold = p.stormThresholdBase - thunderShare * 0.18f;
		if (threshold < 0.28f) threshold = 0.28f;
		if (threshold > 0.90f) threshold = 0.90f;
		return threshold;
	}

	/**
	 * Rescales thunderWeight * thunderStrength so the base threshold maps to 0 and 1 maps to 1,
	 * then weights by the local field from 0.55 at field 0 to 1.20 at field 1, capped at 1. E.g.
	 * default profile with thunder 1.0: (1 - 0.55) / 0.45 = 1, times 0.55 + 0.5 * 0.65 = 0.875 at
	 * field 0.5.
	 */
	public static float getLocalStormStrength(World world, float fieldValue, float thunderWeight) {
		Profile p = get(world);
		if (!p.stormsAllowed) return 0.0f;

		float base = thunderWeight * p.thunderStrength;
		float threshold = p.stormThresholdBase;
		float out = (base - threshold) / (1.0f - threshold);
		if (out < 0.0f) out = 0.0f;
		if (out > 1.0f) out = 1.0f;

		// scale storm strength by the local field value
		out *= (0.55f + fieldValue * 0.65f);
		if (out > 1.0f) out = 1.0f;
		return out;
	}
}
