/*
 * Takes over cloud rendering at the start of RenderGlobal.renderClouds. While the photo mode
 * screen is open, clouds are skipped entirely if the photo mode toggle hides them. Alpha blending
 * is enabled there when cloud opacity is below 0.99. With volumetric clouds on and a player in a
 * world, the game's cloud height setting is copied into the config, the custom renderer draws at
 * the player's position, and the vanilla method is cancelled; otherwise vanilla rendering
 * continues.
 */
package talvoto.btaweather.mixin.client;

import talvoto.btaweather.WeatherConfig;
import talvoto.btaweather.client.render.CloudRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.render.RenderGlobal;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = RenderGlobal.class, remap = false)
public class RenderGlobalMixin {

    @Inject(method = "renderClouds", at = @At("HEAD"), cancellable = true)
    private void btaweather_overrideClouds(float partialTicks, CallbackInfo ci) {
        try {
            Minecraft mc = Minecraft.getMinecraft();
            // Photo mode is recognised by the screen's class name containing that text, not by an
            // instanceof check.
            if (mc != null && mc.currentScreen != null
                    && mc.currentScreen.getClass().getName().contains("ScreenPhotoMode")) {
                if (CloudRenderer.photoModeHideClouds) {
                    ci.cancel();
                    return;
                }
                if (CloudRenderer.cloudOpacity < 0.99f) {
                    GL11.glEnable(GL11.GL_BLEND);
                    GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
                }
            }
        } catch (Throwable ignored) {}

        if (WeatherConfig.volumetricClouds) {
            try {
                Minecraft mc = Minecraft.getMinecraft();
                if (mc.thePlayer != null && mc.thePlayer.world != null) {
                    try {
                        float btaHeight = mc.gameSettings.cloudHeight.get();
                        // Only a positive height is copied, so a zero or negative setting keeps
                        // the previous config value. The float is truncated to an int.
                        if (btaHeight > 0) WeatherConfig.cloudHeight = (int) btaHeight;
                    } catch (Throwable ignored) {}

                    double camX = mc.thePlayer.x;
                    double camY = mc.thePlayer.y;
                    double camZ = mc.thePlayer.z;

                    CloudRenderer.renderClouds(partialTicks, camX, camY, camZ);
                    // The cancel comes after the custom draw. If renderClouds throws an Exception,
                    // it is swallowed here and the vanilla clouds still render.
                    ci.cancel();
                }
            } catch (Exception ignored) {}
        }
    }
}
