package talvoto.btaweather.util;

import talvoto.btaweather.WeatherConfig;
import talvoto.btaweather.client.render.CloudRenderer;

import net.minecraft.core.world.World;

/**
 * The cloud and weather fields every part samples: where clouds are, where rain fronts and
 * thunderstorms lie, and how deep a position sits inside the cloud layer. Positions are blocks in
 * cloud space; the Vector forms take the wind scroll and shift by it themselves (32 blocks a unit,
 * as every other sampler does). The Seasonal forms apply SeasonWeatherProfile.get(world); the plain
 * forms use the profile for no season, which shifts and scales nothing.
 */
public final class CloudData {
	/** Wind scroll in 32-block units as last published; both 0 means nothing was published yet. */
	public static float currentCloudScrollX = 0.0f;
	public static float currentCloudScrollZ = 0.0f;
	/** The Z scroll, for the readers that take a single scroll. */
	public static float currentCloudScroll = 0.0f;

	/**
	 * A front below this brings no rain; WeatherLogic's far pass, the looser test, goes down to
	 * 0.26.
	 */
	private static final float RAIN_FRONT = 0.32f;
	/** Density above coverage at which a position counts as fully inside a cloud. */
	private static final float IN_CLOUD_DEPTH = 0.12f;

	/**
	 * The profile for a null world is the one for no season.
	 */
	private static final SeasonWeatherProfile.Profile NO_SEASON = SeasonWeatherProfile.get(null);

	/** The renderer's cloud base, published each frame; 0 until then. */
	private static int activeCloudHeight = 0;

	private CloudData() {}

	public static void setWindScroll(float x, float z) {
		currentCloudScrollX = x;
		currentCloudScrollZ = z;
		currentCloudScroll = z;
	}

	public static void setActiveCloudHeight(int height) {
		activeCloudHeight = height;
	}

	/**
	 * Worked out from the world by the renderer's own rule, so it holds before the first frame; the
	 * published height stands in only when there is no world.
	 */
	public static int getCloudHeight(World world) {
		// The published height is used only with no world; with a world the rule below always
		// wins.
		if (world == null && activeCloudHeight > 0) {
			return activeCloudHeight;
		}
		return CloudRenderer.getEffectiveCloudHeight(world);
	}

	/** Rain-front strength 0..1; one texel is 10 blocks at scale 0.1 (20 at 0.05). */
	public static float sampleFront(double x, double z, double scale) {
		return front(NO_SEASON, x, z, scale);
	}

	public static float sampleFrontSeasonal(World world, double x, double z, double scale) {
		return front(SeasonWeatherProfile.get(world), x, z, scale);
	}

	public static float sampleThunderstorm(double x, double z, double scale) {
		return thunder(NO_SEASON, x, z, scale);
	}

	public static float sampleThunderstormSeasonal(World world, double x, double z, double scale) {
		return thunder(SeasonWeatherProfile.get(world), x, z, scale);
	}

	/** Density 0..1 at block x, z and y blocks above the cloud base. */
	public static float getCloudDensity(int x, int y, int z, float front) {
		return density(NO_SEASON, x, y, z, front);
	}

	public static float getCloudDensitySeasonal(World world, int x, int y, int z, float front) {
		return density(SeasonWeatherProfile.get(world), x, y, z, front);
	}

	/** The density a voxel must reach to be cloud. */
	public static float getCoverage(float front) {
		return coverage(NO_SEASON, front);
	}

	public static float getCoverageSeasonal(World world, float front) {
		return coverage(SeasonWeatherProfile.get(world), front);
	}

	/**
	 * A column precipitates where the drifting front is strong enough and there is cloud at the
	 * layer WeatherLogic samples for rain.
	 */
	public static boolean isRainingSeasonalVector(World world, int x, int y, int z, float scrollX, float scrollZ) {
		SeasonWeatherProfile.Profile p = SeasonWeatherProfile.get(world);
		// Scroll is in 32-block units: a scrollX of 0.5 shifts the sample 16 blocks.
		float cx = x - scrollX * 32.0f;
		float cz = z - scrollZ * 32.0f;
		float front = front(p, cx, cz, 0.1);
		if (front < RAIN_FRONT) {
			return false;
		}
		// Layer 2 lies inside the 4-block vanilla layer; layer 7 is 7 blocks above the volumetric
		// base.
		int layer = WeatherConfig.useVanillaClouds ? 2 : 7;
		return density(p, (int) cx, layer, (int) cz, front) >= coverage(p, front);
	}

