package talvoto.btaweather.client.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import net.minecraft.client.render.FogManager;
import net.minecraft.client.render.WorldRenderer;
import net.minecraft.core.util.phys.Vec3;
import net.minecraft.core.world.Dimension;
import net.minecraft.core.world.season.Seasons;
import net.minecraft.core.world.weather.Weather;
import net.minecraft.core.world.weather.Weathers;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import talvoto.btaweather.GameScene;

/** A storm at the player greys the game's sky and fog, closes the fog in and dims the light; a clear sky leaves them. */
class LocalAtmosphereTest {
    /** The game's own sky, horizon and fog colours at noon. */
    private static final float[][] GAME = {{0.45f, 0.65f, 1.0f}, {0.65f, 0.8f, 1.0f}, {0.77f, 0.87f, 1.04f}};

    /** 300 game ticks as the game runs them, ending near noon; returns the scene's fog manager. */
    private static FogManager play(GameScene scene) {
        // The renderer and the fog manager are stepped on every tick, as the game steps them, so
        // that eased values have time to settle over the 300 ticks.
        WorldRenderer renderer = new WorldRenderer(scene.mc);
        FogManager fog = new FogManager(scene.mc);
        for (int tick = 0; tick < 300; tick++) {
            scene.mc.runTick();
            renderer.updateRenderer();
            // Every read in these tests uses the same partial tick, 0.5, so all the colours are
            // taken at one moment.
            fog.updateFogColor(0.5f);
            fog.updateBrightness();
        }
        return fog;
    }

    /** Sky, horizon and fog colours as the game reads them, then the fog manager's colour. */
    private static float[][] colours(GameScene scene, FogManager fog) {
        // The order is sky, horizon, world fog and then the fog manager, which the checks below
        // index as 0 to 3.
        return new float[][] {rgb(scene.world.getSkyColor(scene.mc.activeCamera, 0.5f)),
            rgb(scene.world.getDimensionColor(scene.mc.activeCamera, 0.5f)),
            rgb(scene.world.getFogColor(scene.mc.activeCamera, 0.5f)), {fog.fogRed, fog.fogGreen, fog.fogBlue}};
    }

    private static float[] rgb(Vec3 v) {
        return new float[] {(float) v.x, (float) v.y, (float) v.z};
    }

    /**
     * setupFog leaves its result in GL11's fog fields, and this reads the end straight back. The
     * same call also sets GL11.fogStart.
     */
    private static float fogEnd(FogManager fog, float distance) {
        fog.setupFog(0, distance, 0.5f);
        return GL11.fogEnd;
    }

    @Test
    void aStormAtThePlayerGreysTheSkyClosesTheFogInAndDimsTheLight() {
        // No rain, storm or fog anywhere near here in this season.
        GameScene clear = new GameScene(Dimension.OVERWORLD, Seasons.PARADISE_GOLD, null, 460.5, 0.5);
        FogManager fog = play(clear);
        float[][] c = colours(clear, fog);
        // Index 3 is checked against the game's fog colour too, because a clear sky must leave the
        // fog manager's colour as the world gives it.
        for (int i = 0; i < 4; i++) assertArrayEquals(GAME[Math.min(i, 2)], c[i], 1e-6f, "colour " + i);
        assertEquals(1.0f, fog.fogBrightness, 1e-6f);
        // Under a clear sky the fog ends exactly at the distance passed in.
        assertEquals(128.0f, fogEnd(fog, 128));
        assertEquals(32.0f, GL11.fogStart);
        assertEquals(1.0f, clear.world.getLightBrightness(460, 64, 0));

        GameScene storm = new GameScene(Dimension.OVERWORLD, Seasons.OVERWORLD_SUMMER, Weathers.OVERWORLD_RAIN, 466.5, 0.5);
        fog = play(storm);
        c = colours(storm, fog);
        // The fog manager greys again what the world's fog colour gives it.
        for (int i = 0; i < 4; i++) {
            // The fog manager is measured against the storm-greyed world fog, so it passes only if
            // it greys that colour a second time.
            float[] game = i < 3 ? GAME[i] : c[2];
            String seen = "colour " + i + ": " + Arrays.toString(c[i]);
            // Darker means under 60% of the reference luminance, and duller means under 90% of its
            // spread.
            assertTrue(luminance(c[i]) < luminance(game) * 0.6f, seen);
            assertTrue(spread(c[i]) < spread(game) * 0.9f, seen);
        }
        // Below the light at the camera, which the game alone eases toward.
        assertTrue(fog.fogBrightness < storm.world.getLightBrightness(466, 64, 0) * 0.9f, "brightness " + fog.fogBrightness);
        float end = fogEnd(fog, 128);
        assertTrue(12.0f < end && end < 100.0f, "fog end " + end);
        // The value 12 is both the lower bound above and the exact result for a 16-block view.
        assertEquals(12.0f, fogEnd(fog, 16));
        // Inside the storm's cloud the fog closes in further, to no less than 5 blocks.
        storm.player.y = 158;
        float inCloud = fogEnd(fog, 128);
        // In the cloud the fog end must be under a quarter of the fog end outside it.
        assertTrue(5.0f < inCloud && inCloud < end / 4, "fog end in the cloud " + inCloud);
        assertEquals(5.0f, fogEnd(fog, 16));
        storm.player.y = 64;

        // Sky-lit blocks lose at most 38% at the player, less further out and nothing past 48
        // blocks; blocks under ground keep the game's light.
        assertEquals(0.62f, storm.world.getLightBrightness(466, 64, 0), 1e-6f);
        // This point is 20 blocks from the player along x.
        float at20 = storm.world.getLightBrightness(486, 64, 0);
        assertTrue(0.7f < at20 && at20 < 0.8f, "light 20 blocks away " + at20);
        // This point is 49 blocks out, one past the 48 where the dimming stops.
        assertEquals(1.0f, storm.world.getLightBrightness(515, 64, 0));
        assertEquals(0.05f, storm.world.getLightBrightness(466, 40, 0), 1e-6f);
    }

