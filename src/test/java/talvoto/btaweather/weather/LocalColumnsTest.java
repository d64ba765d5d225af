package talvoto.btaweather.weather;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Random;

import talvoto.btaweather.WeatherConfig;
import talvoto.btaweather.util.CloudData;

import net.minecraft.core.block.Blocks;
import net.minecraft.core.world.Dimension;
import net.minecraft.core.world.World;
import net.minecraft.core.world.biome.Biome;
import net.minecraft.core.world.biome.Biomes;
import net.minecraft.core.world.chunk.Chunk;
import net.minecraft.core.world.season.Season;
import net.minecraft.core.world.season.Seasons;
import net.minecraft.core.world.type.WorldType;
import net.minecraft.core.world.weather.Weathers;
import net.minecraft.core.world.wind.WindProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The game's rain and snow calls follow the local cloud weather. */
class LocalColumnsTest {
    private static final int SNOW = Blocks.LAYER_SNOW.id();
    /**
     * Static settings shared with other tests are captured when the test object is built, so
     * restore() can put them back.
     */
    private final boolean localWeather = WeatherConfig.localWeather;
    private final float scrollX = CloudData.currentCloudScrollX;
    private final float scrollZ = CloudData.currentCloudScrollZ;

    /** Rolls 0, so every roll succeeds, and counts the rolls. */
    private static final class Dice extends Random {
        int rolls;

        /**
         * Only nextInt(int) is fixed. A roll through any other Random method would be neither
         * forced nor counted.
         */
        @Override
        public int nextInt(int bound) {
            rolls++;
            return 0;
        }
    }

    @BeforeEach
    void noScrollPublished() {
        // Local weather on and the scroll zeroed, so which columns precipitate depends only on
        // world time, as world() assumes.
        WeatherConfig.localWeather = true;
        CloudData.setWindScroll(0.0f, 0.0f);
    }

    @AfterEach
    void restore() {
        WeatherConfig.localWeather = localWeather;
        CloudData.setWindScroll(scrollX, scrollZ);
    }

    /**
     * Snowing at full power, no scroll published and time 8000: the clouds have drifted 8 units on
     * Z, and in a winter columns 12, 8 and 12, 3 precipitate and 2, 8 does not (at time 0 none does).
     */
    private static World world(Season season) {
        World world = new World(Dimension.OVERWORLD, new WorldType(64, new WindProvider()), 64);
        world.seasonManager.setCurrentSeason(season);
        world.weatherManager.setWeather(Weathers.OVERWORLD_SNOW, 1.0f, 1.0f);
        world.setWorldTime(8000);
        return world;
    }

    @Test
    void rainFallsOnlyUnderRainClouds() {
        World world = world(Seasons.OVERWORLD_WINTER);
        assertTrue(world.canBlockBeRainedOn(12, 64, 8));
        assertFalse(world.canBlockBeRainedOn(2, 64, 8));
        // Under the clouds the game still decides: a roof keeps the rain off.
        world.setBlockWithNotify(12, 70, 8, Blocks.STONE.id());
        assertFalse(world.canBlockBeRainedOn(12, 64, 8));
        // With local weather off the game's own check applies again, and the clear column is
        // rained on.
        WeatherConfig.localWeather = false;
        assertTrue(world.canBlockBeRainedOn(2, 64, 8));
    }

