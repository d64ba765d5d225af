/*
 * Lists the option accessors that the settings object must expose. BTAWeatherOptionsPage checks
 * for this type with instanceof before reading any option. It then builds its page components in
 * the same grouping as the getters here.
 */
package talvoto.btaweather.client.options;

import net.minecraft.client.option.OptionBoolean;
import net.minecraft.client.option.OptionFloat;
import net.minecraft.client.option.OptionRange;

public interface IBTAWeatherOptions {
    OptionBoolean btaweather$getCloudSkyTinting();

    OptionFloat btaweather$getCloudTintThreshold();

    /**
     * OptionRange getters such as this one are shown with ToggleableOptionComponent on the page.
     */
    OptionRange btaweather$getCloudTintUpdateBudget();

    OptionBoolean btaweather$getCloudNightOpaque();

    OptionFloat btaweather$getCloudNightOpaqueThreshold();

    OptionBoolean btaweather$getCloudPhotoModeTransparency();

    OptionFloat btaweather$getCloudPhotoModeAlpha();

    OptionRange btaweather$getCloudQuality();

    OptionBoolean btaweather$getRainCameraFacingSheets();

    OptionBoolean btaweather$getRainExtraDensity();

    OptionBoolean btaweather$getRainDrifts();

    OptionBoolean btaweather$getStormMass();

    OptionBoolean btaweather$getHighDensityDrifts();

    /**
     * Rain billboard width is the only float option in the rain category; the others there are
     * booleans.
     */
    OptionFloat btaweather$getRainBillboardWidth();

    OptionBoolean btaweather$getRainFollowRenderDistance();

    OptionRange btaweather$getRainMaxRadius();

    OptionRange btaweather$getRainRadiusNear();

    OptionRange btaweather$getRainRadiusFar();

    OptionRange btaweather$getLodBlockSize();

    OptionBoolean btaweather$getWaterCircles();

    OptionBoolean btaweather$getWaterCirclesFollowRenderDistance();

    OptionRange btaweather$getWaterCircleMaxRadius();

    OptionRange btaweather$getWaterCircleRadius();

    /**
     * This option is the only entry in the advanced category.
     */
    OptionBoolean btaweather$getDebugOptionNames();
}
