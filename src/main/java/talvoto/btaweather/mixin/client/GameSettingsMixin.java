/*
 * Adds the mod's weather and cloud options to the game's settings object and keeps them in step
 * with the static fields of WeatherConfig. The option objects are built lazily by ensureOptions,
 * taking their starting values from the config. After the settings constructor and after
 * loadOptions, config values are pushed into the options. When the player changes one of these
 * options, every option value is pulled back into the config, which is saved at once. Display
 * strings for these options are produced here instead of by the game, and each injected hook and
 * getter calls ensureOptions before touching an option field.
 */
package talvoto.btaweather.mixin.client;

import talvoto.btaweather.WeatherConfig;
import talvoto.btaweather.client.options.IBTAWeatherOptions;
import talvoto.btaweather.client.render.CloudRenderer;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.client.option.GameSettings;
import net.minecraft.client.option.Option;
import net.minecraft.client.option.OptionBoolean;
import net.minecraft.client.option.OptionFloat;
import net.minecraft.client.option.OptionRange;
import net.minecraft.core.lang.I18n;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = GameSettings.class, remap = false)
public abstract class GameSettingsMixin implements IBTAWeatherOptions {

	/**
	 * Null until ensureOptions runs; all option fields are assigned together, so a non-null value
	 * here is the test used for "all options exist".
	 */
	@Unique private OptionBoolean btaweather$cloudSkyTinting;
	@Unique private OptionFloat btaweather$cloudTintThreshold;
	@Unique private OptionRange btaweather$cloudTintUpdateBudget;
	@Unique private OptionBoolean btaweather$cloudNightOpaque;
	@Unique private OptionFloat btaweather$cloudNightOpaqueThreshold;

	@Unique private OptionBoolean btaweather$cloudPhotoModeTransparency;
	@Unique private OptionFloat btaweather$cloudPhotoModeAlpha;
	@Unique private OptionRange btaweather$cloudQuality;

	@Unique private OptionBoolean btaweather$rainCameraFacingSheets;
	@Unique private OptionBoolean btaweather$rainExtraDensity;
	@Unique private OptionBoolean btaweather$rainDrifts;
	@Unique private OptionBoolean btaweather$stormMass;
	@Unique private OptionBoolean btaweather$highDensityDrifts;
	@Unique private OptionFloat btaweather$rainBillboardWidth;
	@Unique private OptionBoolean btaweather$rainFollowRenderDistance;
	@Unique private OptionRange btaweather$rainMaxRadius;
	@Unique private OptionRange btaweather$rainRadiusNear;
	@Unique private OptionRange btaweather$rainRadiusFar;
	@Unique private OptionRange btaweather$lodBlockSize;
	@Unique private OptionBoolean btaweather$waterCircles;
	@Unique private OptionBoolean btaweather$waterCirclesFollowRenderDistance;
	@Unique private OptionRange btaweather$waterCircleMaxRadius;
	@Unique private OptionRange btaweather$waterCircleRadius;
	@Unique private OptionBoolean btaweather$debugOptionNames;

	/**
	 * Runs after the settings constructor has finished; WeatherConfig is initialized first because
	 * the option objects read their starting values from its fields.
	 */
	@Inject(method = "<init>", at = @At("TAIL"))
	private void btaweather_init(Minecraft mc, File file, CallbackInfo ci) {
		WeatherConfig.init();
		btaweather$ensureOptions();
		btaweather$pushConfigIntoOptions();
	}

	/**
	 * After the game reads its own options, whatever values these option objects hold are replaced
	 * by the WeatherConfig values.
	 */
	@Inject(method = "loadOptions", at = @At("TAIL"))
	private void btaweather_afterLoad(CallbackInfo ci) {
		btaweather$ensureOptions();
		btaweather$pushConfigIntoOptions();
	}

	@Inject(method = "optionChanged", at = @At("TAIL"))
	private void btaweather_optionChanged(Option<?> option, CallbackInfo ci) {
		btaweather$ensureOptions();
		// Options that belong to the game are left alone; for a mod option the whole set is copied
		// into WeatherConfig and saved, not only the one that changed.
		if (!btaweather$isOurOption(option)) {
			return;
		}
		btaweather$pullOptionsIntoConfig();
		WeatherConfig.saveNow();

		// Only the eight cloud options lead to CloudRenderer.updateAll; the rain, ripple and debug
		// options are only written to the config and saved.
		if (option == btaweather$cloudSkyTinting
			|| option == btaweather$cloudTintThreshold
			|| option == btaweather$cloudTintUpdateBudget
			|| option == btaweather$cloudNightOpaque
			|| option == btaweather$cloudNightOpaqueThreshold
			|| option == btaweather$cloudPhotoModeTransparency
			|| option == btaweather$cloudPhotoModeAlpha
			|| option == btaweather$cloudQuality) {
			CloudRenderer.updateAll();
		}
	}

