// Stand-in for the game's world renderer, with the game's own rain: splash particles and rain quads
// on the columns around the camera that the world says can be rained on.
package net.minecraft.client.render;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.particle.ParticleWaterDrop;
import net.minecraft.client.render.tessellator.Tessellator;
import net.minecraft.core.world.World;

public class WorldRenderer {
    public Minecraft mc;
    private int rendererUpdateCount;
    private final Random random = new Random();

    public WorldRenderer(Minecraft mc) {
        this.mc = mc;
    }

    /** Once per game tick. */
    public void updateRenderer() {
        rendererUpdateCount++;
    }

    /**
     * Splashes are spawned whatever the weather here, while the game's renderer first checks how
     * hard it is raining and spawns none when it is not.
     */
    public void addRainParticles() {
        World world = mc.currentWorld;
        if (world == null || mc.activeCamera == null) return;
        random.setSeed(rendererUpdateCount * 312987231L);
        int cx = (int) Math.floor(mc.activeCamera.getX());
        int cz = (int) Math.floor(mc.activeCamera.getZ());
        for (int i = 0; i < 10; i++) {
            int x = cx + random.nextInt(10) - random.nextInt(10);
            int z = cz + random.nextInt(10) - random.nextInt(10);
            int y = world.getHeightValue(x, z);
            if (world.canBlockBeRainedOn(x, y, z)) {
                mc.particleEngine.add(new ParticleWaterDrop(world, x + 0.5, y + 0.1, z + 0.5));
            }
        }
    }

    /**
     * Rain is drawn here without regard to the weather or partialTicks, while the game's renderer
     * draws nothing when it is not raining.
     */
    public void renderRainSnow(float partialTicks) {
        World world = mc.currentWorld;
        if (world == null || mc.activeCamera == null) return;
        int cx = (int) Math.floor(mc.activeCamera.getX());
        int cy = (int) Math.floor(mc.activeCamera.getY());
        int cz = (int) Math.floor(mc.activeCamera.getZ());
        Tessellator tess = Tessellator.instance;
        tess.startDrawingQuads();
        for (int x = cx - 5; x <= cx + 5; x++) {
            for (int z = cz - 5; z <= cz + 5; z++) {
                int y = world.getHeightValue(x, z);
                if (!world.canBlockBeRainedOn(x, y, z)) continue;
                tess.addVertexWithUV(x, y, z + 0.5, 0, 0);
                tess.addVertexWithUV(x + 1, y, z + 0.5, 1, 0);
                tess.addVertexWithUV(x + 1, cy + 10, z + 0.5, 1, 1);
                tess.addVertexWithUV(x, cy + 10, z + 0.5, 0, 1);
            }
        }
        tess.draw();
    }
}
