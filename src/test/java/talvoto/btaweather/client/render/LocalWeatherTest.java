/*
 * Checks that local rain, snow and storms are drawn, splashed, heard and struck only where their
 * column has precipitation. Every test starts from ticked, which builds a rainy overworld scene at
 * a chosen x, lays a pond in front of the player and runs a hundred game ticks with a
 * WorldRenderer updated after each one. Drawing is measured in vertices through rainFrame, and the
 * sound and bolt checks read the world's recorded sounds and weather effects. WeatherConfig is
 * static and shared by every test, so the switches one test changes are put back after it.
 */
package talvoto.btaweather.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.entity.particle.Particle;
import net.minecraft.client.entity.particle.ParticleSmoke;
import net.minecraft.client.entity.particle.ParticleWaterDrop;
import net.minecraft.client.render.WorldRenderer;
import net.minecraft.client.render.tessellator.Tessellator;
import net.minecraft.core.block.Blocks;
import net.minecraft.core.entity.Entity;
import net.minecraft.core.entity.EntityLightning;
import net.minecraft.core.world.Dimension;
import net.minecraft.core.world.World;
import net.minecraft.core.world.season.Season;
import net.minecraft.core.world.season.Seasons;
import net.minecraft.core.world.weather.Weathers;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import talvoto.btaweather.GameScene;
import talvoto.btaweather.WeatherConfig;

/** Rain, snow and storms drawn, splashed, heard and struck only under their clouds. */
class LocalWeatherTest {
    /** With the generated maps and little wind scroll, a storm falls here and the sky is dry at x 0.5. */
    static final double STORM_X = 466.5;

    /**
     * Runs after each test, because the tests turn WeatherConfig switches off or change the
     * lightning chance, and those static values would otherwise carry into the next test.
     */
    @AfterEach
    void restore() {
        WeatherConfig.localWeather = true;
        WeatherConfig.stormMass = true;
        WeatherConfig.rainDrifts = true;
        WeatherConfig.waterCircles = true;
        WeatherConfig.lightningChance = 1000;
    }

    /** A scene after a hundred game ticks, with a sky-open pond in front of the player. */
    static GameScene ticked(Season season, double x, WorldRenderer[] renderer) {
        // The global weather is rain at every x, so whether anything falls here depends only on
        // the local fields at x.
        GameScene scene = new GameScene(Dimension.OVERWORLD, season, Weathers.OVERWORLD_RAIN, x, 0.5);
        // An 8 by 8 pond at y 63, from x-10 to x-3 and z -4 to 3, so it lies just short of the
        // player's column.
        for (int dx = -10; dx < -2; dx++) {
            for (int dz = -4; dz < 4; dz++) {
                scene.world.setBlockWithNotify((int) x + dx, 63, dz, Blocks.FLUID_WATER_STILL.id());
            }
        }
        // The renderer goes back through slot 0 of the array so the caller gets it along with the
        // scene; each call replaces the one from the call before.
        renderer[0] = new WorldRenderer(scene.mc);
        for (int i = 0; i < 100; i++) {
            scene.mc.runTick();
            renderer[0].updateRenderer();
        }
        return scene;
    }

    /**
     * GL11.vertexCount is a running total, so the difference over one renderRainSnow call is what
     * that frame drew; 0 means nothing was drawn.
     */
    private static long rainFrame(WorldRenderer renderer) {
        long before = GL11.vertexCount;
        renderer.renderRainSnow(0.5f);
        return GL11.vertexCount - before;
    }