    /**
     * The weights sum to 1. For the game's sky, 0.45, 0.65 and 1.0 give 0.135 + 0.3835 + 0.11 =
     * 0.6285.
     */
    private static float luminance(float[] c) {
        return c[0] * 0.30f + c[1] * 0.59f + c[2] * 0.11f;
    }

    /** Colourfulness: how far the channels lie apart against the brightest. */
    private static float spread(float[] c) {
        // For the game's sky the spread is (1.0 - 0.45) / 1.0 = 0.55, and a pure grey gives 0.
        // Black gives 0/0, which is NaN and fails every comparison.
        return (Math.max(c[0], Math.max(c[1], c[2])) - Math.min(c[0], Math.min(c[1], c[2]))) / Math.max(c[0], Math.max(c[1], c[2]));
    }

    /**
     * WeatherAtmosphere keeps a storm or fog past the strength it is entered at: a storm column
     * enters storm at 0.20; storm holds above 0.15 over a storm or rain column and above 0.14
     * over any other; a dry column enters fog at 0.36 and holds it above 0.22.
     */
    @Test
    void stormAndFogAreLeftAtALowerStrengthThanTheyAreEnteredAt() throws ReflectiveOperationException {
        // The parameters are the column's weather, storm strength, fog strength and whether it
        // rains there. It is invoked on null because it is static.
        Method select = WeatherAtmosphere.class.getDeclaredMethod("stabilizeSelectedWeather", Weather.class, float.class, float.class, boolean.class);
        Field selected = WeatherAtmosphere.class.getDeclaredField("selectedWeather");
        select.setAccessible(true);
        selected.setAccessible(true);
        Weather rain = Weathers.OVERWORLD_RAIN, storm = Weathers.OVERWORLD_STORM, fog = Weathers.OVERWORLD_FOG;
        Weather blood = Weathers.OVERWORLD_RAIN_BLOOD;
        // Each row: the last selection, the column's weather, storm and fog strength, whether it
        // rains there, and the selection expected.
        Object[][] rows = {
            {rain, storm, 0.20f, 0f, true, storm}, {rain, storm, 0.19f, 0f, true, rain}, {rain, storm, 0f, 0f, false, null},
            {storm, rain, 0.16f, 0f, true, storm}, {storm, rain, 0.15f, 0f, true, rain}, {rain, rain, 0.5f, 0f, true, rain},
            {storm, blood, 0.15f, 0f, true, storm}, {storm, blood, 0.14f, 0f, true, null},
            {null, rain, 0f, 0.36f, false, fog}, {null, rain, 0f, 0.35f, false, null},
            {fog, rain, 0f, 0.23f, false, fog}, {fog, rain, 0f, 0.22f, false, null}, {fog, blood, 0f, 0.5f, true, null},
        };
        // selectedWeather is static, so it outlives this test. It is saved here and put back even
        // when a row fails.
        Object before = selected.get(null);
        try {
            for (int i = 0; i < rows.length; i++) {
                Object[] row = rows[i];
                selected.set(null, row[0]);
                // assertSame requires the exact Weathers constant, or null where no storm or fog
                // is kept.
                assertSame(row[5], select.invoke(null, row[1], row[2], row[3], row[4]), "row " + i);
            }
        } finally {
            selected.set(null, before);
        }
    }
}