    @Test
    void snowSettlesOnlyWhereTheLocalWeatherIsSnow() {
        // A winter without deeper snow: layers thicken here for the glacier alone.
        World world = world(new Season("mod:winter.mild", false, false, Map.of(Weathers.OVERWORLD_SNOW, 0.6f)));
        world.setDefaultBiome(Biomes.OVERWORLD_GLACIER);
        // Plains at 12, 3 make this the rain column: it precipitates, but not as snow.
        world.setBiome(12, 3, Biomes.OVERWORLD_PLAINS);
        Dice dice = new Dice();
        // 12, 8 comes twice. The first update lays a layer and the second thickens it to metadata
        // 1 over the glacier.
        for (int[] c : new int[][] {{12, 8}, {2, 8}, {12, 3}, {12, 8}}) {
            Weathers.OVERWORLD_SNOW.doEnvironmentUpdate(world, dice, c[0], c[1]);
        }
        // Laid, then thickened; the clear and the rain column get none.
        assertEquals(SNOW, world.getBlockId(12, 64, 8));
        assertEquals(1, world.getBlockMetadata(12, 64, 8));
        assertEquals(0, world.getBlockId(2, 64, 8));
        assertEquals(0, world.getBlockId(12, 64, 3));
        // The chunk load effect must also skip the clear and the rain column.
        Weathers.OVERWORLD_SNOW.doChunkLoadEffect(world, new Chunk(world, 0, 0));
        assertEquals(SNOW, world.getBlockId(10, 64, 10));
        assertEquals(0, world.getBlockId(2, 64, 8));
        assertEquals(0, world.getBlockId(12, 64, 3));
    }

    @Test
    void snowRollsFirstKeepsOffTorchLightAndIceAndWaterFreezesFromTheShore() {
        World world = world(Seasons.OVERWORLD_WINTER_ENDLESS);
        // A biome that blocks snow. Its update must still consume a roll.
        world.setBiome(20, 20, new Biome(false, Weathers.OVERWORLD_SNOW));
        // Column 0, 0 is 4 blocks from this light and -1, 0 is 5. Only the nearer one stays bare.
        world.addLightSource(4, 64, 0, 14);
        // Snow must not settle on ice.
        world.setBlockWithNotify(0, 63, 5, Blocks.ICE.id());
        for (int x = 38; x <= 42; x++) {
            for (int z = 38; z <= 42; z++) world.setBlockWithNotify(x, 63, z, Blocks.FLUID_WATER_STILL.id());
        }
        // Still water with metadata 1 on the pond's edge, which must not freeze.
        world.setBlockAndMetadata(38, 63, 40, Blocks.FLUID_WATER_STILL.id(), 1);
        Dice dice = new Dice();
        // -1, 0 comes twice, so the second update thickens its layer.
        for (int[] c : new int[][] {{20, 20}, {0, 0}, {-1, 0}, {-1, 0}, {0, 5}, {40, 40}, {38, 40}, {42, 40}}) {
            Weathers.OVERWORLD_SNOW.doEnvironmentUpdate(world, dice, c[0], c[1]);
        }
        // The column with no snow weather still took its roll.
        assertEquals(8, dice.rolls);
        assertEquals(0, world.getBlockId(0, 64, 0));
        // Past the torch's reach snow lies, and thickens in a deeper-snow season.
        assertEquals(SNOW, world.getBlockId(-1, 64, 0));
        assertEquals(1, world.getBlockMetadata(-1, 64, 0));
        assertEquals(0, world.getBlockId(0, 64, 5));
        // Only still water next to a solid block freezes.
        assertEquals(Blocks.FLUID_WATER_STILL.id(), world.getBlockId(40, 63, 40));
        assertEquals(Blocks.FLUID_WATER_STILL.id(), world.getBlockId(38, 63, 40));
        assertEquals(Blocks.ICE.id(), world.getBlockId(42, 63, 40));
        Weathers.OVERWORLD_SNOW.doChunkLoadEffect(world, new Chunk(world, 0, 0));
        // On chunk load too, the lit column and the iced one stay bare.
        assertEquals(0, world.getBlockId(0, 64, 0));
        assertEquals(0, world.getBlockId(0, 64, 5));
        assertEquals(SNOW, world.getBlockId(8, 64, 8));
        // At power 0.6 no snow falls.
        world.weatherManager.setWeather(Weathers.OVERWORLD_SNOW, 0.6f, 1.0f);
        Weathers.OVERWORLD_SNOW.doEnvironmentUpdate(world, dice, 30, 30);
        assertEquals(0, world.getBlockId(30, 64, 30));
    }
}
