/*
 * Dims the light brightness that World.getLightBrightness returns for sky-exposed blocks near the
 * player, using the local storm shadow from WeatherAtmosphere. The effect applies only in the
 * player's own world and only within 48 blocks. It fades linearly to zero at that distance, so the
 * darkening follows the player rather than covering the whole world.
 */
package talvoto.btaweather.mixin.client;

import talvoto.btaweather.WeatherConfig;
import talvoto.btaweather.client.render.WeatherAtmosphere;

import net.minecraft.client.Minecraft;
import net.minecraft.core.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = World.class, remap = false)
public class WorldBrightnessMixin {

    @Inject(method = "getLightBrightness", at = @At("RETURN"), cancellable = true)
    private void btaweather_localStormShadow(int x, int y, int z, CallbackInfoReturnable<Float> cir) {
        if (!WeatherConfig.localWeather) return;

        float shadow = WeatherAtmosphere.getLocalLightShadow();
        // Shadows at or below 0.001 are treated as none, which skips the distance and sky checks.
        if (shadow <= 0.001F) return;

        Minecraft mc;
        try {
            mc = Minecraft.getMinecraft();
        } catch (Throwable t) {
            return;
        }
        if (mc == null || mc.thePlayer == null || mc.thePlayer.world == null) return;

        World self = (World)(Object)this;
        if (mc.thePlayer.world != self) return;

        double dx = x + 0.5 - mc.thePlayer.x;
        double dy = y + 0.5 - mc.thePlayer.y;
        double dz = z + 0.5 - mc.thePlayer.z;
        double distSqr = dx * dx + dy * dy + dz * dz;
        // Compared as squared distances to avoid a square root for far blocks: 48² = 2304.
        if (distSqr > 48.0 * 48.0) return;

        try {
            // Checks for sky above the block (y + 1), so covered blocks keep their normal light. A
            // failing check also leaves the value untouched.
            if (!self.canBlockSeeTheSky(x, y + 1, z)) return;
        } catch (Throwable ignored) {
            return;
        }

        // Example: at 24 blocks the fade is 0.5. With a shadow of 0.6 the dim is 0.3, so a
        // brightness of 0.8 becomes 0.56.
        float fade = 1.0F - (float)Math.sqrt(distSqr) / 48.0F;
        if (fade <= 0.0F) return;

        float value = cir.getReturnValue();
        float dim = shadow * fade;
        // Darkening is capped at 38%, and the result is floored at 0.06. An original value under
        // 0.06 therefore comes back raised to 0.06.
        if (dim > 0.38F) dim = 0.38F;
        value *= (1.0F - dim);
        if (value < 0.06F) value = 0.06F;
        cir.setReturnValue(value);
    }
}
