/*
 * Builds and registers the mod's settings page in the game's options screen, once per run. The
 * settings object is cast to IBTAWeatherOptions, and each option it returns is wrapped in a
 * matching component. Components are grouped into five titled categories: clouds, rain, distance,
 * ripples and advanced. ensureRegistered can be called repeatedly. The first call that finds the
 * settings ready does the work, and every later call returns at once.
 */
package talvoto.btaweather.client.options;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.options.components.BooleanOptionComponent;
import net.minecraft.client.gui.options.components.FloatOptionComponent;
import net.minecraft.client.gui.options.components.OptionsCategory;
import net.minecraft.client.gui.options.components.ToggleableOptionComponent;
import net.minecraft.client.gui.options.data.OptionsPage;
import net.minecraft.client.gui.options.data.OptionsPages;
import net.minecraft.core.item.Items;

public class BTAWeatherOptionsPage {

    /**
     * Becomes true only after OptionsPages.register completes. Any early return or thrown
     * exception leaves it false, so the next call tries again.
     */
    private static boolean registered = false;
    /**
     * Null until registration succeeds, then holds the registered page.
     */
    public static OptionsPage PAGE;

    /**
     * The page key and the five category keys are passed as titles; each category key extends the
     * page key with a category suffix.
     */
    private static final String PAGE_KEY = "gui.options.page.btaweather";
    private static final String CAT_CLOUDS = "gui.options.page.btaweather.category.clouds";
    private static final String CAT_RAIN = "gui.options.page.btaweather.category.rain";
    private static final String CAT_DISTANCE = "gui.options.page.btaweather.category.distance";
    private static final String CAT_RIPPLES = "gui.options.page.btaweather.category.ripples";
    private static final String CAT_ADVANCED = "gui.options.page.btaweather.category.advanced";

    public static void ensureRegistered() {
        if (registered) return;

        // Returns quietly if the client or its settings do not exist yet. This lets callers invoke
        // the method before startup finishes and rely on a later call.
        Minecraft mc = Minecraft.getMinecraft();
        if (mc == null || mc.gameSettings == null) return;
        // The option getters exist only on settings that implement IBTAWeatherOptions. Without
        // that interface no page is built.
        if (!(mc.gameSettings instanceof IBTAWeatherOptions)) return;
        IBTAWeatherOptions opts = (IBTAWeatherOptions) mc.gameSettings;

        // Each getter's return type picks the component: OptionBoolean uses
        // BooleanOptionComponent, OptionFloat uses FloatOptionComponent, OptionRange uses
        // ToggleableOptionComponent. The water bucket stack is the page icon.
        PAGE = new OptionsPage(PAGE_KEY, Items.BUCKET_WATER.getDefaultStack())
                .withComponent(new OptionsCategory(CAT_CLOUDS)
                        .withComponent(new BooleanOptionComponent(opts.btaweather$getCloudSkyTinting()))
                        .withComponent(new FloatOptionComponent(opts.btaweather$getCloudTintThreshold()))
                        .withComponent(new ToggleableOptionComponent(opts.btaweather$getCloudTintUpdateBudget()))
                        .withComponent(new BooleanOptionComponent(opts.btaweather$getCloudNightOpaque()))
                        .withComponent(new FloatOptionComponent(opts.btaweather$getCloudNightOpaqueThreshold()))
                        .withComponent(new BooleanOptionComponent(opts.btaweather$getCloudPhotoModeTransparency()))
                        .withComponent(new FloatOptionComponent(opts.btaweather$getCloudPhotoModeAlpha()))
                        .withComponent(new ToggleableOptionComponent(opts.btaweather$getCloudQuality())))
                .withComponent(new OptionsCategory(CAT_RAIN)
                        .withComponent(new BooleanOptionComponent(opts.btaweather$getRainCameraFacingSheets()))
                        .withComponent(new BooleanOptionComponent(opts.btaweather$getRainExtraDensity()))
                        .withComponent(new BooleanOptionComponent(opts.btaweather$getRainDrifts()))
                        .withComponent(new BooleanOptionComponent(opts.btaweather$getStormMass()))
                        .withComponent(new BooleanOptionComponent(opts.btaweather$getHighDensityDrifts()))
                        .withComponent(new FloatOptionComponent(opts.btaweather$getRainBillboardWidth())))
                .withComponent(new OptionsCategory(CAT_DISTANCE)
                        .withComponent(new BooleanOptionComponent(opts.btaweather$getRainFollowRenderDistance()))
                        .withComponent(new ToggleableOptionComponent(opts.btaweather$getRainMaxRadius()))
                        .withComponent(new ToggleableOptionComponent(opts.btaweather$getRainRadiusNear()))
                        .withComponent(new ToggleableOptionComponent(opts.btaweather$getRainRadiusFar()))
                        .withComponent(new ToggleableOptionComponent(opts.btaweather$getLodBlockSize())))
                .withComponent(new OptionsCategory(CAT_RIPPLES)
                        .withComponent(new BooleanOptionComponent(opts.btaweather$getWaterCircles()))
                        .withComponent(new BooleanOptionComponent(opts.btaweather$getWaterCirclesFollowRenderDistance()))
                        .withComponent(new ToggleableOptionComponent(opts.btaweather$getWaterCircleMaxRadius()))
                        .withComponent(new ToggleableOptionComponent(opts.btaweather$getWaterCircleRadius())))
                .withComponent(new OptionsCategory(CAT_ADVANCED)
                        .withComponent(new BooleanOptionComponent(opts.btaweather$getDebugOptionNames())));

        // The flag is set after register, so a failed register leaves the page eligible for
        // another attempt.
        OptionsPages.register(PAGE);
        registered = true;
    }

}
