// Stand-in for the game's camera that sits at an entity's position.
package net.minecraft.client.render.camera;

import net.minecraft.core.entity.Entity;

public class EntityCamera implements ICamera {
    private final Entity entity;

    public EntityCamera(Entity entity) {
        this.entity = entity;
    }

    public double getX() { return entity.x; }
    public double getY() { return entity.y; }
    public double getZ() { return entity.z; }
    /**
     * The partialTicks argument is ignored in this stub, so the position is not interpolated
     * between ticks as the game's camera does.
     */
    public double getX(float partialTicks) { return entity.x; }
    public double getY(float partialTicks) { return entity.y; }
    public double getZ(float partialTicks) { return entity.z; }
}
