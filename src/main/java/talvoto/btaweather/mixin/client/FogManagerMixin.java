/*
 * Adjusts the client's fog after the vanilla FogManager computes it, using the local weather
 * values that WeatherAtmosphere exposes and CloudData's cloud sampling. Three injections run at
 * the end of updateFogColor, updateBrightness and setupFog. They rewrite the shadowed colour
 * fields, ease fogBrightness toward a dimmer target, and override the OpenGL fog start and end.
 * setupFog first hands its distance to CloudRenderer and does nothing more while clouds are being
 * drawn. Each body catches every Throwable, so a failure keeps whatever vanilla or earlier steps
 * produced.
 */
package talvoto.btaweather.mixin.client;

import talvoto.btaweather.WeatherConfig;
import talvoto.btaweather.client.render.CloudRenderer;
import talvoto.btaweather.client.render.WeatherAtmosphere;
import talvoto.btaweather.util.CloudData;
import talvoto.btaweather.util.MathUtil;

import net.minecraft.client.Minecraft;
import net.minecraft.client.render.FogManager;
import net.minecraft.core.world.World;
import net.minecraft.core.world.weather.Weather;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = FogManager.class, remap = false)
public class FogManagerMixin {

    /**
     * These are FogManager's own fields, so writing them after the vanilla method replaces its
     * result.
     */
    @Shadow public float fogRed;
    @Shadow public float fogGreen;
    @Shadow public float fogBlue;
    @Shadow public float fogBrightness;
    @Shadow public float fogBrightnessOld;

