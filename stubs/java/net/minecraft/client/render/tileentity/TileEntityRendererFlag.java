// Stand-in for the game's flag renderer: it reads the world type's wind and passes it on as a
// direction in degrees and an intensity, which it keeps so a run can see how the flag waved.
package net.minecraft.client.render.tileentity;

import net.minecraft.client.render.tessellator.Tessellator;
import net.minecraft.core.block.entity.TileEntityFlag;
import net.minecraft.core.world.wind.WindProvider;

public class TileEntityRendererFlag {
    public float lastWindDirection;
    public float lastWindIntensity;

    public void doRender(Tessellator tessellator, TileEntityFlag flag, double x, double y, double z, float partialTicks) {
        WindProvider wind = flag.world.worldType.getWindManager();
        float direction = wind.getWindDirection(flag.world, flag.x, flag.y, flag.z) * 360.0f;
        float intensity = wind.getWindIntensity(flag.world, flag.x, flag.y, flag.z);
        doRender(flag, x, y, z, partialTicks, false, direction, intensity);
    }

    public void doRender(TileEntityFlag flag, double x, double y, double z, float partialTicks, boolean inInventory, float windDirection, float windIntensity) {
        lastWindDirection = windDirection;
        lastWindIntensity = windIntensity;
    }
}
