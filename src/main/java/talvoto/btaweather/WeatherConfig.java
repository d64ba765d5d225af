package talvoto.btaweather;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The mod's settings. Every option read and save goes through these fields: they are loaded once
 * from config/btaweather.properties (the loader's config folder, under the game's working
 * directory) and written back whole by saveNow(). Each public static field is one entry, stored
 * under its own name.
 */
public final class WeatherConfig {
	/**
	 * A relative path, so it resolves against the game's working directory.
	 */
	private static final File FILE = new File("config", "btaweather.properties");
	private static boolean loaded = false;

	public static boolean localWeather = true;
	public static boolean volumetricClouds = true;
	public static boolean useVanillaClouds = false;
	public static boolean fluffyClouds = false;
	public static boolean dynamicWind = true;
	public static boolean betterFog = true;
	public static boolean stormFog = true;
	public static boolean localLightning = true;

	/** A 16-voxel cloud chunk spans 32 blocks. */
	public static float cloudScale = 2.0f;
	/**
	 * Scroll per tick in 32-block units, times the wind's speed multiplier (about 1.5 in usual
	 * wind): 0.001 * 1.5 * 32 blocks * 20 ticks is about one block a second.
	 */
	public static float cloudSpeed = 0.001f;
	public static int cloudHeight = 156;
	public static int cloudQuality = 1;
	public static boolean cloudSkyTinting = true;
	public static float cloudTintThreshold = 0.1f;
	public static int cloudTintUpdateBudget = 32;
	public static boolean cloudNightOpaque = true;
	/** Night is above 0.86 in the darkest tint bucket, so this opaques the deepest part of it. */
	public static float cloudNightOpaqueThreshold = 0.9f;
	public static boolean cloudPhotoModeTransparency = true;
	public static float cloudPhotoModeAlpha = 0.5f;

	public static boolean rainCameraFacingSheets = true;
	public static boolean rainExtraDensity = false;
	public static boolean rainDrifts = true;
	public static boolean stormMass = true;
	public static boolean highDensityDrifts = false;
	public static float rainBillboardWidth = 2.0f;
	public static boolean rainFollowRenderDistance = false;
	/** 0 or less is no cap. */
	public static int rainMaxRadius = 0;
	public static int rainRadiusNear = 6;
	public static int rainRadiusFar = 10;
	public static int lodBlockSize = 4;

	public static boolean waterCircles = true;
	public static boolean waterCirclesFollowRenderDistance = false;
	public static int waterCircleMaxRadius = 0;
	public static int waterCircleRadius = 32;

	public static int lightningChance = 1000;
	public static int lightningRadius = 64;

	public static boolean debugOptionNames = false;

	private WeatherConfig() {}

	/**
	 * Loads the file once; later calls do nothing, so values changed in the menu are not
	 * overwritten. An absent file is written with the defaults, and a missing or unparsable entry
	 * keeps its default.
	 */
	public static void init() {
		if (loaded) return;
		// Set before reading, so a failed read is not retried and the defaults stay in use.
		loaded = true;

		if (!FILE.isFile()) {
			saveNow();
			return;
		}

		Properties props = new Properties();
		try (Reader in = Files.newBufferedReader(FILE.toPath(), StandardCharsets.UTF_8)) {
			props.load(in);
		} catch (IOException e) {
			// An unreadable file leaves every default in place and is not rewritten, so the file
			// on disk stays as it was.
			BTAWeather.LOGGER.warn("Could not read " + FILE + "; keeping the defaults", e);
			return;
		}

		for (Field field : settings()) {
			String value = props.getProperty(field.getName());
			if (value == null) continue;
			// NumberFormatException is an IllegalArgumentException, so an unparsable or empty
			// number lands in the catch too.
			try {
				set(field, value.trim());
			} catch (IllegalArgumentException | IllegalAccessException e) {
				// get(field) still returns the default here, because a failed set changes nothing.
				BTAWeather.LOGGER.warn("Bad value '" + value + "' for " + field.getName() + " in " + FILE + "; keeping " + get(field));
			}
		}
	}

	/**
	 * Writes every setting to the file at once.
	 */
	public static void saveNow() {
		StringBuilder out = new StringBuilder("# btaweather settings; a missing or unreadable entry keeps its default\n");
		for (Field field : settings()) {
			// Each value is written with its plain string form, so a float reads back as written,
			// e.g. cloudScale=2.0.
			out.append(field.getName()).append('=').append(get(field)).append('\n');
		}
		try {
			// Absolute first, so the parent is never null; the folder is made on a first start.
			File dir = FILE.getAbsoluteFile().getParentFile();
			Files.createDirectories(dir.toPath());
			// Replaces the whole file, so entries that match no field are dropped on every save.
			Files.writeString(FILE.toPath(), out, StandardCharsets.UTF_8);
		} catch (IOException e) {
			// A failed write is only logged; the values in memory stay as they are.
			BTAWeather.LOGGER.error("Could not write " + FILE, e);
		}
	}

	/**
	 * Every public static non-final field is a setting, so a new field of that kind gets its own
	 * entry and FILE and loaded never do. The order of getDeclaredFields is not specified, so the
	 * file may not follow the source order.
	 */
	private static List<Field> settings() {
		List<Field> fields = new ArrayList<>();
		for (Field field : WeatherConfig.class.getDeclaredFields()) {
			int mod = field.getModifiers();
			if (Modifier.isPublic(mod) && Modifier.isStatic(mod) && !Modifier.isFinal(mod)) {
				fields.add(field);
			}
		}
		return fields;
	}

	/**
	 * Booleans take only true or false, so a typo keeps the default instead of turning a feature
	 * off.
	 */
	private static void set(Field field, String value) throws IllegalAccessException {
		Class<?> type = field.getType();
		if (type == boolean.class) {
			if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
				throw new IllegalArgumentException(value);
			}
			field.setBoolean(null, Boolean.parseBoolean(value));
		} else if (type == int.class) {
			// Integer.parseInt rejects decimals such as 1.5, so an int entry written as a float
			// keeps its default.
			field.setInt(null, Integer.parseInt(value));
		} else {
			// Any other type is taken as float; a field of a type setFloat cannot take throws
			// IllegalArgumentException, which init catches.
			field.setFloat(null, Float.parseFloat(value));
		}
	}

	private static Object get(Field field) {
		try {
			return field.get(null);
		} catch (IllegalAccessException e) {
			// Only public fields reach here, so access does not fail; the unchecked wrap lets
			// callers skip the checked exception.
			throw new IllegalStateException(e);
		}
	}
}
