/*
 * Hooks the world renderer so the mod's weather can run in place of vanilla rain. After every
 * renderer update it ticks the atmosphere and lightning state. When local weather is on, it
 * cancels vanilla rain-particle spawning and rain/snow drawing and runs the mod's spawner and
 * renderers instead. Before either replacement runs, it publishes the current cloud scroll to
 * CloudData so all of them read the same wind offset. With local weather off, both vanilla methods
 * run untouched.
 */
package talvoto.btaweather.mixin.client;

import talvoto.btaweather.WeatherConfig;
import talvoto.btaweather.client.render.CloudRenderer;
import talvoto.btaweather.client.render.DistantStormMassRenderer;
import talvoto.btaweather.client.render.LightningHandler;
import talvoto.btaweather.client.render.LocalRainParticleSpawner;
import talvoto.btaweather.client.render.LocalRainRenderer;
import talvoto.btaweather.client.render.LocalStormFogRenderer;
import talvoto.btaweather.client.render.WaterCircleRenderer;
import talvoto.btaweather.client.render.WeatherAtmosphere;
import talvoto.btaweather.util.CloudData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.render.WorldRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = WorldRenderer.class, remap = false)
public class WorldRendererMixin {

    /**
     * Shadowed from the target so the mod's spawner and renderers receive the client and the
     * renderer's tick counter.
     */
    @Shadow
    public Minecraft mc;

    @Shadow
    private int rendererUpdateCount;

    @Inject(
            method = "updateRenderer",
            at = @At("TAIL")
    )
    private void btaweather_tickUpdate(CallbackInfo ci) {
        // Runs at the tail of every updateRenderer whether or not localWeather is enabled.
        WeatherAtmosphere.tick();
        LightningHandler.tick();
    }

    @Inject(
            method = "addRainParticles",
            at = @At("HEAD"),
            cancellable = true
    )
    private void btaweather_replaceRainParticles(CallbackInfo ci) {
        if (!WeatherConfig.localWeather) {
            return;
        }

        // Uses the per-tick scroll without partialTicks, because particles are spawned once per
        // tick rather than per frame.
        CloudData.setWindScroll(CloudRenderer.getScrollX(), CloudRenderer.getScrollZ());
        LocalRainParticleSpawner.tick(mc, rendererUpdateCount);

        // Cancelling skips vanilla particle spawning, so only the local spawner produces rain
        // particles.
        ci.cancel();
    }

    @Inject(
            method = "renderRainSnow",
            at = @At("HEAD"),
            cancellable = true
    )
    private void btaweather_replaceRain(float partialTicks, CallbackInfo ci) {
        if (!WeatherConfig.localWeather) {
            return;
        }

        // The scroll is interpolated with partialTicks so the drawn layers line up with the clouds
        // on the same frame.
        CloudData.setWindScroll(CloudRenderer.getScrollX(partialTicks), CloudRenderer.getScrollZ(partialTicks));
        // Draw order is distant storm mass, then fog, then rain, then optional water circles; the
        // storm mass and the drift curtains each have their own option.
        if (WeatherConfig.stormMass) {
            DistantStormMassRenderer.render(partialTicks, mc, rendererUpdateCount);
        }
        if (WeatherConfig.rainDrifts) {
            LocalStormFogRenderer.render(partialTicks, mc, rendererUpdateCount);
        }
        // The rain layer has no option of its own and is always drawn while local weather is on.
        LocalRainRenderer.render(partialTicks, mc, rendererUpdateCount);
        if (WeatherConfig.waterCircles) {
            WaterCircleRenderer.render(partialTicks, mc);
        }

        // Cancelling suppresses vanilla rain and snow drawing entirely.
        ci.cancel();
    }
}
