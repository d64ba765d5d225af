// Stand-in for the game's smoke particle, with its starting motion.
package net.minecraft.client.entity.particle;

import net.minecraft.core.world.World;

public class ParticleSmoke extends Particle {
    public final double motionX;
    public final double motionY;
    public final double motionZ;

    public ParticleSmoke(World world, double x, double y, double z, double motionX, double motionY, double motionZ) {
        super(world, x, y, z);
        this.motionX = motionX;
        this.motionY = motionY;
        this.motionZ = motionZ;
    }
}
