package talvoto.btaweather.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;

import net.minecraft.client.render.RenderGlobal;
import net.minecraft.core.world.Dimension;
import net.minecraft.core.world.season.Seasons;
import net.minecraft.core.world.weather.Weathers;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import talvoto.btaweather.GameScene;
import talvoto.btaweather.WeatherConfig;

/** The game's cloud call draws the voxel clouds around the camera. */
class VoxelCloudsTest {
    /** The game's own clouds: a 16 by 16 grid of quads. */
    private static final long GAME_CLOUD_VERTICES = 16 * 16 * 4;

    @AfterEach
    void restore() {
        // The test changes cloudHeight through the game setting, so it is put back here.
        WeatherConfig.cloudHeight = 156;
    }

    static long frame(RenderGlobal clouds) {
        long before = GL11.vertexCount;
        clouds.renderClouds(0.5f);
        return GL11.vertexCount - before;
    }

    /** A season change retints every chunk; returns the frame right after it. */
    static long changeSeason(GameScene scene, RenderGlobal clouds) {
        // Going to fall and back makes a real season change, and the second frame falls inside the
        // retint pass.
        scene.world.seasonManager.setCurrentSeason(Seasons.OVERWORLD_FALL);
        frame(clouds);
        scene.world.seasonManager.setCurrentSeason(Seasons.OVERWORLD_SUMMER);
        return frame(clouds);
    }

    /** The last of enough frames for a retint pass over all 361 chunks, 32 a frame. */
    static long settled(RenderGlobal clouds) {
        long drawn = 0;
        // 361 chunks at 32 a frame need 12 frames (361 / 32 ≈ 11.3). The 15 frames leave a margin.
        for (int i = 0; i < 15; i++) drawn = frame(clouds);
        return drawn;
    }

    private static float chunkTint(String name) throws ReflectiveOperationException {
        // These tints are static floats on CloudVoxelChunk, read by name.
        Field field = CloudVoxelChunk.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getFloat(null);
    }

    @Test
    void cloudsFollowTheCloudFieldTheSeasonTheTimeAndTheWeather() throws Exception {
        GameScene scene = new GameScene(Dimension.OVERWORLD, Seasons.OVERWORLD_SUMMER, Weathers.OVERWORLD_RAIN, 2250.5, 0.5);
        RenderGlobal clouds = new RenderGlobal(scene.mc);
        long afterSeasonChange = changeSeason(scene, clouds);
        long cloudy = settled(clouds);
        // A frame in the middle of a retint draws fewer vertices than a settled one. The settled
        // frame must draw more than the game's 1024.
        assertTrue(afterSeasonChange < cloudy && cloudy > GAME_CLOUD_VERTICES, afterSeasonChange + " then " + cloudy);
        assertEquals(1.0f, chunkTint("seasonR"));
        assertEquals(0.85f, chunkTint("weatherDarken"), 1e-6f);

        scene.world.setWorldTime(12000);
        frame(clouds);
        assertEquals(0.28f, chunkTint("skyR"));
        assertEquals(1.0f, chunkTint("cloudAlpha"));

        // The game's cloud height setting reaches WeatherConfig on the next frame.
        scene.mc.gameSettings.cloudHeight.value = 200;
        frame(clouds);
        assertEquals(200, WeatherConfig.cloudHeight);

        // The season is changed again so that the count comes from a finished pass at the clear
        // place.
        scene.player.x = 1250.5;
        changeSeason(scene, clouds);
        assertTrue(settled(clouds) < cloudy, "a clear sky draws fewer");

        scene.mc.thePlayer = null;
        // Without a player the game's own 1024-vertex clouds are drawn.
        assertEquals(GAME_CLOUD_VERTICES, frame(clouds), "no player: the game's clouds");
        GameScene nether = new GameScene(new Dimension(-1), Seasons.OVERWORLD_SUMMER, null, 2250.5, 0.5);
        assertEquals(0, frame(new RenderGlobal(nether.mc)));
    }

    /**
     * A retint rebuilds up to the budget each frame until a frame finishes within it; chunks at
     * negative coordinates must each keep a slot of their own, or they evict each other and the
     * pass never ends.
     */
    @Test
    void aRetintPassEndsWhereChunkCoordinatesAreNegative() {
        GameScene scene = new GameScene(Dimension.OVERWORLD, Seasons.OVERWORLD_SUMMER, null, -2000.5, -300.5);
        RenderGlobal clouds = new RenderGlobal(scene.mc);
        changeSeason(scene, clouds);
        long full = settled(clouds);
        // One more frame drawing the same count shows that no chunk is still being rebuilt.
        assertEquals(full, frame(clouds), "the retint pass is over");
    }

    /** Every face of the volume mesh winds counter-clockwise seen from outside, as culling keeps it. */
    @Test
    void volumeMeshFacesWindTowardTheirNormals() {
        GameScene scene = new GameScene(Dimension.OVERWORLD, Seasons.OVERWORLD_WINTER, null, 0.5, 0.5);
        CloudVolumeField field = new CloudVolumeField();
        CloudVolumeMeshData mesh = new CloudVolumeMeshData();
        int[] facesPerAxis = new int[3];
        // Sixteen chunks along x at z 0 are meshed in turn, reusing one field and one mesh.
        for (int chunk = 0; chunk < 16; chunk++) {
            field.populate(scene.world, chunk, 0, 2, 0f, 0f);
            CloudVolumeMesher.buildMesh(field, mesh);
            float[] p = mesh.getPositions(), n = mesh.getNormals();
            for (int q = 0; q < mesh.getQuadCount(); q++) {
                // Each quad takes 12 floats, four corners of x, y and z. The normals use the same
                // layout.
                int a = q * 12;
                // The cross product of edges 0→1 and 0→2 points to the side from which the corners
                // run counter-clockwise.
                float ux = p[a + 3] - p[a], uy = p[a + 4] - p[a + 1], uz = p[a + 5] - p[a + 2];
                float vx = p[a + 6] - p[a], vy = p[a + 7] - p[a + 1], vz = p[a + 8] - p[a + 2];
                float[] cross = {uy * vz - uz * vy, uz * vx - ux * vz, ux * vy - uy * vx};
                // The faces are axis-aligned, so the cross product is non-zero on one axis only.
                int axis = cross[0] != 0 ? 0 : cross[1] != 0 ? 1 : 2;
                facesPerAxis[axis]++;
                assertTrue(cross[axis] * n[a + axis] > 0, "quad " + q + " on axis " + axis);
            }
        }
        // Every axis must have faces, or the winding check would leave that axis untested.
        assertTrue(facesPerAxis[0] > 0 && facesPerAxis[1] > 0 && facesPerAxis[2] > 0);
    }
}