	/**
	 * Runs before the game builds the label; setting a return value cancels the original method,
	 * so the game's own formatting is used only for options not created here.
	 */
	@Inject(method = "getDisplayString", at = @At("HEAD"), cancellable = true)
	private void btaweather_displayString(Option<?> option, CallbackInfoReturnable<String> cir) {
		btaweather$ensureOptions();
		if (!btaweather$isOurOption(option)) {
			return;
		}
		// With debug names on, every mod option except the debug toggle itself is labelled as
		// "[DEBUG] " plus option.name plus " = " plus the formatted value; the toggle keeps its
		// plain on/off text.
		if (WeatherConfig.debugOptionNames && option != btaweather$debugOptionNames) {
			cir.setReturnValue("[DEBUG] " + option.name + " = " + btaweather$getValueDisplay(option));
		} else {
			cir.setReturnValue(btaweather$getValueDisplay(option));
		}
	}

	/**
	 * Creates all option objects once, seeding each from the matching WeatherConfig field; later
	 * calls return at once because the first field is already set.
	 */
	@Unique
	private void btaweather$ensureOptions() {
		if (btaweather$cloudSkyTinting != null) {
			return;
		}

		WeatherConfig.init();

		// The double cast lets the mixin class, which the compiler does not treat as a
		// GameSettings, pass itself to the option constructors.
		GameSettings self = (GameSettings) (Object) this;

		btaweather$cloudSkyTinting = new OptionBoolean(self, "btw_cloud_tint", WeatherConfig.cloudSkyTinting);
		btaweather$cloudTintThreshold = new OptionFloat(self, "btw_tint_step", WeatherConfig.cloudTintThreshold);
		btaweather$cloudTintUpdateBudget = new OptionRange(self, "btw_tint_rate", WeatherConfig.cloudTintUpdateBudget, 1, 361);
		btaweather$cloudNightOpaque = new OptionBoolean(self, "btw_night_opaque", WeatherConfig.cloudNightOpaque);
		btaweather$cloudNightOpaqueThreshold = new OptionFloat(self, "btw_night_cutoff", WeatherConfig.cloudNightOpaqueThreshold);
		btaweather$cloudPhotoModeTransparency = new OptionBoolean(self, "btw_photo_transparency", WeatherConfig.cloudPhotoModeTransparency);
		btaweather$cloudPhotoModeAlpha = new OptionFloat(self, "btw_photo_alpha", WeatherConfig.cloudPhotoModeAlpha);
		btaweather$cloudQuality = new OptionRange(self, "btw_cloud_quality", WeatherConfig.cloudQuality, 0, 3);

		btaweather$rainCameraFacingSheets = new OptionBoolean(self, "btw_better_rain", WeatherConfig.rainCameraFacingSheets);
		btaweather$rainExtraDensity = new OptionBoolean(self, "btw_dense_rain", WeatherConfig.rainExtraDensity);
		btaweather$rainDrifts = new OptionBoolean(self, "btw_rain_drifts", WeatherConfig.rainDrifts);
		btaweather$stormMass = new OptionBoolean(self, "btw_storm_mass", WeatherConfig.stormMass);
		btaweather$highDensityDrifts = new OptionBoolean(self, "btw_high_density_drifts", WeatherConfig.highDensityDrifts);
		// The option holds a quarter of the config width, and pullOptionsIntoConfig multiplies by
		// 4 again; for example, a config width of 2.0 is held as 0.5.
		btaweather$rainBillboardWidth = new OptionFloat(self, "btw_rain_width", WeatherConfig.rainBillboardWidth / 4f);
		btaweather$rainFollowRenderDistance = new OptionBoolean(self, "btw_auto_rain_dist", WeatherConfig.rainFollowRenderDistance);
		btaweather$rainMaxRadius = new OptionRange(self, "btw_max_rain_dist", WeatherConfig.rainMaxRadius, 0, 256);
		btaweather$rainRadiusNear = new OptionRange(self, "btw_near_rain", WeatherConfig.rainRadiusNear, 3, 30);
		btaweather$rainRadiusFar = new OptionRange(self, "btw_far_rain", WeatherConfig.rainRadiusFar, 5, 128);
		btaweather$lodBlockSize = new OptionRange(self, "btw_rain_detail", WeatherConfig.lodBlockSize, 2, 16);
		btaweather$waterCircles = new OptionBoolean(self, "btw_water_circles", WeatherConfig.waterCircles);
		btaweather$waterCirclesFollowRenderDistance = new OptionBoolean(self, "btw_auto_ripples", WeatherConfig.waterCirclesFollowRenderDistance);
		btaweather$waterCircleMaxRadius = new OptionRange(self, "btw_max_ripple_dist", WeatherConfig.waterCircleMaxRadius, 0, 512);
		btaweather$waterCircleRadius = new OptionRange(self, "btw_ripple_radius", WeatherConfig.waterCircleRadius, 3, 256);
		btaweather$debugOptionNames = new OptionBoolean(self, "btw_debug_names", WeatherConfig.debugOptionNames);
	}

