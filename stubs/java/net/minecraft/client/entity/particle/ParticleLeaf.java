// Stand-in for the game's falling leaf particle: each tick it moves, slows, and is pushed by the
// world type's wind (direction as a fraction of a turn, intensity scaled by 0.01).
package net.minecraft.client.entity.particle;

import net.minecraft.core.world.World;
import net.minecraft.core.world.wind.WindProvider;

public class ParticleLeaf {
    protected World world;
    public double x;
    public double y;
    public double z;
    public double xd;
    public double zd;

    public ParticleLeaf(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void tick() {
        x += xd;
        y -= 0.02;
        z += zd;
        xd *= 0.9;
        zd *= 0.9;
        WindProvider wind = world.worldType.getWindManager();
        float direction = wind.getWindDirection(world, (float) x, (float) y, (float) z);
        float intensity = wind.getWindIntensity(world, (float) x, (float) y, (float) z) * 0.01f;
        xd += Math.cos(direction * Math.PI * 2.0) * intensity;
        zd += Math.sin(direction * Math.PI * 2.0) * intensity;
    }
}
