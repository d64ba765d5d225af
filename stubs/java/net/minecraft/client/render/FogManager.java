// Stand-in for the game's fog: its colour from the client world, a brightness that eases toward the
// light at the camera, and the GL fog range for a render distance.
package net.minecraft.client.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.world.WorldClient;
import net.minecraft.core.util.phys.Vec3;

import org.lwjgl.opengl.GL11;

public class FogManager {
    public float fogRed;
    public float fogGreen;
    public float fogBlue;
    public float fogBrightness = 1.0f;
    public float fogBrightnessOld = 1.0f;

    private final Minecraft mc;

    public FogManager(Minecraft mc) {
        this.mc = mc;
    }

    public void updateFogColor(float partialTick) {
        if (!(mc.currentWorld instanceof WorldClient) || mc.activeCamera == null) return;
        Vec3 color = ((WorldClient) mc.currentWorld).getFogColor(mc.activeCamera, partialTick);
        fogRed = (float) color.x;
        fogGreen = (float) color.y;
        fogBlue = (float) color.z;
    }

    public void updateBrightness() {
        fogBrightnessOld = fogBrightness;
        if (mc.currentWorld == null || mc.activeCamera == null) return;
        float light = mc.currentWorld.getLightBrightness(
            (int) Math.floor(mc.activeCamera.getX()), (int) Math.floor(mc.activeCamera.getY()), (int) Math.floor(mc.activeCamera.getZ()));
        fogBrightness += (light - fogBrightness) * 0.1f;
    }

    /** Mode -1 is the sky: fog from the eye to 80% of the distance; otherwise from a quarter of it. */
    public void setupFog(int mode, float distance, float partialTick) {
        GL11.glFogi(GL11.GL_FOG_MODE, GL11.GL_LINEAR);
        GL11.glFogf(GL11.GL_FOG_START, mode == -1 ? 0.0f : distance * 0.25f);
        GL11.glFogf(GL11.GL_FOG_END, mode == -1 ? distance * 0.8f : distance);
    }
}
