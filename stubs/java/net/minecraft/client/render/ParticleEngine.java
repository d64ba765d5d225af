// Stand-in for the game's particle engine: keeps the particles it is given.
package net.minecraft.client.render;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.entity.particle.Particle;

public class ParticleEngine {
    public final List<Particle> particles = new ArrayList<>();

    public void add(Particle particle) {
        particles.add(particle);
    }
}
