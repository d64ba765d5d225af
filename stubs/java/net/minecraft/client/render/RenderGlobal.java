// Stand-in for the game's global renderer, with the game's own flat cloud layer: a grid of quads
// over the camera.
package net.minecraft.client.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.render.tessellator.Tessellator;

public class RenderGlobal {
    private final Minecraft mc;

    public RenderGlobal(Minecraft mc) {
        this.mc = mc;
    }

    public void renderClouds(float partialTicks) {
        if (mc.activeCamera == null) return;
        double y = 128.0 - mc.activeCamera.getY(partialTicks);
        Tessellator tess = Tessellator.instance;
        tess.startDrawingQuads();
        for (int x = -8; x < 8; x++) {
            for (int z = -8; z < 8; z++) {
                tess.addVertex(x * 12, y, z * 12);
                tess.addVertex(x * 12 + 12, y, z * 12);
                tess.addVertex(x * 12 + 12, y, z * 12 + 12);
                tess.addVertex(x * 12, y, z * 12 + 12);
            }
        }
        tess.draw();
    }
}
