// Stand-in for the game's client: the singleton that holds the settings, the player and camera, the
// current world and screen, textures and particles, and runs the game tick.
package net.minecraft.client;

import java.io.File;

import net.minecraft.client.gui.Screen;
import net.minecraft.client.option.GameSettings;
import net.minecraft.client.render.ParticleEngine;
import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.texture.TextureManager;
import net.minecraft.core.entity.Entity;
import net.minecraft.core.world.World;

public class Minecraft {
    private static Minecraft instance;

    public GameSettings gameSettings;
    public Entity thePlayer;
    public ICamera activeCamera;
    public World currentWorld;
    public Screen currentScreen;
    public TextureManager textureManager = new TextureManager();
    public ParticleEngine particleEngine = new ParticleEngine();
    public boolean fullbright;

    public Minecraft(File gameDir) {
        instance = this;
        gameSettings = new GameSettings(this, new File(gameDir, "options.txt"));
    }

    public static Minecraft getMinecraft() {
        return instance;
    }

    /** Closes the current screen, then opens the given one (null for none). */
    public void displayScreen(Screen screen) {
        if (currentScreen != null) currentScreen.removed();
        currentScreen = screen;
        if (screen != null) screen.init();
    }

    /** One game tick: the world's clock moves on. */
    public void runTick() {
        // Only the world clock advances in this stub, unlike the game's tick, which also updates
        // entities and screens.
        if (currentWorld != null) {
            currentWorld.setWorldTime(currentWorld.getWorldTime() + 1);
        }
    }
}
