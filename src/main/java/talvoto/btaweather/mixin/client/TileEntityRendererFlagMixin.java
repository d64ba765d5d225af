/*
 * Rewrites the wind arguments that the flag renderer passes to its inner doRender overload, so
 * flags are drawn with the shared CloudWindManager wind. Argument 6 is the direction in degrees
 * and argument 7 is the intensity. Both handlers take the world from the Minecraft client, not
 * from the flag. If dynamic wind is off, no client world exists, or anything throws, the original
 * argument is passed through unchanged.
 */
package talvoto.btaweather.mixin.client;

import talvoto.btaweather.WeatherConfig;
import talvoto.btaweather.client.render.CloudWindManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.render.tileentity.TileEntityRendererFlag;
import net.minecraft.core.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Overrides the final two arguments (wind direction in degrees and wind intensity)
 * of the inner flag doRender call so flags follow the shared BTW wind.
 */
@Mixin(value = TileEntityRendererFlag.class, remap = false)
public class TileEntityRendererFlagMixin {

    /**
     * Index 6 counts from zero over the inner call's parameters (flag, three doubles, float,
     * boolean, float, float), so it picks the first float after the boolean.
     */
    @ModifyArg(
        method = "doRender(Lnet/minecraft/client/render/tessellator/Tessellator;Lnet/minecraft/core/block/entity/TileEntityFlag;DDDF)V",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/render/tileentity/TileEntityRendererFlag;doRender(Lnet/minecraft/core/block/entity/TileEntityFlag;DDDFZFF)V"),
        index = 6
    )
    private float btaweather_replaceFlagWindDirectionDegrees(float originalDegrees) {
        if (!WeatherConfig.dynamicWind) return originalDegrees;

        Minecraft mc;
        try {
            mc = Minecraft.getMinecraft();
        } catch (Throwable t) {
            return originalDegrees;
        }
        // Uses the client's current world, because the modified argument carries no world of its
        // own.
        if (mc == null || mc.currentWorld == null) return originalDegrees;

        World world = mc.currentWorld;
        if (world == null) return originalDegrees;

        try {
            CloudWindManager.tick(world);
            // Unlike the leaf redirect, this keeps degrees and only wraps them into [0, 360). For
            // example, -30 becomes 330 and 725 becomes 5.
            float angle = CloudWindManager.getWindAngleDegrees();
            while (angle < 0.0F) angle += 360.0F;
            while (angle >= 360.0F) angle -= 360.0F;
            return angle;
        } catch (Throwable t) {
            return originalDegrees;
        }
    }

    /**
     * Index 7 is the last float of the inner call, the intensity.
     */
    @ModifyArg(
        method = "doRender(Lnet/minecraft/client/render/tessellator/Tessellator;Lnet/minecraft/core/block/entity/TileEntityFlag;DDDF)V",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/render/tileentity/TileEntityRendererFlag;doRender(Lnet/minecraft/core/block/entity/TileEntityFlag;DDDFZFF)V"),
        index = 7
    )
    private float btaweather_replaceFlagWindIntensity(float originalIntensity) {
        if (!WeatherConfig.dynamicWind) return originalIntensity;

        Minecraft mc;
        try {
            mc = Minecraft.getMinecraft();
        } catch (Throwable t) {
            return originalIntensity;
        }
        if (mc == null || mc.currentWorld == null) return originalIntensity;

        World world = mc.currentWorld;
        if (world == null) return originalIntensity;

        try {
            CloudWindManager.tick(world);
            float strength = CloudWindManager.getWindStrength();
            // Same mapping as the leaf intensity: strength 0 gives 0.18 and strength 1 gives 1.0,
            // clamped to [0, 1].
            float mapped = 0.18F + strength * 0.82F;
            if (mapped < 0.0F) mapped = 0.0F;
            if (mapped > 1.0F) mapped = 1.0F;
            return mapped;
        } catch (Throwable t) {
            return originalIntensity;
        }
    }
}