	/**
	 * Rain density 0..1 from the rain_density map; withFront blends in the front strength, so
	 * the rain thins toward the edge of a front.
	 */
	public static float getRainDensitySeasonalVector(int x, int y, int z, boolean withFront, float scrollX, float scrollZ, World world) {
		SeasonWeatherProfile.Profile p = SeasonWeatherProfile.get(world);
		float cx = x - scrollX * 32.0f;
		float cz = z - scrollZ * 32.0f;
		// At 0.05 one texel spans 20 blocks, moved by the same season offset and scale as the
		// fronts.
		float rain = CloudMaps.RAIN_DENSITY.sample(cx * 0.05 * p.frontScale + p.frontOffsetX, cz * 0.05 * p.frontScale + p.frontOffsetZ);
		if (withFront) {
			// A 60/40 blend: rain 0.5 and front 1.0 give 0.7.
			rain = rain * 0.6f + front(p, cx, cz, 0.1) * 0.4f;
		}
		return MathUtil.clamp(rain, 0.0f, 1.0f);
	}

	/**
	 * 0 outside cloud, rising to 1 as the density at the position passes coverage by
	 * IN_CLOUD_DEPTH. The height is measured from the renderer's cloud base once it has published
	 * one.
	 */
	public static float inCloudSeasonalVector(World world, double x, double y, double z, float scrollX, float scrollZ) {
		// Unlike getCloudHeight, the published base wins here even when there is a world.
		int base = activeCloudHeight > 0 ? activeCloudHeight : getCloudHeight(world);
		double above = y - base;
		// Only the 64 blocks above the base count; anything below it or higher is outside cloud.
		if (above < 0.0 || above >= 64.0) {
			return 0.0f;
		}
		SeasonWeatherProfile.Profile p = SeasonWeatherProfile.get(world);
		double cx = x - scrollX * 32.0;
		double cz = z - scrollZ * 32.0;
		float front = front(p, cx, cz, 0.1);
		// Floor, so negative positions round down to the voxel that holds them.
		float over = density(p, (int) Math.floor(cx), (int) above, (int) Math.floor(cz), front) - coverage(p, front);
		// An excess of 0.06 over coverage gives 0.5; any excess of 0.12 or more gives 1.
		return MathUtil.clamp(over / IN_CLOUD_DEPTH, 0.0f, 1.0f);
	}

	/**
	 * Offsets are in texels, added after scaling, so block samples at 0.1 and voxel samples at 0.2
	 * move together.
	 */
	private static float front(SeasonWeatherProfile.Profile p, double x, double z, double scale) {
		// The season scale multiplies the caller's scale, so 0.1 with frontScale 2 samples at 0.2.
		double s = scale * p.frontScale;
		float v = CloudMaps.RAIN_FRONTS.sample(x * s + p.frontOffsetX, z * s + p.frontOffsetZ);
		return MathUtil.clamp(v * p.frontStrength, 0.0f, 1.0f);
	}

	private static float thunder(SeasonWeatherProfile.Profile p, double x, double z, double scale) {
		double s = scale * p.thunderScale;
		// Thunderstorms take no season offset, only scale and strength.
		float v = CloudMaps.THUNDERSTORMS.sample(x * s, z * s);
		return MathUtil.clamp(v * p.thunderStrength, 0.0f, 1.0f);
	}

	private static float coverage(SeasonWeatherProfile.Profile p, float front) {
		// No front gives 0.62 and a full front 0.34; a positive bias lowers the bar, so more
		// voxels count as cloud.
		return 0.62f - front * 0.28f - p.coverageBias;
	}

	/**
	 * The three shape maps give a column density; a vertical profile keeps it full at the flat
	 * base and rounds it off toward a top that stronger fronts raise, so denser columns tower
	 * higher. Vanilla clouds are one flat 4-block layer of 12-block texels.
	 */
	private static float density(SeasonWeatherProfile.Profile p, int x, int y, int z, float front) {
		// Below the base there is never cloud.
		if (y < 0) {
			return 0.0f;
		}
		double sx = (x + p.cloudOffsetX) * p.cloudScaleXZ;
		double sz = (z + p.cloudOffsetZ) * p.cloudScaleXZ;
		if (WeatherConfig.useVanillaClouds) {
			// Only y 0 to 3 holds cloud here.
			return y < 4 ? CloudMaps.VANILLA_CLOUDS.sample(sx / 12.0, sz / 12.0) : 0.0f;
		}

		float shape = CloudMaps.MAIN_SHAPE.sample(sx / 16.0, sz / 16.0);
		float details = CloudMaps.LARGE_DETAILS.sample(sx / 6.0, sz / 6.0);
		float variation = CloudMaps.VARIATION.sample(sx / 40.0, sz / 40.0);
		// The weights add up to 1.
		float column = shape * 0.6f + details * 0.25f + variation * 0.15f;

		// Front 0 tops out at 18 blocks and front 1 at 54; the clamp keeps the top between 8 and
		// 62, inside the 64-block band.
		float top = MathUtil.clamp(18.0f + front * 36.0f + p.verticalFluffBias * 60.0f, 8.0f, 62.0f);
		float t = y / top;
		// At the base t is 0 and the profile 1; halfway up it is 0.75, and at or above the top it
		// is 0.
		float profile = Math.max(0.0f, 1.0f - t * t);
		return MathUtil.clamp(column * profile + p.cloudDensityBias, 0.0f, 1.0f);
	}
}