	/**
	 * Copies every WeatherConfig field into the matching option value; does nothing if the options
	 * were never created.
	 */
	@Unique
	private void btaweather$pushConfigIntoOptions() {
		if (btaweather$cloudSkyTinting == null) {
			return;
		}

		btaweather$cloudSkyTinting.value = WeatherConfig.cloudSkyTinting;
		btaweather$cloudTintThreshold.value = WeatherConfig.cloudTintThreshold;
		btaweather$cloudTintUpdateBudget.value = WeatherConfig.cloudTintUpdateBudget;
		btaweather$cloudNightOpaque.value = WeatherConfig.cloudNightOpaque;
		btaweather$cloudNightOpaqueThreshold.value = WeatherConfig.cloudNightOpaqueThreshold;
		btaweather$cloudPhotoModeTransparency.value = WeatherConfig.cloudPhotoModeTransparency;
		btaweather$cloudPhotoModeAlpha.value = WeatherConfig.cloudPhotoModeAlpha;
		btaweather$cloudQuality.value = WeatherConfig.cloudQuality;

		btaweather$rainCameraFacingSheets.value = WeatherConfig.rainCameraFacingSheets;
		btaweather$rainExtraDensity.value = WeatherConfig.rainExtraDensity;
		btaweather$rainDrifts.value = WeatherConfig.rainDrifts;
		btaweather$stormMass.value = WeatherConfig.stormMass;
		btaweather$highDensityDrifts.value = WeatherConfig.highDensityDrifts;
		// Applies the same quarter scaling as in ensureOptions, so the option and the config stay
		// in the same ratio.
		btaweather$rainBillboardWidth.value = WeatherConfig.rainBillboardWidth / 4f;
		btaweather$rainFollowRenderDistance.value = WeatherConfig.rainFollowRenderDistance;
		btaweather$rainMaxRadius.value = WeatherConfig.rainMaxRadius;
		btaweather$rainRadiusNear.value = WeatherConfig.rainRadiusNear;
		btaweather$rainRadiusFar.value = WeatherConfig.rainRadiusFar;
		btaweather$lodBlockSize.value = WeatherConfig.lodBlockSize;
		btaweather$waterCircles.value = WeatherConfig.waterCircles;
		btaweather$waterCirclesFollowRenderDistance.value = WeatherConfig.waterCirclesFollowRenderDistance;
		btaweather$waterCircleMaxRadius.value = WeatherConfig.waterCircleMaxRadius;
		btaweather$waterCircleRadius.value = WeatherConfig.waterCircleRadius;
		btaweather$debugOptionNames.value = WeatherConfig.debugOptionNames;
	}

