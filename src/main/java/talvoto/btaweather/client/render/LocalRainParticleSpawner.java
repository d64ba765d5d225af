/*
 * Spawns splash particles and occasionally plays a rain sound around the camera while the camera's
 * own column is precipitating. It checks that column, the weather and intensity from
 * WeatherAtmosphere, and the graphics setting, then samples random columns within ten blocks. Lava
 * surfaces get smoke and others get water drops. One water-drop position is picked as the sound
 * source, and a static counter spaces out plays.
 */
package talvoto.btaweather.client.render;

import talvoto.btaweather.WeatherConfig;
import talvoto.btaweather.util.CloudData;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.particle.ParticleSmoke;
import net.minecraft.client.entity.particle.ParticleWaterDrop;
import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.world.WorldClient;
import net.minecraft.core.block.Block;
import net.minecraft.core.block.Blocks;
import net.minecraft.core.block.material.Material;
import net.minecraft.core.sound.SoundCategory;
import net.minecraft.core.world.weather.Weather;
import net.minecraft.core.world.weather.Weathers;

public class LocalRainParticleSpawner {
    /**
     * Reseeded from tickCount every tick, so equal tick counts repeat the same column picks.
     */
    private static final Random RANDOM = new Random();
    /**
     * Advances only on ticks that produced water-drop columns, because the && in the sound test
     * short-circuits before the increment.
     */
    private static int rainSoundCounter = 0;

