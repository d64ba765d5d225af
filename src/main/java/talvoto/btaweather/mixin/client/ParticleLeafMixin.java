/*
 * Runs after each leaf particle tick and reworks the particle's horizontal velocity. It first
 * subtracts a push computed from the world type's wind manager at the particle's position. It then
 * adds a push built from the shared CloudWindManager angle and strength. Each push is a unit
 * direction on the x/z plane scaled by an intensity times 0.01, so only xd and zd change. Nothing
 * happens when dynamic wind is off or the world or its type is missing, and any exception leaves
 * whatever velocity the tick had already produced.
 */
package talvoto.btaweather.mixin.client;

import talvoto.btaweather.WeatherConfig;
import talvoto.btaweather.client.render.CloudWindManager;

import net.minecraft.client.entity.particle.ParticleLeaf;
import net.minecraft.core.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keep vanilla per-leaf gustiness, but add the shared BTA world wind field on top.
 */
@Mixin(value = ParticleLeaf.class, remap = false)
public abstract class ParticleLeafMixin {

    @Shadow protected World world;
    @Shadow public double x;
    @Shadow public double y;
    @Shadow public double z;
    @Shadow public double xd;
    @Shadow public double zd;

    @Inject(method = "tick", at = @At("TAIL"))
    private void btaweather_replaceLeafWind(CallbackInfo ci) {
        if (!WeatherConfig.dynamicWind) return;
        if (this.world == null || world.worldType == null) return;

        try {
            // The wind manager's direction is used as a fraction of a full turn, which is why it
            // is multiplied by 2π below.
            float nativeDir = world.worldType.getWindManager()
                .getWindDirection(world, (float)this.x, (float)this.y, (float)this.z);
            float nativeIntensity = world.worldType.getWindManager()
                .getWindIntensity(world, (float)this.x, (float)this.y, (float)this.z) * 0.01F;

            float nativeX = (float)Math.cos(nativeDir * (float)Math.PI * 2.0F) * nativeIntensity;
            float nativeZ = (float)Math.sin(nativeDir * (float)Math.PI * 2.0F) * nativeIntensity;
            this.xd -= nativeX;
            this.zd -= nativeZ;

            // Ticks the shared wind for this world before its angle and strength are read.
            CloudWindManager.tick(world);

            float btwAngle = CloudWindManager.getWindAngleDegrees();
            float btwStrength = CloudWindManager.getWindStrength();
            float btwDir = btwAngle / 360.0F;
            // Strength is remapped so there is a base push even in calm wind: strength 0 gives
            // 0.0015 and strength 1 gives 0.01. With an angle of 90 degrees, btwDir is 0.25, cos
            // gives 0 and sin gives 1, so the whole push goes to +z.
            float btwIntensity = (0.15F + btwStrength * 0.85F) * 0.01F;

            float btwX = (float)Math.cos(btwDir * (float)Math.PI * 2.0F) * btwIntensity;
            float btwZ = (float)Math.sin(btwDir * (float)Math.PI * 2.0F) * btwIntensity;
            this.xd += btwX;
            this.zd += btwZ;
        } catch (Throwable ignored) {
        }
    }
}
