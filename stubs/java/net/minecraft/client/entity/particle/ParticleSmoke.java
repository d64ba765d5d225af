// Stand-in for the game's smoke particle.
package net.minecraft.client.entity.particle;

import net.minecraft.core.world.World;

public class ParticleSmoke extends Particle {
    /**
     * The motion arguments are ignored here, unlike the game's smoke particle, which moves with
     * them.
     */
    public ParticleSmoke(World world, double x, double y, double z, double motionX, double motionY, double motionZ) {
        super(world, x, y, z);
    }
}
