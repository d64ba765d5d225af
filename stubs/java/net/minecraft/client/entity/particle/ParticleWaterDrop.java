// Stand-in for the game's rain splash particle.
package net.minecraft.client.entity.particle;

import net.minecraft.core.world.World;

public class ParticleWaterDrop extends Particle {
    public ParticleWaterDrop(World world, double x, double y, double z) {
        super(world, x, y, z);
    }
}
