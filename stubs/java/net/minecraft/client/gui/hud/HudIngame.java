// Stand-in for the game's in-game overlay: draws the debug (F3) lines through drawDebugScreenLine,
// the game's own wind line among them, and keeps the lines it drew.
package net.minecraft.client.gui.hud;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.world.World;
import net.minecraft.core.world.wind.WindProvider;

public class HudIngame {
    public final List<String> debugLines = new ArrayList<>();
    private final Minecraft mc;

    public HudIngame(Minecraft mc) {
        this.mc = mc;
    }

    public void renderGameOverlay(float partialTicks, boolean screenOpen, int mouseX, int mouseY) {
        debugLines.clear();
        World world = mc.currentWorld;
        if (world == null || mc.thePlayer == null) return;
        drawDebugScreenLine(String.format("XYZ: %.1f / %.1f / %.1f", mc.thePlayer.x, mc.thePlayer.y, mc.thePlayer.z));
        float px = (float) mc.thePlayer.x, py = (float) mc.thePlayer.y, pz = (float) mc.thePlayer.z;
        WindProvider wind = world.worldType.getWindManager();
        int degrees = (int) (wind.getWindDirection(world, px, py, pz) * 360.0f);
        drawDebugScreenLine(String.format("Wind: %d\u00b0, %.2f", degrees, wind.getWindIntensity(world, px, py, pz)));
    }

    protected void drawDebugScreenLine(String line) {
        debugLines.add(line);
    }
}
