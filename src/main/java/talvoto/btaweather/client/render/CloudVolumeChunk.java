/*
 * Builds and draws one cloud tile as an OpenGL display list. update fills a CloudVolumeField for
 * the tile, has CloudVolumeMesher turn it into quads in a CloudVolumeMeshData, and compiles those
 * into colored vertices. render then places the list relative to the camera. The static tint,
 * darken and alpha values are shared by every instance and are read only while a list is compiled,
 * so a tint change shows up only after update runs again. Callers use checkNeedUpdate, then update
 * when needsUpdate is true, then render.
 */
package talvoto.btaweather.client.render;

import talvoto.btaweather.WeatherConfig;

import net.minecraft.core.world.World;

import org.lwjgl.opengl.GL11;

public final class CloudVolumeChunk {

    /**
     * Season tint, shared by all chunks and multiplied into each vertex color at compile time.
     */
    private static float seasonR = 1.0F;
    private static float seasonG = 1.0F;
    private static float seasonB = 1.0F;

    private static float skyR    = 1.0F;
    private static float skyG    = 1.0F;
    private static float skyB    = 1.0F;

    /**
     * Base opacity, replaced by the fourth argument of setSkyTint.
     */
    private static float cloudAlpha = 0.94F;

    private static float weatherDarken = 1.0F;

    private final int displayListId;
    private final CloudVolumeField field;
    private final CloudVolumeMeshData mesh;

    private boolean needsUpdate = true;
    private boolean empty       = true;

    /**
     * Sentinel keys, so the first comparison against ordinary tile coordinates reports a change.
     */
    private int lastChunkX = Integer.MIN_VALUE;
    private int lastChunkZ = Integer.MIN_VALUE;
    private int lastQuality = Integer.MIN_VALUE;

    /**
     * World block origin of the tile, copied from the field after each populate and used as the
     * translation origin in render.
     */
    private int renderBaseX = 0;
    private int renderBaseY = 0;
    private int renderBaseZ = 0;

    public CloudVolumeChunk() {
        // Needs a current GL context, because a display list name is reserved here.
        displayListId = GL11.glGenLists(1);
        field = new CloudVolumeField();
        // Starts with room for 4096 vertices; the buffer grows if the mesher adds more.
        mesh = new CloudVolumeMeshData(4096);
    }

    public static void setSeasonTint(float r, float g, float b) {
        seasonR = r;
        seasonG = g;
        seasonB = b;
    }

    public static void setSkyTint(float r, float g, float b, float a) {
        skyR = r;
        skyG = g;
        skyB = b;
        cloudAlpha = a;
    }

    public static void setWeatherDarken(float darken) {
        weatherDarken = darken;
    }

    /**
     * Replaces the flag instead of combining it, so a call with unchanged keys clears a pending
     * update.
     */
    public void checkNeedUpdate(int chunkX, int chunkZ, int quality) {
        needsUpdate = chunkX != lastChunkX || chunkZ != lastChunkZ || quality != lastQuality;
    }

    public boolean needsUpdate() {
        return needsUpdate;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void forceUpdate() {
        lastChunkX = Integer.MIN_VALUE;
        lastChunkZ = Integer.MIN_VALUE;
        lastQuality = Integer.MIN_VALUE;
        needsUpdate = true;
        // Setting empty hides the old display list from render until update compiles a new one.
        empty = true;
    }

    public void update(World world, int chunkX, int chunkZ, int quality, float scrollX, float scrollZ) {
        lastChunkX = chunkX;
        lastChunkZ = chunkZ;
        lastQuality = quality;

        field.populate(world, chunkX, chunkZ, quality, scrollX, scrollZ);

        renderBaseX = field.getBaseWorldX();
        renderBaseY = field.getBaseWorldY();
        renderBaseZ = field.getBaseWorldZ();

        CloudVolumeMesher.buildMesh(field, mesh);
        compileDisplayList();

        needsUpdate = false;
    }

    /**
     * Culling uses horizontal distance only and ignores dy, so a tile with dx = 100 and dz = 0
     * gives distSqr = 10000 whatever its height.
     */
    public void render(double camX, double camY, double camZ, float maxDistSqr) {
        if (empty) return;

        // Subtracting in double before narrowing keeps the offset small and precise even when
        // world coordinates are large.
        float dx = (float) (renderBaseX - camX);
        float dy = (float) (renderBaseY - camY);
        float dz = (float) (renderBaseZ - camZ);

        float distSqr = dx * dx + dz * dz;
        if (distSqr > maxDistSqr) return;

        GL11.glPushMatrix();
        GL11.glTranslatef(dx, dy, dz);
        // The list's vertices are scaled uniformly about the tile origin after the translation.
        GL11.glScalef(WeatherConfig.cloudScale, WeatherConfig.cloudScale, WeatherConfig.cloudScale);
        GL11.glCallList(displayListId);
        GL11.glPopMatrix();
    }

    private void compileDisplayList() {
        GL11.glNewList(displayListId, GL11.GL_COMPILE);
        // Begin and end run even with no vertices, so an empty mesh still replaces the previous
        // list contents.
        GL11.glBegin(GL11.GL_QUADS);

        int count = mesh.getVertexCount();
        empty = count <= 0;

        if (!empty) {
            float[] p = mesh.getPositions();
            float[] n = mesh.getNormals();
            float[] brightness = mesh.getBrightness();

            for (int i = 0; i < count; i++) {
                int idx3 = i * 3;

                float nx = n[idx3];
                float ny = n[idx3 + 1];
                float nz = n[idx3 + 2];
                float shade = brightness[i];

                // Upward normals get full light and sideways or downward ones are darkened, e.g.
                // ny = 1 gives 1.0 and ny <= 0 gives 0.74.
                float underbelly = 0.74F + Math.max(0.0F, ny) * 0.26F;

                // The per-channel base factors give a slightly blue white before tinting.
                float r = 0.76F * shade * underbelly;
                float g = 0.82F * shade * underbelly;
                float b = 0.90F * shade * underbelly;

                r *= seasonR * skyR * weatherDarken;
                g *= seasonG * skyG * weatherDarken;
                b *= seasonB * skyB * weatherDarken;

                float alpha = cloudAlpha;
                // For the default 0.94 alpha, an upward face keeps 0.94 and a downward face gets
                // 0.94 * 0.92 = 0.8648; the clamp matters when setSkyTint passes a value above 1.
                alpha *= 0.92F + Math.max(0.0F, ny) * 0.08F;
                if (alpha > 1.0F) alpha = 1.0F;

                GL11.glColor4f(r, g, b, alpha);
                GL11.glNormal3f(nx, ny, nz);
                GL11.glVertex3f(p[idx3], p[idx3 + 1], p[idx3 + 2]);
            }
        }

        GL11.glEnd();
        GL11.glEndList();
    }
}
