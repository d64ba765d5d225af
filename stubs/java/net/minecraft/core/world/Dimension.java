// Stand-in for the game's dimension: only its id, 0 for the overworld.
package net.minecraft.core.world;

public class Dimension {
    public static final Dimension OVERWORLD = new Dimension(0);

    public final int id;

    public Dimension(int id) {
        this.id = id;
    }
}