    /**
     * Runs at the tail, so the vanilla colour is already set. Each later stage reads the colour
     * left by the one before it, so reordering the stages changes the final tint.
     */
    @Inject(method = "updateFogColor", at = @At("TAIL"))
    private void btaweather_localFogColor(float partialTick, CallbackInfo ci) {
        try {
            Minecraft mc = Minecraft.getMinecraft();
            if (mc == null || mc.thePlayer == null || mc.thePlayer.world == null) return;

            World world = mc.thePlayer.world;
            float intensity = WeatherAtmosphere.getVisualIntensity();
            float stormStrength = WeatherAtmosphere.getLocalStormStrength();
            float fogStrength = WeatherAtmosphere.getLocalFogStrength();
            float nearbyRain = WeatherAtmosphere.getNearbyRainInfluence();
            float nearbyStorm = WeatherAtmosphere.getNearbyStormInfluence();

            Weather localWeather = WeatherAtmosphere.getSelectedWeather();
            // Only precipitating weather applies its own tint, and only with the localWeather
            // option on. The stages below are not gated by that option.
            if (WeatherConfig.localWeather && localWeather != null && intensity > 0.0f && localWeather.isPrecipitation) {
                float[] fogColor = localWeather.modifyFogColor(this.fogRed, this.fogGreen, this.fogBlue, intensity);
                this.fogRed = fogColor[0];
                this.fogGreen = fogColor[1];
                this.fogBlue = fogColor[2];
            }

            float seasonFogScale = WeatherAtmosphere.getSeasonFogScale(world);

            if (nearbyRain > 0.001f) {
                // The grey target uses 0.30/0.59/0.11 luminance weights with per-channel
                // multipliers rising toward blue, giving a cool grey. Example: nearbyRain 1 with
                // seasonFogScale 1 gives a blend weight of 0.22.
                float rainMix = clamp(nearbyRain * 0.22f * seasonFogScale, 0.0f, 1.0f);
                float luminance = (this.fogRed * 0.30f + this.fogGreen * 0.59f + this.fogBlue * 0.11f) * 0.86f;
                this.fogRed = MathUtil.lerp(rainMix, this.fogRed, luminance * 0.92f);
                this.fogGreen = MathUtil.lerp(rainMix, this.fogGreen, luminance * 0.95f);
                this.fogBlue = MathUtil.lerp(rainMix, this.fogBlue, luminance * 1.00f);
            }

            if (stormStrength > 0.001f || nearbyStorm > 0.001f) {
                // Nearby storms count at 88% and the stronger source wins instead of summing.
                // Example: storm 0.3 and nearby 0.5 give max(0.3, 0.44) = 0.44. With intensity 1
                // and scale 1, mix = 0.72 × 0.44 ≈ 0.317.
                float effectiveStorm = Math.max(stormStrength, nearbyStorm * 0.88f);
                float mix = clamp((0.20f + intensity * 0.52f) * effectiveStorm * seasonFogScale, 0.0f, 1.0f);
                float luminance = (this.fogRed * 0.30f + this.fogGreen * 0.59f + this.fogBlue * 0.11f) * 0.78f;
                this.fogRed = MathUtil.lerp(mix, this.fogRed, luminance * 0.80f);
                this.fogGreen = MathUtil.lerp(mix, this.fogGreen, luminance * 0.84f);
                this.fogBlue = MathUtil.lerp(mix, this.fogBlue, luminance * 0.92f);
            }

            if (fogStrength > 0.001f) {
                // Example: fogStrength 1 and scale 1 give a 0.78 blend weight, the heaviest of the
                // three greying stages.
                float fogMix = clamp(fogStrength * 0.78f * seasonFogScale, 0.0f, 1.0f);
                float luminance = (this.fogRed * 0.30f + this.fogGreen * 0.59f + this.fogBlue * 0.11f) * 0.90f;
                this.fogRed = MathUtil.lerp(fogMix, this.fogRed, luminance * 0.90f);
                this.fogGreen = MathUtil.lerp(fogMix, this.fogGreen, luminance * 0.94f);
                this.fogBlue = MathUtil.lerp(fogMix, this.fogBlue, luminance * 1.02f);
            }

            if (WeatherConfig.betterFog) {
                float scrollX = CloudData.currentCloudScrollX;
                float scrollZ = CloudData.currentCloudScrollZ;
                // When both scroll components are zero, the in-cloud lookup is skipped entirely.
                if (scrollX != 0f || scrollZ != 0f) {
                    float inCloud = CloudData.inCloudSeasonalVector(world, mc.thePlayer.x, mc.thePlayer.y, mc.thePlayer.z, scrollX, scrollZ);
                    if (inCloud > 0.01f) {
                        // Inside a cloud the colour is pulled toward a fixed pale blue-grey,
                        // weighted by how deep in the cloud the player is.
                        this.fogRed = MathUtil.lerp(inCloud, this.fogRed, 0.75f);
                        this.fogGreen = MathUtil.lerp(inCloud, this.fogGreen, 0.80f);
                        this.fogBlue = MathUtil.lerp(inCloud, this.fogBlue, 0.88f);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    @Inject(method = "updateBrightness", at = @At("TAIL"))
    private void btaweather_localFogBrightness(CallbackInfo ci) {
        // Brightness is changed only when both localWeather and stormFog are enabled.
        if (!WeatherConfig.localWeather || !WeatherConfig.stormFog) return;
        try {
            Minecraft mc = Minecraft.getMinecraft();
            if (mc == null || mc.thePlayer == null || mc.thePlayer.world == null || mc.activeCamera == null) return;

            World world = mc.thePlayer.world;
            Weather localWeather = WeatherAtmosphere.getSelectedWeather();
            float intensity = WeatherAtmosphere.getVisualIntensity();
            float stormStrength = WeatherAtmosphere.getLocalStormStrength();
            float fogStrength = WeatherAtmosphere.getLocalFogStrength();
            float nearbyRain = WeatherAtmosphere.getNearbyRainInfluence();
            float nearbyStorm = WeatherAtmosphere.getNearbyStormInfluence();

            // Leaves the vanilla brightness alone when every weather input is negligible.
            if ((localWeather == null || intensity <= 0.01f) && fogStrength <= 0.01f && nearbyRain <= 0.01f && nearbyStorm <= 0.01f) return;

            // Samples light at the camera's block, using partial tick 1.0 and the floor helper so
            // that negative coordinates round down.
            int fogX = floor(mc.activeCamera.getX(1.0f));
            int fogY = floor(mc.activeCamera.getY(1.0f));
            int fogZ = floor(mc.activeCamera.getZ(1.0f));
            float fogDistanceFactor = 1.0f;

            if (localWeather != null && localWeather.isPrecipitation) {
                // Example: fogDistance 0.5 at intensity 0.6 gives 1 − 0.5 × 0.6 = 0.7, which the
                // next lines scale down further for season, fog, nearby storm and nearby rain.
                fogDistanceFactor = 1.0f - (1.0f - localWeather.fogDistance) * intensity;
            }
            fogDistanceFactor *= WeatherAtmosphere.getSeasonFogScale(world);
            fogDistanceFactor *= (1.0f - fogStrength * 0.18f);
            fogDistanceFactor *= (1.0f - nearbyStorm * 0.08f);
            fogDistanceFactor *= (1.0f - nearbyRain * 0.04f);

            float worldBrightness = world.getLightBrightness(fogX, fogY, fogZ);
            if (mc.fullbright) worldBrightness = 1.0f;

            // Computes wb × (1 − k) + k with k = (highest − value) × factor ÷ highest, lifting
            // brightness toward 1 as the render distance drops below its maximum. Example: highest
            // 16, value 8, factor 0.7 give k = 0.35. With wb 0.5 the result is 0.675.
            float baseBrightness = worldBrightness * (1.0f - (mc.gameSettings.renderDistance.highest - mc.gameSettings.renderDistance.value) * fogDistanceFactor / mc.gameSettings.renderDistance.highest) + (mc.gameSettings.renderDistance.highest - mc.gameSettings.renderDistance.value) * fogDistanceFactor / mc.gameSettings.renderDistance.highest;

            // The dimming terms add up. With every input at 1, localDim is 0.5, which halves the
            // target brightness.
            float localDim = intensity * 0.08f;
            localDim += stormStrength * 0.20f;
            localDim += fogStrength * 0.10f;
            localDim += nearbyRain * 0.04f;
            localDim += nearbyStorm * 0.08f;

            baseBrightness *= (1.0f - localDim);

            // Moves 10% of the gap per call, so brightness eases toward the target instead of
            // jumping. fogBrightnessOld is left untouched.
            this.fogBrightness += (baseBrightness - this.fogBrightness) * 0.1f;
        } catch (Throwable ignored) {
        }
    }

    @Inject(method = "setupFog", at = @At("RETURN"))
    private void btaweather_localSetupFog(int mode, float distance, float partialTick, CallbackInfo ci) {
        // Recorded before the option checks, so CloudRenderer always receives the vanilla distance
        // even with the feature off.
        CloudRenderer.fogDistance = distance;
        if (!WeatherConfig.localWeather || !WeatherConfig.stormFog) return;
        // While clouds are being rendered, the vanilla fog settings stay in place.
        if (CloudRenderer.isRenderingClouds) return;
        try {
            Minecraft mc = Minecraft.getMinecraft();
            if (mc == null || mc.thePlayer == null || mc.thePlayer.world == null) return;

            World world = mc.thePlayer.world;
            Weather localWeather = WeatherAtmosphere.getSelectedWeather();
            float intensity = WeatherAtmosphere.getVisualIntensity();
            float stormStrength = WeatherAtmosphere.getLocalStormStrength();
            float fogStrength = WeatherAtmosphere.getLocalFogStrength();
            float nearbyRain = WeatherAtmosphere.getNearbyRainInfluence();
            float nearbyStorm = WeatherAtmosphere.getNearbyStormInfluence();

            if ((localWeather == null || intensity <= 0.01f) && fogStrength <= 0.01f && nearbyRain <= 0.01f && nearbyStorm <= 0.01f) return;

            float seasonFogScale = WeatherAtmosphere.getSeasonFogScale(world);
            float newFarPlaneDistance = distance;
            if (localWeather != null && localWeather.isPrecipitation) {
                // Caps the far plane at highest render distance × 16 blocks × factor. Example:
                // highest 16 and factor 0.7 give 179.2.
                float factor = 1.0f - (1.0f - localWeather.fogDistance) * intensity * seasonFogScale;
                float weatherMax = mc.gameSettings.renderDistance.highest * 16.0f * factor;
                if (newFarPlaneDistance > weatherMax) newFarPlaneDistance = weatherMax;
            }

            if (stormStrength > 0.0f) newFarPlaneDistance *= (1.0f - stormStrength * 0.18f * seasonFogScale);
            if (fogStrength > 0.0f) {
                float f = 1.0f - fogStrength * 0.40f * seasonFogScale;
                // Dense fog can shrink the distance to at most 18% of its value.
                if (f < 0.18f) f = 0.18f;
                newFarPlaneDistance *= f;
            }
            if (nearbyRain > 0.0f) newFarPlaneDistance *= (1.0f - nearbyRain * 0.08f * seasonFogScale);
            if (nearbyStorm > 0.0f) newFarPlaneDistance *= (1.0f - nearbyStorm * 0.18f * seasonFogScale);

            // Keeps at least 12 blocks visible however the multipliers combine.
            if (newFarPlaneDistance < 12.0f) newFarPlaneDistance = 12.0f;
            // Forces linear mode so that the start and end values below take effect.
            GL11.glFogi(GL11.GL_FOG_MODE, GL11.GL_LINEAR);
            // Mode −1 starts fog at the camera and ends it at 80% of the distance. Other modes
            // start at 10% for non-precipitating weather and at 20% otherwise, including when
            // there is no selected weather.
            if (mode == -1) {
                GL11.glFogf(GL11.GL_FOG_START, 0.0f);
                GL11.glFogf(GL11.GL_FOG_END, newFarPlaneDistance * 0.8f);
            } else {
                float startFactor = localWeather != null && !localWeather.isPrecipitation ? 0.1f : 0.2f;
                GL11.glFogf(GL11.GL_FOG_START, newFarPlaneDistance * startFactor);
                GL11.glFogf(GL11.GL_FOG_END, newFarPlaneDistance);
            }

            if (WeatherConfig.betterFog) {
                float scrollX = CloudData.currentCloudScrollX;
                float scrollZ = CloudData.currentCloudScrollZ;
                if (scrollX != 0f || scrollZ != 0f) {
                    float inCloud = CloudData.inCloudSeasonalVector(world, mc.thePlayer.x, mc.thePlayer.y, mc.thePlayer.z, scrollX, scrollZ);
                    if (inCloud > 0.01f) {
                        // Replaces the start and end set above. Example: a distance of 100 fully
                        // inside a cloud gives 100 × 0.08 = 8, and the value never goes below 5.
                        float cloudFog = newFarPlaneDistance * (1.0f - inCloud * 0.92f);
                        cloudFog = Math.max(cloudFog, 5.0f);
                        if (mode == -1) {
                            GL11.glFogf(GL11.GL_FOG_START, 0.0f);
                            GL11.glFogf(GL11.GL_FOG_END, cloudFog * 0.8f);
                        } else {
                            GL11.glFogf(GL11.GL_FOG_START, cloudFog * 0.1f);
                            GL11.glFogf(GL11.GL_FOG_END, cloudFog);
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The cast truncates toward zero, so for −1.5 it yields −1. Because −1.5 < −1, the method
     * returns −2, a true floor.
     */
    private static int floor(double value) {
        int i = (int)value;
        return value < i ? i - 1 : i;
    }

    private static float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }
}