	/**
	 * The reverse of pushConfigIntoOptions; it has no null check, so it must only run after
	 * ensureOptions, as optionChanged does.
	 */
	@Unique
	private void btaweather$pullOptionsIntoConfig() {
		WeatherConfig.cloudSkyTinting = btaweather$cloudSkyTinting.value;
		WeatherConfig.cloudTintThreshold = btaweather$cloudTintThreshold.value;
		WeatherConfig.cloudTintUpdateBudget = btaweather$cloudTintUpdateBudget.value;
		WeatherConfig.cloudNightOpaque = btaweather$cloudNightOpaque.value;
		WeatherConfig.cloudNightOpaqueThreshold = btaweather$cloudNightOpaqueThreshold.value;
		WeatherConfig.cloudPhotoModeTransparency = btaweather$cloudPhotoModeTransparency.value;
		WeatherConfig.cloudPhotoModeAlpha = btaweather$cloudPhotoModeAlpha.value;
		WeatherConfig.cloudQuality = btaweather$cloudQuality.value;

		WeatherConfig.rainCameraFacingSheets = btaweather$rainCameraFacingSheets.value;
		WeatherConfig.rainExtraDensity = btaweather$rainExtraDensity.value;
		WeatherConfig.rainDrifts = btaweather$rainDrifts.value;
		WeatherConfig.stormMass = btaweather$stormMass.value;
		WeatherConfig.highDensityDrifts = btaweather$highDensityDrifts.value;
		// Undoes the quarter scaling; for example, an option value of 0.5 becomes a width of 2.0.
		WeatherConfig.rainBillboardWidth = btaweather$rainBillboardWidth.value * 4f;
		WeatherConfig.rainFollowRenderDistance = btaweather$rainFollowRenderDistance.value;
		WeatherConfig.rainMaxRadius = btaweather$rainMaxRadius.value;
		WeatherConfig.rainRadiusNear = btaweather$rainRadiusNear.value;
		WeatherConfig.rainRadiusFar = btaweather$rainRadiusFar.value;
		WeatherConfig.lodBlockSize = btaweather$lodBlockSize.value;
		WeatherConfig.waterCircles = btaweather$waterCircles.value;
		WeatherConfig.waterCirclesFollowRenderDistance = btaweather$waterCirclesFollowRenderDistance.value;
		WeatherConfig.waterCircleMaxRadius = btaweather$waterCircleMaxRadius.value;
		WeatherConfig.waterCircleRadius = btaweather$waterCircleRadius.value;
		WeatherConfig.debugOptionNames = btaweather$debugOptionNames.value;
	}

	/**
	 * Compares by reference, so only these exact instances count as mod options, not other options
	 * that share a name.
	 */
	@Unique
	private boolean btaweather$isOurOption(Option<?> option) {
		return option == btaweather$cloudSkyTinting
			|| option == btaweather$cloudTintThreshold
			|| option == btaweather$cloudTintUpdateBudget
			|| option == btaweather$cloudNightOpaque
			|| option == btaweather$cloudNightOpaqueThreshold
			|| option == btaweather$cloudPhotoModeTransparency
			|| option == btaweather$cloudPhotoModeAlpha
			|| option == btaweather$cloudQuality
			|| option == btaweather$rainCameraFacingSheets
			|| option == btaweather$rainExtraDensity
			|| option == btaweather$rainDrifts
			|| option == btaweather$stormMass
			|| option == btaweather$highDensityDrifts
			|| option == btaweather$rainBillboardWidth
			|| option == btaweather$rainFollowRenderDistance
			|| option == btaweather$rainMaxRadius
			|| option == btaweather$rainRadiusNear
			|| option == btaweather$rainRadiusFar
			|| option == btaweather$lodBlockSize
			|| option == btaweather$waterCircles
			|| option == btaweather$waterCirclesFollowRenderDistance
			|| option == btaweather$waterCircleMaxRadius
			|| option == btaweather$waterCircleRadius
			|| option == btaweather$debugOptionNames;
	}

	/**
	 * Formats an option's current value for the settings screen, choosing the format by option
	 * type and, for a few options, by which instance it is.
	 */
	@Unique
	private String btaweather$getValueDisplay(Option<?> option) {
		I18n i18n = I18n.getInstance();

		// Boolean options show the game's translated on/off text.
		if (option instanceof OptionBoolean) {
			boolean on = (Boolean) option.value;
			return i18n.translateKey(on ? "options.on" : "options.off");
		}
		if (option instanceof OptionFloat) {
			float f = (Float) option.value;
			if (option == btaweather$rainBillboardWidth) {
				// The width is restored from the stored quarter value and then rounded to one
				// decimal by hand. For example, 0.3 gives 1.2, and 1.2 times 10 plus 0.5 truncates
				// to 12, which is shown as "1.2".
				float width = f * 4f;

				int scaled = (int) (width * 10f + 0.5f);
				int whole = scaled / 10;
				// Java's remainder keeps the sign of the dividend, so Math.abs keeps the printed
				// digit non-negative when scaled is below zero.
				int frac = Math.abs(scaled % 10);
				return whole + "." + frac;
			}

			// Every other float is shown as a rounded percentage; for example, 0.456 gives 45.6
			// plus 0.5, which truncates to 46 and is shown as "46%".
			int percent = (int) (f * 100f + 0.5f);
			return percent + "%";
		}
		if (option instanceof OptionRange) {
			int v = (Integer) option.value;
			// For the two maximum-radius options, 0 or less reads as "No Limit"; for example, 64
			// is shown as "64 blocks".
			if (option == btaweather$rainMaxRadius || option == btaweather$waterCircleMaxRadius) {
				return v <= 0 ? "No Limit" : v + " blocks";
			}
			// Quality levels 0, 1 and 2 get names, a negative value also reads "Low", and 3 or
			// more falls through to the last label.
			if (option == btaweather$cloudQuality) {
				if (v <= 0) return "Low";
				if (v == 1) return "Medium";
				if (v == 2) return "High";
				return "PC KILLER (Not Implemented Yet)";
			}
			return String.valueOf(v);
		}
		// Any other option type is shown through toString; a null option or a null value gives an
		// empty string.
		return option != null && option.value != null ? option.value.toString() : "";
	}

