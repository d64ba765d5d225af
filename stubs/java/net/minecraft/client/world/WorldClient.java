// Stand-in for the game's client world: the world with sky, horizon (dimension) and fog colours that
// follow the time of day.
package net.minecraft.client.world;

import net.minecraft.client.render.camera.ICamera;
import net.minecraft.core.util.phys.Vec3;
import net.minecraft.core.world.Dimension;
import net.minecraft.core.world.World;
import net.minecraft.core.world.type.WorldType;

public class WorldClient extends World {
    public WorldClient(Dimension dimension, WorldType worldType, int surfaceY) {
        super(dimension, worldType, surfaceY);
    }

    /**
     * These colours depend only on the time of day, and the camera argument is ignored, while the
     * game's colours also vary with where the camera is.
     */
    public Vec3 getSkyColor(ICamera camera, float partialTicks) {
        float d = daylight(partialTicks);
        return Vec3.getTempVec3(0.45f * d, 0.65f * d, 1.0f * d);
    }

    public Vec3 getDimensionColor(ICamera camera, float partialTicks) {
        float d = daylight(partialTicks);
        return Vec3.getTempVec3(0.65f * d, 0.8f * d, 1.0f * d);
    }

    public Vec3 getFogColor(ICamera camera, float partialTicks) {
        float d = daylight(partialTicks);
        return Vec3.getTempVec3(0.75f * d + 0.02f, 0.85f * d + 0.02f, 1.0f * d + 0.04f);
    }

    private float daylight(float partialTicks) {
        float d = (float) Math.cos(getCelestialAngle(partialTicks) * Math.PI * 2.0) * 2.0f + 0.5f;
        return Math.max(0.0f, Math.min(1.0f, d));
    }
}
