// Stand-in for the game's world: block ids and metadata in memory over flat generated ground, a
// height map, time and a celestial angle, a season manager, a weather manager, a biome per column,
// block light, and the weather effects, particles and sounds it is given, kept so a run can read
// what happened.
package net.minecraft.core.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.block.Block;
import net.minecraft.core.block.Blocks;
import net.minecraft.core.entity.Entity;
import net.minecraft.core.enums.LightLayer;
import net.minecraft.core.sound.SoundCategory;
import net.minecraft.core.world.biome.Biome;
import net.minecraft.core.world.biome.Biomes;
import net.minecraft.core.world.season.SeasonManager;
import net.minecraft.core.world.type.WorldType;
import net.minecraft.core.world.weather.Weather;
import net.minecraft.core.world.weather.WeatherManager;

public class World {
    public record PlayedSound(String name, double x, double y, double z, float volume, float pitch) {}

    private static final int HEIGHT = 256;

    public Dimension dimension;
    public WorldType worldType;
    public SeasonManager seasonManager = new SeasonManager();
    public WeatherManager weatherManager = new WeatherManager();

    public final List<Entity> weatherEffects = new ArrayList<>();
    public final List<String> particles = new ArrayList<>();
    public final List<PlayedSound> sounds = new ArrayList<>();

    /** Ground is stone below surfaceY - 1 and grass at it; set blocks override it. */
    private final int surfaceY;
    private final Map<Long, Integer> blocks = new HashMap<>();
    private final Map<Long, int[]> heights = new HashMap<>();
    private final List<int[]> lightSources = new ArrayList<>();
    private final Map<Long, Biome> biomes = new HashMap<>();
    private Biome defaultBiome = Biomes.OVERWORLD_PLAINS;
    private long worldTime;

    public World(Dimension dimension, WorldType worldType, int surfaceY) {
        this.dimension = dimension;
        this.worldType = worldType;
        this.surfaceY = surfaceY;
    }

    public long getWorldTime() {
        return worldTime;
    }

    public void setWorldTime(long time) {
        worldTime = time;
    }

    /** Fraction of a day, 0 at noon and 0.5 at midnight. */
    public float getCelestialAngle(float partialTicks) {
        float angle = ((worldTime % 24000L) + partialTicks) / 24000.0f;
        return angle - (float) Math.floor(angle);
    }

    public SeasonManager getSeasonManager() {
        return seasonManager;
    }

    public Weather getCurrentWeather() {
        return weatherManager.getCurrentWeather();
    }

    public int getHeightBlocks() {
        return HEIGHT;
    }

    public int getBlockId(int x, int y, int z) {
        if (y < 0 || y >= HEIGHT) return 0;
        Integer stored = blocks.get(key(x, y, z));
        if (stored != null) return stored & 0xFFFF;
        if (y < surfaceY - 1) return Blocks.STONE.id();
        return y == surfaceY - 1 ? Blocks.GRASS.id() : 0;
    }

    public int getBlockMetadata(int x, int y, int z) {
        Integer stored = blocks.get(key(x, y, z));
        return stored == null ? 0 : stored >>> 16;
    }

    public Block<?> getBlock(int x, int y, int z) {
        return Blocks.blocksList[getBlockId(x, y, z)];
    }

    public void setBlockAndMetadata(int x, int y, int z, int id, int meta) {
        if (y < 0 || y >= HEIGHT) return;
        blocks.put(key(x, y, z), id | meta << 16);
        heights.remove(column(x, z));
    }

    public boolean setBlockWithNotify(int x, int y, int z, int id) {
        setBlockAndMetadata(x, y, z, id, 0);
        // Always returns true and notifies nothing, where the game's world sends neighbour and
        // render updates and returns false if the block did not change.
        return true;
    }

    public void setBlockMetadata(int x, int y, int z, int meta) {
        setBlockAndMetadata(x, y, z, getBlockId(x, y, z), meta);
    }

    /** One above the highest block that is not air. */
    public int getHeightValue(int x, int z) {
        return columnHeights(x, z)[0];
    }

    /** One above the highest solid or liquid block, so thin layers such as snow do not count. */
    public int findTopSolidBlock(int x, int z) {
        return columnHeights(x, z)[1];
    }

    public boolean canBlockSeeTheSky(int x, int y, int z) {
        return y >= getHeightValue(x, z);
    }

    /** Plain rule: open sky while the weather precipitates. */
    public boolean canBlockBeRainedOn(int x, int y, int z) {
        Weather weather = getCurrentWeather();
        return weather != null && weather.isPrecipitation && canBlockSeeTheSky(x, y, z);
    }

    public void addLightSource(int x, int y, int z, int level) {
        lightSources.add(new int[] {x, y, z, level});
    }

    /** Sky light is 15 under open sky; block light falls by one a block from each source. */
    public int getSavedLightValue(LightLayer layer, int x, int y, int z) {
        if (layer == LightLayer.Sky) {
            // Sky light is never dimmed by leaves or water and never spreads sideways here, unlike
            // the game.
            return canBlockSeeTheSky(x, y, z) ? 15 : 0;
        }
        // A level 14 source two blocks east and one down gives 14 - 2 - 1 = 11 even through stone;
        // the game spreads light cell by cell and opaque blocks stop it.
        int light = 0;
        for (int[] s : lightSources) {
            light = Math.max(light, s[3] - Math.abs(s[0] - x) - Math.abs(s[1] - y) - Math.abs(s[2] - z));
        }
        return light;
    }

    public float getLightBrightness(int x, int y, int z) {
        int light = Math.max(getSavedLightValue(LightLayer.Sky, x, y, z), getSavedLightValue(LightLayer.Block, x, y, z));
        // Level 7 gives 0.05 + 0.95 * 7 / 15, about 0.49, on this straight ramp; the game reads a
        // curved brightness table instead.
        return 0.05f + 0.95f * light / 15.0f;
    }

    public Biome getBlockBiome(int x, int y, int z) {
        return biomes.getOrDefault(column(x, z), defaultBiome);
    }

    public void setBiome(int x, int z, Biome biome) {
        biomes.put(column(x, z), biome);
    }

    public void setDefaultBiome(Biome biome) {
        defaultBiome = biome;
    }

    public boolean addWeatherEffect(Entity entity) {
        weatherEffects.add(entity);
        return true;
    }

    public void spawnParticle(String name, double x, double y, double z, double motionX, double motionY, double motionZ, int data) {
        // Only the name is kept, while the game hands position, motion and data to its renderers.
        particles.add(name);
    }

    public void playSoundEffect(Entity player, SoundCategory category, double x, double y, double z, String sound, float volume, float pitch) {
        sounds.add(new PlayedSound(sound, x, y, z, volume, pitch));
    }

    private int[] columnHeights(int x, int z) {
        return heights.computeIfAbsent(column(x, z), c -> {
            int height = 0;
            int solid = 0;
            for (int y = HEIGHT - 1; y >= 0 && solid == 0; y--) {
                Block<?> block = getBlock(x, y, z);
                if (block == null) continue;
                if (height == 0) height = y + 1;
                if (block.getMaterial().isSolid() || block.getMaterial().isLiquid()) solid = y + 1;
            }
            return new int[] {height, solid};
        });
    }

    private static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    private static long column(int x, int z) {
        return (long) x << 32 | (z & 0xFFFFFFFFL);
    }
}