	/**
	 * Each getter calls ensureOptions first, so a caller never receives a null option even if it
	 * asks before the settings hooks have run.
	 */
	@Override public OptionBoolean btaweather$getCloudSkyTinting() { btaweather$ensureOptions(); return btaweather$cloudSkyTinting; }
	@Override public OptionFloat btaweather$getCloudTintThreshold() { btaweather$ensureOptions(); return btaweather$cloudTintThreshold; }
	@Override public OptionRange btaweather$getCloudTintUpdateBudget() { btaweather$ensureOptions(); return btaweather$cloudTintUpdateBudget; }
	@Override public OptionBoolean btaweather$getCloudNightOpaque() { btaweather$ensureOptions(); return btaweather$cloudNightOpaque; }
	@Override public OptionFloat btaweather$getCloudNightOpaqueThreshold() { btaweather$ensureOptions(); return btaweather$cloudNightOpaqueThreshold; }
	@Override public OptionBoolean btaweather$getCloudPhotoModeTransparency() { btaweather$ensureOptions(); return btaweather$cloudPhotoModeTransparency; }
	@Override public OptionFloat btaweather$getCloudPhotoModeAlpha() { btaweather$ensureOptions(); return btaweather$cloudPhotoModeAlpha; }
	@Override public OptionRange btaweather$getCloudQuality() { btaweather$ensureOptions(); return btaweather$cloudQuality; }

	@Override public OptionBoolean btaweather$getRainCameraFacingSheets() { btaweather$ensureOptions(); return btaweather$rainCameraFacingSheets; }
	@Override public OptionBoolean btaweather$getRainExtraDensity() { btaweather$ensureOptions(); return btaweather$rainExtraDensity; }
	@Override public OptionBoolean btaweather$getRainDrifts() { btaweather$ensureOptions(); return btaweather$rainDrifts; }
	@Override public OptionBoolean btaweather$getStormMass() { btaweather$ensureOptions(); return btaweather$stormMass; }
	@Override public OptionBoolean btaweather$getHighDensityDrifts() { btaweather$ensureOptions(); return btaweather$highDensityDrifts; }
	@Override public OptionFloat btaweather$getRainBillboardWidth() { btaweather$ensureOptions(); return btaweather$rainBillboardWidth; }
	@Override public OptionBoolean btaweather$getRainFollowRenderDistance() { btaweather$ensureOptions(); return btaweather$rainFollowRenderDistance; }
	@Override public OptionRange btaweather$getRainMaxRadius() { btaweather$ensureOptions(); return btaweather$rainMaxRadius; }
	@Override public OptionRange btaweather$getRainRadiusNear() { btaweather$ensureOptions(); return btaweather$rainRadiusNear; }
	@Override public OptionRange btaweather$getRainRadiusFar() { btaweather$ensureOptions(); return btaweather$rainRadiusFar; }
	@Override public OptionRange btaweather$getLodBlockSize() { btaweather$ensureOptions(); return btaweather$lodBlockSize; }
	@Override public OptionBoolean btaweather$getWaterCircles() { btaweather$ensureOptions(); return btaweather$waterCircles; }
	@Override public OptionBoolean btaweather$getWaterCirclesFollowRenderDistance() { btaweather$ensureOptions(); return btaweather$waterCirclesFollowRenderDistance; }
	@Override public OptionRange btaweather$getWaterCircleMaxRadius() { btaweather$ensureOptions(); return btaweather$waterCircleMaxRadius; }
	@Override public OptionRange btaweather$getWaterCircleRadius() { btaweather$ensureOptions(); return btaweather$waterCircleRadius; }
	@Override public OptionBoolean btaweather$getDebugOptionNames() { btaweather$ensureOptions(); return btaweather$debugOptionNames; }
}
