/*
 * Replaces the two wind queries that the leaf particle's tick makes on the WindProvider with
 * values from the shared CloudWindManager. Direction comes back as a fraction of a turn in [0, 1),
 * and intensity as a value clamped to [0, 1]. Each redirect forwards the call unchanged to the
 * original provider when dynamic wind is off, when the world is null, or when reading the shared
 * wind throws.
 */
package talvoto.btaweather.mixin.client;

import talvoto.btaweather.WeatherConfig;
import talvoto.btaweather.client.render.CloudWindManager;

import net.minecraft.client.entity.particle.ParticleLeaf;
import net.minecraft.core.world.World;
import net.minecraft.core.world.wind.WindProvider;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Redirects the WindProvider direction and intensity calls in ParticleLeaf.tick()
 * to values derived from the shared wind in CloudWindManager.
 */
@Mixin(value = ParticleLeaf.class, remap = false)
public class ParticleLeafWindMixin {

    /**
     * Replaces the direction query. The shared angle is in degrees, so it is converted to a
     * fraction of a turn.
     */
    @Redirect(method = "tick",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/core/world/wind/WindProvider;getWindDirection(Lnet/minecraft/core/world/World;FFF)F"))
    private float btaweather_leafWindDirection(WindProvider instance, World world, float x, float y, float z) {
        if (!WeatherConfig.dynamicWind || world == null) {
            return instance.getWindDirection(world, x, y, z);
        }
        try {
            CloudWindManager.tick(world);
            float angle = CloudWindManager.getWindAngleDegrees();
            return normalizeAngleFraction(angle);
        } catch (Throwable ignored) {
            return instance.getWindDirection(world, x, y, z);
        }
    }

    @Redirect(method = "tick",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/core/world/wind/WindProvider;getWindIntensity(Lnet/minecraft/core/world/World;FFF)F"))
    private float btaweather_leafWindIntensity(WindProvider instance, World world, float x, float y, float z) {
        if (!WeatherConfig.dynamicWind || world == null) {
            return instance.getWindIntensity(world, x, y, z);
        }
        try {
            CloudWindManager.tick(world);
            float strength = CloudWindManager.getWindStrength();
            // Maps strength onto 0.18 to 1.0, so calm wind still returns 0.18: 0 gives 0.18, 0.5
            // gives 0.59 and 1 gives 1.0. The clamps only matter if strength falls outside [0, 1].
            float mapped = 0.18F + strength * 0.82F;
            if (mapped < 0.0F) mapped = 0.0F;
            if (mapped > 1.0F) mapped = 1.0F;
            return mapped;
        } catch (Throwable ignored) {
            return instance.getWindIntensity(world, x, y, z);
        }
    }

    /**
     * Wraps degrees into [0, 360) by whole turns, then divides by 360. For example, -90 becomes
     * 270 and returns 0.75, and 450 becomes 90 and returns 0.25.
     */
    private static float normalizeAngleFraction(float degrees) {
        while (degrees < 0.0F) degrees += 360.0F;
        while (degrees >= 360.0F) degrees -= 360.0F;
        return degrees / 360.0F;
    }
}
