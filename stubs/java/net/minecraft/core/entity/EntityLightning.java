// Stand-in for the game's lightning bolt, a weather effect at a position.
package net.minecraft.core.entity;

import net.minecraft.core.world.World;

public class EntityLightning extends Entity {
    public EntityLightning(World world, double x, double y, double z) {
        super(world, x, y, z);
    }
}
