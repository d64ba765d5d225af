// Stand-in for the game's block materials: whether a material is solid or liquid.
package net.minecraft.core.block.material;

public class Material {
    public static final Material stone = new Material(true, false);
    public static final Material grass = new Material(true, false);
    public static final Material water = new Material(false, true);
    public static final Material lava = new Material(false, true);
    public static final Material leaves = new Material(true, false);
    public static final Material ice = new Material(true, false);
    public static final Material topSnow = new Material(false, false);

    private final boolean solid;
    private final boolean liquid;

    public Material(boolean solid, boolean liquid) {
        this.solid = solid;
        this.liquid = liquid;
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean isLiquid() {
        return liquid;
    }
}
