/*
 * Adds a cloud visibility button to the photo mode screen and keeps the shared
 * CloudRenderer.photoModeHideClouds flag in step with it. On init the button is placed just under
 * the intensity slider, or under a fallback button when the slider is missing. A click on the
 * button's id flips the flag and relabels the button. Closing the screen resets the flag and the
 * cloud opacity. RenderGlobalMixin reads this flag to skip cloud rendering during photo mode.
 */
package talvoto.btaweather.mixin.client;

import talvoto.btaweather.BTAWeather;
import talvoto.btaweather.client.render.CloudRenderer;

import net.minecraft.client.gui.ButtonElement;
import net.minecraft.client.gui.ScreenPhotoMode;
import net.minecraft.client.gui.SliderElement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Injects a "Clouds" toggle into the Photo Mode overlay.
 */
@Mixin(value = ScreenPhotoMode.class, remap = false)
public abstract class ScreenPhotoModeMixin {

    /**
     * Id used to recognise this button's clicks in buttonClicked, so it must not match the id of
     * any other button on the screen.
     */
    @Unique private static final int BTW_CLOUD_ID = 9500;
    @Unique private ButtonElement btaweather$cloudBtn;

    @Shadow private SliderElement sliderIntensity;

    @Inject(method = "init", at = @At("TAIL"))
    private void btaweather_addCloudToggle(CallbackInfo ci) {
        try {
            ScreenPhotoMode self = (ScreenPhotoMode) (Object) this;

            // The slider is held as a ButtonElement because only its position and size are used.
            ButtonElement ref = this.sliderIntensity;

            if (ref == null) {
                BTAWeather.LOGGER.warn("[BTW-PhotoMode] sliderIntensity null, using fallback");
                // The fallback picks, among buttons at least 80 wide, the one lowest on screen
                // (largest yPosition). On ties the first candidate wins, since only a strictly
                // larger y replaces it.
                for (int i = 0; i < self.buttons.size(); i++) {
                    Object obj = self.buttons.get(i);
                    if (obj instanceof ButtonElement) {
                        ButtonElement b = (ButtonElement) obj;
                        if (b.width >= 80) {
                            if (ref == null || b.yPosition > ref.yPosition) {
                                ref = b;
                            }
                        }
                    }
                }
            }
            if (ref == null) {
                BTAWeather.LOGGER.error("[BTW-PhotoMode] No reference button found");
                return;
            }

            int btnX = ref.xPosition;
            int btnW = ref.width;
            int btnH = ref.height;
            // Uses the reference's x, width and height and sits one pixel below its bottom edge.
            // For example, a reference at y=100 with height 20 puts the new button at y=121.
            int btnY = ref.yPosition + ref.height + 1;

            // The label shows the flag as it is when the screen opens. Because removal resets the
            // flag, a newly opened screen normally starts at ON.
            String text = CloudRenderer.photoModeHideClouds ? "Clouds: OFF" : "Clouds: ON";
            this.btaweather$cloudBtn = new ButtonElement(BTW_CLOUD_ID, btnX, btnY, btnW, btnH, text);
            self.buttons.add(this.btaweather$cloudBtn);

            BTAWeather.LOGGER.info("[BTW-PhotoMode] Cloud toggle at x=" + btnX + " y=" + btnY
                + " w=" + btnW + " h=" + btnH + " (below '" + ref.displayString
                + "' at y=" + ref.yPosition + ")");
        } catch (Throwable t) {
            BTAWeather.LOGGER.error("[BTW-PhotoMode] Failed", t);
        }
    }

    /**
     * Runs before the screen's own handler and does not cancel it, so the original click handling
     * still runs for this id too.
     */
    @Inject(method = "buttonClicked", at = @At("HEAD"))
    private void btaweather_handleCloud(ButtonElement button, CallbackInfo ci) {
        try {
            if (button != null && button.id == BTW_CLOUD_ID) {
                CloudRenderer.photoModeHideClouds = !CloudRenderer.photoModeHideClouds;
                button.displayString = CloudRenderer.photoModeHideClouds ? "Clouds: OFF" : "Clouds: ON";
            }
        } catch (Throwable ignored) {}
    }

    @Inject(method = "removed", at = @At("TAIL"))
    private void btaweather_resetOnExit(CallbackInfo ci) {
        // Restores clouds and full opacity on exit, so photo mode settings do not carry over into
        // normal cloud rendering.
        CloudRenderer.photoModeHideClouds = false;
        CloudRenderer.cloudOpacity = 1.0f;
        this.btaweather$cloudBtn = null;
    }
}