    @Test
    void sheetsStormsAndRipplesDrawOnlyUnderPrecipitation() {
        WorldRenderer[] renderer = new WorldRenderer[1];
        GameScene storm = ticked(Seasons.OVERWORLD_SUMMER, STORM_X, renderer);
        // Each count drops one more layer: all has storm mass, drifts, ripples and sheets;
        // withRipples keeps ripples and sheets; sheets keeps sheets alone. The strict inequalities
        // mean each layer that was dropped drew something.
        long all = rainFrame(renderer[0]);
        WeatherConfig.stormMass = false;
        WeatherConfig.rainDrifts = false;
        long withRipples = rainFrame(renderer[0]);
        WeatherConfig.waterCircles = false;
        long sheets = rainFrame(renderer[0]);
        assertTrue(all > withRipples && withRipples > sheets && sheets > 0, all + " > " + withRipples + " > " + sheets);

        // A roof over the pond leaves no water open to the sky.
        for (int dx = -10; dx < -2; dx++) {
            // The stone roof at y 80 covers exactly the pond's area, 17 blocks above its water.
            for (int dz = -4; dz < 4; dz++) storm.world.setBlockWithNotify((int) STORM_X + dx, 80, dz, Blocks.STONE.id());
        }
        long roofedSheets = rainFrame(renderer[0]);
        WeatherConfig.waterCircles = true;
        // Turning ripples back on must add no vertices, so ripples only form on water open to the
        // sky.
        assertEquals(roofedSheets, rainFrame(renderer[0]), "no ripples under a roof");

        // The same stormy x in an endless winter, with a new scene and renderer.
        ticked(Seasons.OVERWORLD_WINTER_ENDLESS, STORM_X, renderer);
        assertTrue(rainFrame(renderer[0]) > 0, "snow sheets");

        // At x 0.5 the column is dry, so nothing is drawn until local weather is off and the game
        // draws its own global rain.
        ticked(Seasons.OVERWORLD_SUMMER, 0.5, renderer);
        assertEquals(0, rainFrame(renderer[0]), "a dry sky");
        WeatherConfig.localWeather = false;
        assertTrue(rainFrame(renderer[0]) > 0, "the game's rain");
    }

    @Test
    void rainSplashesSmokesOverLavaAndIsHeardQuieterUnderCover() {
        WorldRenderer[] renderer = new WorldRenderer[1];
        GameScene scene = ticked(Seasons.OVERWORLD_SUMMER, STORM_X, renderer);
        int x = (int) STORM_X;
        // A strip of lava one block wide at x+3, from z -10 to 10, level with the pond.
        for (int dz = -10; dz <= 10; dz++) scene.world.setBlockWithNotify(x + 3, 63, dz, Blocks.FLUID_LAVA_STILL.id());
        List<Particle> particles = scene.mc.particleEngine.particles;
        renderer[0].addRainParticles();
        assertTrue(particles.stream().anyMatch(p -> p instanceof ParticleWaterDrop));
        // Smoke is only allowed over the lava strip: its x, floored, must be x+3.
        assertTrue(particles.stream().filter(p -> p instanceof ParticleSmoke).allMatch(p -> (int) Math.floor(p.x) == x + 3));
        assertTrue(particles.stream().anyMatch(p -> p instanceof ParticleSmoke));
        // The game's splashes sit in the middle of their block; the mod's are scattered.
        assertTrue(particles.stream().noneMatch(p -> p.x % 1.0 == 0.5 && p.z % 1.0 == 0.5));
        // The chance to play is 0 on the tick after a sound, then rises until one plays.
        List<World.PlayedSound> sounds = scene.world.sounds;
        // A sound is counted as played when the world's sound list grows during one
        // addRainParticles call.
        boolean playedLastTick = false;
        int ticksHeard = 0;
        for (int tick = 0; tick < 20; tick++) {
            int heard = sounds.size();
            renderer[0].addRainParticles();
            boolean played = sounds.size() > heard;
            assertFalse(played && playedLastTick, "a sound on two ticks in a row");
            if (played) ticksHeard++;
            playedLastTick = played;
        }
        assertTrue(ticksHeard > 0, "the rain is heard");
        // The last sound played in the open becomes the baseline for the covered check.
        World.PlayedSound open = sounds.get(sounds.size() - 1);
        assertEquals("ambient.weather.rain", open.name());

        // A stone roof at y 68 over 21 by 21 blocks centred on the player's column covers both the
        // pond and the lava.
        for (int dx = -10; dx <= 10; dx++) {
            for (int dz = -10; dz <= 10; dz++) scene.world.setBlockWithNotify(x + dx, 68, dz, Blocks.STONE.id());
        }
        int heard = scene.world.sounds.size();
        // Ticks until a new sound is added or 20 ticks pass; if none plays, covered is the open
        // sound again and the volume check fails.
        for (int tick = 0; scene.world.sounds.size() == heard && tick < 20; tick++) {
            scene.mc.runTick();
            renderer[0].updateRenderer();
            renderer[0].addRainParticles();
        }
        World.PlayedSound covered = scene.world.sounds.get(scene.world.sounds.size() - 1);
        assertTrue(covered.volume() < open.volume(), covered.volume() + " under cover, " + open.volume() + " in the open");
    }

