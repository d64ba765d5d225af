// Stand-in for the game's directions; only the four horizontal ones and their offsets.
package net.minecraft.core.util.helper;

public enum Direction {
    NORTH(0, -1), EAST(1, 0), SOUTH(0, 1), WEST(-1, 0);

    public static final Direction[] horizontalDirections = {NORTH, EAST, SOUTH, WEST};

    private final int offsetX;
    private final int offsetZ;

    Direction(int offsetX, int offsetZ) {
        this.offsetX = offsetX;
        this.offsetZ = offsetZ;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetZ() {
        return offsetZ;
    }
}