    public static void tick(Minecraft mc, int tickCount) {
        if (mc == null || mc.thePlayer == null || !(mc.thePlayer.world instanceof WorldClient)) return;

        ICamera camera = mc.activeCamera;
        if (camera == null) return;

        WorldClient world = (WorldClient) mc.thePlayer.world;
        float cloudScroll = CloudData.currentCloudScroll;
        // A scroll of exactly 0 is treated as unset and rebuilt from world time times cloudSpeed.
        if (cloudScroll == 0.0f) cloudScroll = (float) ((double) world.getWorldTime() * WeatherConfig.cloudSpeed);

        int camXi = floor(camera.getX());
        int camYi = floor(camera.getY());
        int camZi = floor(camera.getZ());

        if (!LocalPrecipitation.isPrecipitatingColumn(world, camXi, camYi, camZi, cloudScroll, false)) {
            return;
        }

        Weather selectedWeather = WeatherAtmosphere.getSelectedWeather();
        if (selectedWeather == null || !selectedWeather.spawnRainParticles) {
            return;
        }

        float intensity = WeatherAtmosphere.getVisualIntensity();
        if (intensity <= 0.05F) return;

        boolean fancyGraphics = false;
        try {
            fancyGraphics = mc.gameSettings.fancyGraphics.value == 1;
        } catch (Throwable ignored) {}

        // Halving intensity before squaring it cuts fast-graphics particle attempts to a quarter.
        if (!fancyGraphics) intensity /= 2.0F;
        if (intensity <= 0.0F) return;

        float densityScale = 1.0F;
        try {
            densityScale = LocalPrecipitation.getSeasonParticleDensityScale(world);
        } catch (Throwable ignored) {}
        if (selectedWeather == Weathers.OVERWORLD_STORM) {
            densityScale *= (1.0F + WeatherAtmosphere.getLocalStormStrength() * 0.45F);
        }

        RANDOM.setSeed(tickCount * 312987231L);
        int radius = 10;
        // Example: intensity 0.8 at density 1 gives 64 tries; intensity 0.2 gives 4, raised to the
        // minimum of 8.
        int particleTries = (int) (100.0f * intensity * intensity * densityScale);
        if (particleTries < 8) particleTries = 8;
        double soundX = 0.0D;
        double soundY = 0.0D;
        double soundZ = 0.0D;
        int successfulColumns = 0;

        for (int i = 0; i < particleTries; ++i) {
            // Subtracting two nextInt(10) draws gives offsets from -9 to 9, with ones near the
            // camera more likely.
            int wx = camXi + RANDOM.nextInt(radius) - RANDOM.nextInt(radius);
            int wz = camZi + RANDOM.nextInt(radius) - RANDOM.nextInt(radius);
            int terrain = world.findTopSolidBlock(wx, wz);

            if (!LocalPrecipitation.isPrecipitatingColumn(world, wx, terrain, wz, cloudScroll, false)) continue;

            Weather columnWeather = LocalPrecipitation.getColumnWeather(world, wx, terrain, wz, cloudScroll);
            if (columnWeather == null || !columnWeather.spawnRainParticles) continue;
            // Columns whose top solid block is more than 10 blocks above or below the camera are
            // skipped.
            if (terrain > camYi + radius || terrain < camYi - radius) continue;

            // The block just under the top solid position decides the particle type; ids of 0 or
            // less are skipped.
            int blockId = world.getBlockId(wx, terrain - 1, wz);
            if (blockId <= 0) continue;

            Block block = Blocks.blocksList[blockId];
            if (block == null) continue;

            float rx = RANDOM.nextFloat();
            float rz = RANDOM.nextFloat();

            if (block.getMaterial() == Material.lava) {
                mc.particleEngine.add(new ParticleSmoke(
                        world,
                        wx + rx,
                        terrain + 0.1F - (float)block.getBounds().minY,
                        wz + rz,
                        0.0D,
                        0.0D,
                        0.0D
                ));
            } else {
                ++successfulColumns;
                // The nth water-drop column replaces the sound position with chance 1/n, so each
                // such column is equally likely to be the source.
                if (RANDOM.nextInt(successfulColumns) == 0) {
                    soundX = wx + rx;
                    soundY = terrain + 0.1F - (float)block.getBounds().minY;
                    soundZ = wz + rz;
                }

                mc.particleEngine.add(new ParticleWaterDrop(
                        world,
                        wx + rx,
                        terrain + 0.1F - (float)block.getBounds().minY,
                        wz + rz
                ));
            }
        }

        // The counter is read before it is bumped, so the chance of sound rises after each play:
        // 0 at 0, then 1/3, 2/3, and certain once the counter reaches 3.
        if (successfulColumns > 0 && RANDOM.nextInt(3) < rainSoundCounter++) {
            rainSoundCounter = 0;

            // Example: intensity 0.8 gives pitch 0.4, and a full-strength storm multiplies that by
            // 0.98.
            float pitchMul = intensity * 0.5F;
            if (selectedWeather == Weathers.OVERWORLD_STORM) {
                pitchMul *= (0.90F + WeatherAtmosphere.getLocalStormStrength() * 0.08F);
            }

            // Muffled when the rain source is above the camera and the camera is under cover
            if (soundY > camera.getY() + 1.0D
                    && world.getHeightValue(floor(camera.getX()), floor(camera.getZ()))
                    > floor(camera.getY())) {
                // The covered case uses a fixed 0.1 volume and half the pitch, without the storm
                // volume boost.
                world.playSoundEffect(null, SoundCategory.WEATHER_SOUNDS, soundX, soundY, soundZ, "ambient.weather.rain", 0.1F, pitchMul * 0.5F);
            } else {
                // At full storm strength the volume rises to 0.23.
                float vol = 0.2F;
                if (selectedWeather == Weathers.OVERWORLD_STORM) {
                    vol *= (1.0F + WeatherAtmosphere.getLocalStormStrength() * 0.15F);
                }
                world.playSoundEffect(null, SoundCategory.WEATHER_SOUNDS, soundX, soundY, soundZ, "ambient.weather.rain", vol, pitchMul);
            }
        }
    }

    private static int floor(double v) {
        // The cast truncates toward zero, so negative fractions need the step down; -0.5 casts to
        // 0 and returns -1.
        int i = (int) v;
        return v < i ? i - 1 : i;
    }
}