    @Test
    void boltsStrikeStormColumnsNearAPlayerInAThunderstorm() {
        // A chance of 20 for this test only; restore puts 1000 back.
        WeatherConfig.lightningChance = 20;
        WorldRenderer[] renderer = new WorldRenderer[1];
        GameScene dry = ticked(Seasons.OVERWORLD_SUMMER, 0.5, renderer);
        // A dry column gets no bolts after its hundred ticks.
        assertTrue(dry.world.weatherEffects.isEmpty());

        GameScene storm = ticked(Seasons.OVERWORLD_SUMMER, STORM_X, renderer);
        // Each bolt is a roll, so a few hundred more ticks make one all but certain.
        for (int tick = 0; storm.world.weatherEffects.isEmpty() && tick < 400; tick++) {
            storm.mc.runTick();
            renderer[0].updateRenderer();
        }
        assertFalse(storm.world.weatherEffects.isEmpty());
        for (Entity bolt : storm.world.weatherEffects) {
            assertTrue(bolt instanceof EntityLightning);
            // Every bolt lies in a square of half-width lightningRadius + 1 around the player's
            // column at x STORM_X, z 0.
            assertTrue(Math.abs(bolt.x - STORM_X) <= WeatherConfig.lightningRadius + 1 && Math.abs(bolt.z) <= WeatherConfig.lightningRadius + 1);
        }
    }

    /** However long the game runs, a distant storm mass stays on its far-field cell. */
    @Test
    void aStormMassStaysOnItsCellLateInAGame() throws ReflectiveOperationException {
        // A private static method, so it is made accessible and invoked with a null receiver.
        Method addMass = DistantStormMassRenderer.class.getDeclaredMethod("addMassForCell", Tessellator.class,
                int.class, int.class, int.class, int.class, int.class, float.class, float.class, float.class,
                float.class, float.class, float.class, float.class, boolean.class, int.class, float.class, float.class);
        Field vertices = Tessellator.class.getDeclaredField("vertices");
        addMass.setAccessible(true);
        vertices.setAccessible(true);
        Tessellator tess = new Tessellator();
        // A thunder cell at 0..12 seen from 200 blocks, three game hours in.
        addMass.invoke(null, tess, 0, 0, 70, 12, 156, 200f, 70f, 0f, 1f, 1f, 1f, 0f, true, 216000, 0f, 1f);
        // The first vertices are read as x, y, z triples: v[0] and v[3] are the x of the first
        // two, v[2] and v[8] the z of the first and third.
        float[] v = (float[]) vertices.get(tess);
        // The first quad is the top shelf, a square around the mass's centre.
        float centerX = (v[0] + v[3]) / 2, centerZ = (v[2] + v[8]) / 2;
        // The cell spans 0 to 12, so its centre is 6; the 12.5 margin allows up to about one cell
        // width of offset, not the drift of three game hours of wind.
        assertTrue(Math.abs(centerX - 6) <= 12.5f && Math.abs(centerZ - 6) <= 12.5f, centerX + ", " + centerZ);
    }
}
