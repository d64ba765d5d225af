// Stand-in for the game's particle: an entity the particle engine draws.
package net.minecraft.client.entity.particle;

import net.minecraft.core.entity.Entity;
import net.minecraft.core.world.World;

public class Particle extends Entity {
    public Particle(World world, double x, double y, double z) {
        super(world, x, y, z);
    }
}
