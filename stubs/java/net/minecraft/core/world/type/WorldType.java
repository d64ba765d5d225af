// Stand-in for the game's world type: its ocean level and the wind it provides.
package net.minecraft.core.world.type;

import net.minecraft.core.world.wind.WindProvider;

public class WorldType {
    private final int oceanY;
    private final WindProvider windProvider;

    public WorldType(int oceanY, WindProvider windProvider) {
        this.oceanY = oceanY;
        this.windProvider = windProvider;
    }

    public int getOceanY() {
        return oceanY;
    }

    public WindProvider getWindManager() {
        return windProvider;
    }
}
