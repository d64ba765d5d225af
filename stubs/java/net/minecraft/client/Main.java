// Stand-in for the game's main class, run by the stand-in loader: a small flat overworld in a
// summer rain with a pond, the player and camera in it, a few hundred ticks each with one frame,
// then the options screen; it prints what was drawn and what the options screen holds.
package net.minecraft.client;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import net.minecraft.client.gui.hud.HudIngame;
import net.minecraft.client.gui.options.ScreenOptions;
import net.minecraft.client.gui.options.components.OptionsCategory;
import net.minecraft.client.gui.options.data.OptionsPage;
import net.minecraft.client.render.FogManager;
import net.minecraft.client.render.RenderGlobal;
import net.minecraft.client.render.WorldRenderer;
import net.minecraft.client.render.camera.EntityCamera;
import net.minecraft.client.world.WorldClient;
import net.minecraft.core.block.Blocks;
import net.minecraft.core.entity.Entity;
import net.minecraft.core.world.Dimension;
import net.minecraft.core.world.season.Seasons;
import net.minecraft.core.world.type.WorldType;
import net.minecraft.core.world.weather.Weather;
import net.minecraft.core.world.weather.Weathers;
import net.minecraft.core.world.wind.WindProvider;
import org.lwjgl.opengl.GL11;
import talvoto.btaweather.client.render.WeatherAtmosphere;

public class Main {
    public static void main(String[] args) throws Exception {
        File gameDir = Files.createTempDirectory("game").toFile();
        Minecraft mc = new Minecraft(gameDir);
        WorldClient world = new WorldClient(Dimension.OVERWORLD, new WorldType(64, new WindProvider()), 64);
        world.seasonManager.setCurrentSeason(Seasons.OVERWORLD_SUMMER);
        world.weatherManager.setWeather(Weathers.OVERWORLD_RAIN, 1.0f, 1.0f);
        int px = 460, pz = 0;
        for (int x = px - 4; x < px + 4; x++) {
            for (int z = pz - 4; z < pz + 4; z++) {
                world.setBlockWithNotify(x, 63, z, Blocks.FLUID_WATER_STILL.id());
            }
        }
        Entity player = new Entity(world, px + 6.5, 64, pz + 0.5);
        mc.thePlayer = player;
        mc.currentWorld = world;
        mc.activeCamera = new EntityCamera(player);

        WorldRenderer worldRenderer = new WorldRenderer(mc);
        RenderGlobal renderGlobal = new RenderGlobal(mc);
        FogManager fog = new FogManager(mc);
        HudIngame hud = new HudIngame(mc);
        long cloudVertices = 0, rainVertices = 0;
        for (int tick = 0; tick < 300; tick++) {
            mc.runTick();
            worldRenderer.updateRenderer();
            worldRenderer.addRainParticles();
            fog.updateFogColor(0.5f);
            fog.updateBrightness();
            fog.setupFog(0, mc.gameSettings.renderDistance.value * 16, 0.5f);
            long before = GL11.vertexCount;
            renderGlobal.renderClouds(0.5f);
            cloudVertices = GL11.vertexCount - before;
            before = GL11.vertexCount;
            worldRenderer.renderRainSnow(0.5f);
            rainVertices = GL11.vertexCount - before;
            hud.renderGameOverlay(0.5f, false, 0, 0);
        }
        mc.displayScreen(new ScreenOptions());

        System.out.println(hud.debugLines.get(hud.debugLines.size() - 1));
        System.out.println("Weather at the player: " + name(WeatherAtmosphere.getSelectedWeather())
                + ", intensity " + WeatherAtmosphere.getVisualIntensity());
        System.out.println("Vertices in the last frame: clouds " + cloudVertices + ", rain and snow " + rainVertices);
        System.out.println("Fog end: " + GL11.fogEnd);
        for (OptionsPage page : ((ScreenOptions) mc.currentScreen).pages) {
            StringBuilder line = new StringBuilder("Options page " + page.translationKey + ":");
            for (OptionsCategory category : page.categories) {
                line.append(' ').append(category.translationKey).append(" (").append(category.components.size()).append(')');
            }
            System.out.println(line);
        }
    }

    private static String name(Weather weather) throws IllegalAccessException {
        for (Field field : Weathers.class.getFields()) {
            if (field.get(null) == weather) return field.getName();
        }
        return String.valueOf(weather);
    }
}
