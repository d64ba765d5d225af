// Stand-in for the game's block: an id, a material, bounds and the logic that acts for it.
package net.minecraft.core.block;

import net.minecraft.core.block.material.Material;
import net.minecraft.core.util.phys.AABB;
import net.minecraft.core.world.World;

public class Block<T extends BlockLogic> {
    private final int id;
    private final Material material;
    private final AABB bounds;
    private final T logic;

    public Block(int id, Material material, AABB bounds, T logic) {
        this.id = id;
        this.material = material;
        this.bounds = bounds;
        this.logic = logic;
        Blocks.blocksList[id] = this;
    }

    public int id() {
        return id;
    }

    public T getLogic() {
        return logic;
    }

    public Material getMaterial() {
        return material;
    }

    public AABB getBounds() {
        return bounds;
    }

    /** A full solid cube. */
    public boolean isSolidRender() {
        return material.isSolid() && bounds.maxY - bounds.minY >= 1.0;
    }

    public boolean canPlaceBlockAt(World world, int x, int y, int z) {
        return logic.canPlaceBlockAt(world, x, y, z);
    }
}
