/*
 * Builds and draws cloud geometry for one 16×32×16 block of packed voxel data, caching it in three
 * OpenGL display lists. The legacy pass emits untextured crossed quads for each surface voxel. At
 * higher cloud quality, a soft pass and a core pass emit textured puff clusters, each centred on
 * one best-scoring anchor voxel per grid cell. A caller checks checkNeedUpdate and needsUpdate,
 * calls update with the voxel array to recompile all three lists, and then calls the render
 * methods, which translate and scale the stored lists. Colours mix each voxel's light, wetness and
 * thunder bits with static tints shared by all chunks, and one static Random, reseeded from world
 * position before each voxel or anchor, supplies the jitter.
 */
package talvoto.btaweather.client.render;

import talvoto.btaweather.WeatherConfig;

import java.util.Random;

import org.lwjgl.opengl.GL11;

public class CloudVoxelChunk {
    // Marks a voxel cell that holds no cloud.
    public static final short EMPTY = (short)-4096;
    private static final float[] RAIN_TINT = new float[]{0.259f, 0.29f, 0.29f};
    private static final float[] CLOUD_TINT = new float[]{0.588f, 0.69f, 0.827f};
    /**
     * One generator is shared by every chunk, and computeColor and the draw helpers read from it
     * in a fixed order after each setSeed. Adding, removing or reordering a nextFloat call shifts
     * the jitter of everything drawn after it, and calls from more than one thread would
     * interleave sequences.
     */
    private static final Random rand = new Random(0L);

    /**
     * Texture coordinates stop short of 0 and 1, so each puff quad samples only the inner 0.93 of
     * the texture on each axis.
     */
    private static final float UV_MIN = 0.035f;
    private static final float UV_MAX = 0.965f;

    /**
     * These static tints are read only inside computeColor during compilation and are baked into
     * the display lists as glColor4f calls, so a change shows only after a chunk is recompiled.
     */
    private static float seasonR = 1.0f;
    private static float seasonG = 1.0f;
    private static float seasonB = 1.0f;
    private static float skyR = 1.0f;
    private static float skyG = 1.0f;
    private static float skyB = 1.0f;
    private static float cloudAlpha = 0.9f;
    private static float weatherDarken = 1.0f;

    /**
     * The constructor allocates these three display list names, so it must run with a current
     * OpenGL context.
     */
    private final int legacyListID;
    private final int softListID;
    private final int coreListID;

    /**
     * Each empty flag turns false only once its list receives at least one quad, and its render
     * method draws nothing while the flag is true.
     */
    private boolean needsUpdate = true;
    private boolean legacyEmpty = true;
    private boolean softEmpty = true;
    private boolean coreEmpty = true;

    /**
     * These hold the chunk coordinates of the last compiled data, which the compile passes also
     * use to turn local voxel positions into world positions for seeding. Integer.MIN_VALUE marks
     * an unbuilt chunk, so checkNeedUpdate reports a change for any other coordinate.
     */
    private int lastChunkX = Integer.MIN_VALUE;
    private int lastChunkZ = Integer.MIN_VALUE;

    /**
     * Camera-relative origin of this chunk's lists, set by setRenderPos as the chunk coordinate
     * times 32.
     */
    private int renderX;
    private int renderZ;

    /**
     * Per-instance scratch output of computeColor. Each draw helper reads it right after the
     * computeColor call that filled it, so no other computeColor call may come in between.
     */
    private static final class ColorData {
        float r;
        float g;
        float b;
        float a;
    }

    /**
     * Holds a chosen anchor's local position, index and packed value, plus the neighbourhood
     * measurements findBestAnchor scored it on. The cluster drawers size clusters from enclosure,
     * radiusX, radiusZ, vertical and plateau.
     */
    private static final class AnchorData {
        int x;
        int y;
        int z;
        int index;
        int worldX;
        int worldZ;
        short packed;
        float enclosure;
        float score;
        float radiusX;
        float radiusZ;
        float vertical;
        float plateau;
    }

    private final ColorData colorData = new ColorData();

    /**
     * Each instance allocates three new list names, and the lists hold nothing until update
     * compiles them.
     */
    public CloudVoxelChunk() {
        this.legacyListID = GL11.glGenLists(1);
        this.softListID = GL11.glGenLists(1);
        this.coreListID = GL11.glGenLists(1);
    }

    public static void setSeasonTint(float r, float g, float b) {
        seasonR = r;
        seasonG = g;
        seasonB = b;
    }

    /**
     * The fourth value becomes the base alpha in computeColor. The legacy pass uses it directly,
     * and the textured passes use it before their 0.96 to 1 clamp.
     */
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
     * Shifting by 5 multiplies by 32: chunk 3 gives 96 and chunk -1 gives -32.
     */
    public void setRenderPos(int cx, int cz) {
        this.renderX = cx << 5;
        this.renderZ = cz << 5;
    }

    /**
     * This overwrites the flag rather than OR-ing into it. A pending forceUpdate still survives,
     * because forceUpdate also resets the stored coordinates to the sentinel.
     */
    public void checkNeedUpdate(int cx, int cz) {
        this.needsUpdate = this.lastChunkX != cx || this.lastChunkZ != cz;
    }

    public boolean needsUpdate() {
        return this.needsUpdate;
    }

    /**
     * Resetting the stored coordinates as well as the flag stops a later checkNeedUpdate from
     * clearing the request. The empty flags hide the stale lists until the next update.
     */
    public void forceUpdate() {
        this.lastChunkX = Integer.MIN_VALUE;
        this.lastChunkZ = Integer.MIN_VALUE;
        this.legacyEmpty = true;
        this.softEmpty = true;
        this.coreEmpty = true;
        this.needsUpdate = true;
    }

    /**
     * Expects data to hold at least 8192 entries indexed as x | y << 4 | z << 9, with x and z in
     * 0..15 and y in 0..31.
     */
    public void update(int chunkX, int chunkZ, short[] data) {
        this.lastChunkX = chunkX;
        this.lastChunkZ = chunkZ;
        this.legacyEmpty = true;
        this.softEmpty = true;
        this.coreEmpty = true;

        // All three lists are recompiled on every call, including passes that cloudQuality
        // disables, so lists left from a higher quality setting are replaced by empty ones.
        compileLegacyList(data);
        compileSoftList(data);
        compileCoreList(data);

        this.needsUpdate = false;
    }

    private void compileLegacyList(short[] data) {
        // Build order matters: update() sets lastChunkX/Z before calling this, and the world
        // coordinates below read them. Begin/End are always emitted, so the list stays valid even
        // when no voxel qualifies.
        GL11.glNewList(this.legacyListID, GL11.GL_COMPILE);
        GL11.glBegin(GL11.GL_QUADS);

        for (int i = 0; i < 8192; ++i) {
            if (data[i] == EMPTY) {
                continue;
            }

            // Unpacks the index into low 4 bits for x, the next 5 bits for y and the rest for z.
            // For example, i = 1234 gives x 2, y 13, z 2.
            int x = i & 0xF;
            int y = i >> 4 & 0x1F;
            int z = i >> 9;

            int worldX = (this.lastChunkX << 4) + x;
            int worldZ = (this.lastChunkZ << 4) + z;

            // Interior voxels produce no geometry in this pass; only voxels on the chunk edge or
            // with an empty face neighbour are drawn.
            boolean surface = isSurface(data, i, x, y, z);

            if (surface) {
                // Reseeding before computeColor makes both the colour noise and the position
                // jitter depend only on the voxel's world position.
                rand.setSeed(hashXYZWorld(worldX, y, worldZ));
                float enclosure = computeEnclosure(data, i, x, y, z);
                computeColor(data[i], enclosure, y, false);
                GL11.glColor4f(this.colorData.r, this.colorData.g, this.colorData.b, this.colorData.a);

                // Quality 0 or lower draws three quads per voxel; anything higher draws six.
                int quality = WeatherConfig.cloudQuality;
                if (quality <= 0) {
                    drawLowQualityVoxel(x, y, z);
                } else {
                    drawMediumQualityVoxel(x, y, z);
                }

                this.legacyEmpty = false;
            }
        }

        GL11.glEnd();
        GL11.glEndList();
    }

    private void compileSoftList(short[] data) {
        GL11.glNewList(this.softListID, GL11.GL_COMPILE);
        GL11.glBegin(GL11.GL_QUADS);

        // Quality 2 uses 4-wide cells and the lighter cluster, and quality 3 and above use 3-wide
        // cells and the heavier one. Below 2 the list is compiled with an empty Begin/End, and
        // softEmpty stays true.
        int quality = WeatherConfig.cloudQuality;
        if (quality >= 2) {
            int worldMinX = this.lastChunkX << 4;
            int worldMinZ = this.lastChunkZ << 4;
            int worldMaxX = worldMinX + 15;
            int worldMaxZ = worldMinZ + 15;

            int cellSize = quality == 2 ? 4 : 3;
            // Cells align to multiples of cellSize in world space, not to the chunk, so a cell can
            // straddle two chunks, and each side clips it to its own 0..15 range. With cellSize 3
            // and chunk 1, worldMinX is 16, the first cell starts at world 15 and covers local
            // 0..1, and the last starts at 30 and covers local 14..15.
            int startCellX = floorDiv(worldMinX, cellSize) * cellSize;
            int startCellZ = floorDiv(worldMinZ, cellSize) * cellSize;

            for (int cellWorldX = startCellX; cellWorldX <= worldMaxX; cellWorldX += cellSize) {
                int minX = Math.max(0, cellWorldX - worldMinX);
                int maxX = Math.min(15, cellWorldX - worldMinX + cellSize - 1);
                if (minX > maxX) {
                    continue;
                }

                for (int cellWorldZ = startCellZ; cellWorldZ <= worldMaxZ; cellWorldZ += cellSize) {
                    int minZ = Math.max(0, cellWorldZ - worldMinZ);
                    int maxZ = Math.min(15, cellWorldZ - worldMinZ + cellSize - 1);
                    if (minZ > maxZ) {
                        continue;
                    }

                    // At most one anchor is taken per clipped cell, so a dense cell never gets
                    // more than one cluster.
                    AnchorData anchor = findBestAnchor(data, minX, maxX, minZ, maxZ, false);
                    if (anchor == null) {
                        continue;
                    }

                    // The XOR constant gives this pass a different random sequence from the legacy
                    // and core passes at the same voxel.
                    rand.setSeed(hashXYZWorld(anchor.worldX, anchor.y, anchor.worldZ) ^ 0x632BE59BD9B4E019L);
                    // computeColor consumes two random values before the cluster draw consumes its
                    // own.
                    computeColor(anchor.packed, anchor.enclosure, anchor.y, true);

                    if (quality == 2) {
                        drawHighQualitySoftCluster(anchor);
                    } else {
                        drawPcKillerSoftCluster(anchor);
                    }

                    this.softEmpty = false;
                }
            }
        }

        GL11.glEnd();
        GL11.glEndList();
    }

    private void compileCoreList(short[] data) {
        GL11.glNewList(this.coreListID, GL11.GL_COMPILE);
        GL11.glBegin(GL11.GL_QUADS);

        // Runs only at quality 3 or above, with fixed 5-wide cells clipped the same way as in
        // compileSoftList.
        if (WeatherConfig.cloudQuality >= 3) {
            int worldMinX = this.lastChunkX << 4;
            int worldMinZ = this.lastChunkZ << 4;
            int worldMaxX = worldMinX + 15;
            int worldMaxZ = worldMinZ + 15;

            int cellSize = 5;
            int startCellX = floorDiv(worldMinX, cellSize) * cellSize;
            int startCellZ = floorDiv(worldMinZ, cellSize) * cellSize;

            for (int cellWorldX = startCellX; cellWorldX <= worldMaxX; cellWorldX += cellSize) {
                int minX = Math.max(0, cellWorldX - worldMinX);
                int maxX = Math.min(15, cellWorldX - worldMinX + cellSize - 1);
                if (minX > maxX) {
                    continue;
                }

                for (int cellWorldZ = startCellZ; cellWorldZ <= worldMaxZ; cellWorldZ += cellSize) {
                    int minZ = Math.max(0, cellWorldZ - worldMinZ);
                    int maxZ = Math.min(15, cellWorldZ - worldMinZ + cellSize - 1);
                    if (minZ > maxZ) {
                        continue;
                    }

                    // The core flag raises the score and enclosure thresholds and widens the
                    // measurements, so fewer and more enclosed anchors are chosen.
                    AnchorData anchor = findBestAnchor(data, minX, maxX, minZ, maxZ, true);
                    if (anchor == null) {
                        continue;
                    }

                    rand.setSeed(hashXYZWorld(anchor.worldX, anchor.y, anchor.worldZ) ^ 0x5DEECE66DL);
                    // Enclosure is raised by 0.22 and capped at 1 for colour only, which darkens
                    // the core slightly more and raises its alpha. The anchor's own enclosure
                    // still sizes the cluster.
                    computeColor(anchor.packed, Math.min(1.0f, anchor.enclosure + 0.22f), anchor.y, true);

                    drawPcKillerCoreCluster(anchor);
                    this.coreEmpty = false;
                }
            }
        }

        GL11.glEnd();
        GL11.glEndList();
    }

    /**
     * Scans every surface voxel in the cell, top to bottom within each column, and keeps the
     * highest scorer that beats the starting threshold (1.05 core, 0.72 soft) and is not outscored
     * by a nearby surface voxel. Returns null when none qualifies. Because the comparison is
     * strict, ties keep the first voxel found in x, z, then descending-y order.
     */
    private AnchorData findBestAnchor(short[] data, int minX, int maxX, int minZ, int maxZ, boolean core) {
        AnchorData best = null;
        float bestScore = core ? 1.05f : 0.72f;

        for (int x = minX; x <= maxX; ++x) {
            for (int z = minZ; z <= maxZ; ++z) {
                for (int y = 31; y >= 0; --y) {
                    int i = x | y << 4 | z << 9;
                    if (data[i] == EMPTY || !isSurface(data, i, x, y, z)) {
                        continue;
                    }

                    float enclosure = computeEnclosure(data, i, x, y, z);
                    // Rejects cheaply before the costlier neighbourhood measurements.
                    if (core ? enclosure < 0.38f : enclosure < 0.12f) {
                        continue;
                    }

                    // Soft anchors look 2 voxels each way and core anchors look 3. For example,
                    // cloud reaching 2 voxels in +x and 1 in -x gives radiusX 1.8.
                    float radiusX = estimateAxisRadius(data, x, y, z, 1, 0, core ? 3 : 2);
                    float radiusZ = estimateAxisRadius(data, x, y, z, 0, 1, core ? 3 : 2);
                    float vertical = estimateVerticalRadius(data, x, y, z, core ? 3 : 2);
                    float plateau = estimatePlateau(data, x, y, z, core ? 2 : 1);
                    // Worked example: enclosure 0.5, y 31, light 15 and wetness 0 give a base of
                    // 0.725 + 0.22 + 0.30 = 1.245. With radiusX 1.2, radiusZ 1.2, vertical 1.0 and
                    // plateau 0.5, the soft score becomes 1.245 + 0.432 + 0.15 + 0.08 = 1.907.
                    float score = surfaceScore(data, i, x, y, z, enclosure);
                    score += radiusX * 0.18f;
                    score += radiusZ * 0.18f;
                    score += vertical * 0.15f;
                    score += plateau * 0.16f;
                    if (core) {
                        score += enclosure * 0.40f;
                    }

                    // Testing against bestScore first skips the neighbour scan for voxels that
                    // could not win anyway.
                    if (score <= bestScore) {
                        continue;
                    }

                    if (!dominatesLocalCell(data, i, x, y, z, minX, maxX, minZ, maxZ, score, core)) {
                        continue;
                    }

                    AnchorData a = new AnchorData();
                    a.x = x;
                    a.y = y;
                    a.z = z;
                    a.index = i;
                    a.worldX = (this.lastChunkX << 4) + x;
                    a.worldZ = (this.lastChunkZ << 4) + z;
                    a.packed = data[i];
                    a.enclosure = enclosure;
                    a.score = score;
                    a.radiusX = radiusX;
                    a.radiusZ = radiusZ;
                    a.vertical = vertical;
                    a.plateau = plateau;

                    best = a;
                    bestScore = score;
                }
            }
        }

        return best;
    }

    /**
     * Rejects the candidate if any other surface voxel within 1 (soft) or 2 (core) voxels
     * horizontally and one layer up or down, clipped to the cell, has a higher plain surfaceScore.
     * Neighbours are scored without the radius, vertical and plateau bonuses the candidate
     * received, and soft candidates also get a 0.04 margin.
     */
    private boolean dominatesLocalCell(short[] data, int centerIndex, int centerX, int centerY, int centerZ, int minX, int maxX, int minZ, int maxZ, float centerScore, boolean core) {
        int radius = core ? 2 : 1;
        for (int x = Math.max(minX, centerX - radius); x <= Math.min(maxX, centerX + radius); ++x) {
            for (int z = Math.max(minZ, centerZ - radius); z <= Math.min(maxZ, centerZ + radius); ++z) {
                for (int y = Math.max(0, centerY - 1); y <= Math.min(31, centerY + 1); ++y) {
                    int i = x | y << 4 | z << 9;
                    if (i == centerIndex || data[i] == EMPTY || !isSurface(data, i, x, y, z)) {
                        continue;
                    }

                    float enclosure = computeEnclosure(data, i, x, y, z);
                    float score = surfaceScore(data, i, x, y, z, enclosure);
                    if (score > centerScore + (core ? 0.0f : 0.04f)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * The edge test must come first, because it stops the six neighbour reads (index steps of ±1,
     * ±16 and ±512) from leaving the array or wrapping into the next row. As a result, edge voxels
     * count as surface even when all their in-chunk neighbours are filled.
     */
    private boolean isSurface(short[] data, int i, int x, int y, int z) {
        boolean surface = x == 0 || x == 15 || y == 0 || y == 31 || z == 0 || z == 15;
        if (!surface) {
            surface = data[i + 1] == EMPTY || data[i - 1] == EMPTY || data[i + 16] == EMPTY || data[i - 16] == EMPTY || data[i + 512] == EMPTY || data[i - 512] == EMPTY;
        }
        return surface;
    }

    /**
     * Returns the fraction of in-bounds face neighbours that are filled; neighbours outside the
     * chunk are left out of both counts rather than treated as empty. An interior voxel with 3 of
     * 6 filled gives 0.5, and a corner voxel with 2 of its 3 filled gives about 0.67.
     */
    private float computeEnclosure(short[] data, int i, int x, int y, int z) {
        int filled = 0;
        int total = 0;

        if (x > 0) {
            total++;
            if (data[i - 1] != EMPTY) {
                filled++;
            }
        }
        if (x < 15) {
            total++;
            if (data[i + 1] != EMPTY) {
                filled++;
            }
        }
        if (y > 0) {
            total++;
            if (data[i - 16] != EMPTY) {
                filled++;
            }
        }
        if (y < 31) {
            total++;
            if (data[i + 16] != EMPTY) {
                filled++;
            }
        }
        if (z > 0) {
            total++;
            if (data[i - 512] != EMPTY) {
                filled++;
            }
        }
        if (z < 15) {
            total++;
            if (data[i + 512] != EMPTY) {
                filled++;
            }
        }

        return total <= 0 ? 0.0f : (float)filled / (float)total;
    }

    /**
     * Walks outward both ways along (dx, dz) for up to limit steps each, adding 0.6 per
     * consecutive filled voxel and stopping at the first gap or chunk edge. The maximum is
     * therefore 2.4 at limit 2 and 3.6 at limit 3.
     */
    private float estimateAxisRadius(short[] data, int x, int y, int z, int dx, int dz, int limit) {
        float radius = 0.0f;
        for (int step = 1; step <= limit; ++step) {
            if (!hasCloudNear(data, x + dx * step, y, z + dz * step)) {
                break;
            }
            radius += 0.60f;
        }
        for (int step = 1; step <= limit; ++step) {
            if (!hasCloudNear(data, x - dx * step, y, z - dz * step)) {
                break;
            }
            radius += 0.60f;
        }
        return radius;
    }

    /**
     * Performs the same walk along y, but upward steps weigh 0.55 and downward ones 0.45. The
     * maximum is 2.0 at limit 2 and 3.0 at limit 3.
     */
    private float estimateVerticalRadius(short[] data, int x, int y, int z, int limit) {
        float radius = 0.0f;
        for (int step = 1; step <= limit; ++step) {
            if (!hasCloudNear(data, x, y + step, z)) {
                break;
            }
            radius += 0.55f;
        }
        for (int step = 1; step <= limit; ++step) {
            if (!hasCloudNear(data, x, y - step, z)) {
                break;
            }
            radius += 0.45f;
        }
        return radius;
    }

    /**
     * Returns the filled fraction of the square ring around the voxel on the same layer: 8 cells
     * at radius 1, 24 at radius 2. Cells outside the chunk still count toward the total, so
     * anchors near an edge score lower.
     */
    private float estimatePlateau(short[] data, int x, int y, int z, int radius) {
        int total = 0;
        int filled = 0;
        for (int ox = -radius; ox <= radius; ++ox) {
            for (int oz = -radius; oz <= radius; ++oz) {
                if (ox == 0 && oz == 0) {
                    continue;
                }
                total++;
                if (hasCloudNear(data, x + ox, y, z + oz)) {
                    filled++;
                }
            }
        }
        return total <= 0 ? 0.0f : (float)filled / (float)total;
    }

    /**
     * Any position outside the chunk reads as no cloud.
     */
    private boolean hasCloudNear(short[] data, int x, int y, int z) {
        if (x < 0 || x > 15 || y < 0 || y > 31 || z < 0 || z > 15) {
            return false;
        }
        int i = x | y << 4 | z << 9;
        return data[i] != EMPTY;
    }

    /**
     * Light and wetness are the low two 4-bit fields of the packed value. Enclosure dominates,
     * adding up to 1.45 against at most 0.22 for height, 0.30 for light and 0.15 for wetness.
     */
    private float surfaceScore(short[] data, int i, int x, int y, int z, float enclosure) {
        int light = data[i] & 15;
        int wetness = data[i] >> 4 & 15;
        float topBias = y / 31.0f;
        return enclosure * 1.45f + topBias * 0.22f + light * 0.02f + wetness * 0.01f;
    }

    private void computeColor(short packed, float enclosure, int y, boolean texturedPass) {
        // Adding a random value in [0, 1) to each 4-bit field before dividing by 15 dithers the
        // colour, so light and wetness can slightly exceed 1 when the field is 15. Thunder is not
        // dithered.
        float light = ((packed & 15) + rand.nextFloat()) / 15.0f;
        float wetness = ((packed >> 4 & 15) + rand.nextFloat()) / 15.0f;
        float thunder = (packed >> 8 & 15) / 15.0f;

        // Wetness dims light by up to half (at wetness 1 light is multiplied by 0.5), and thunder
        // at 15 halves the final colour.
        light *= (1.0f - wetness) * 0.5f + 0.5f;
        float thunderMul = 1.0f - thunder * 0.5f;

        // At wetness 0 the colour is the cloud tint. At wetness 1 it is the rain tint. Light then
        // pulls the colour toward white.
        float r = CLOUD_TINT[0] + (RAIN_TINT[0] - CLOUD_TINT[0]) * wetness;
        float g = CLOUD_TINT[1] + (RAIN_TINT[1] - CLOUD_TINT[1]) * wetness;
        float b = CLOUD_TINT[2] + (RAIN_TINT[2] - CLOUD_TINT[2]) * wetness;

        // Light 1 turns each channel to 1.0, and light 0 leaves the blended tint unchanged; light
        // above 1 pushes slightly past white.
        r = lerp(light, r, 1.0f);
        g = lerp(light, g, 1.0f);
        b = lerp(light, b, 1.0f);

        r *= thunderMul;
        g *= thunderMul;
        b *= thunderMul;

        r *= seasonR;
        g *= seasonG;
        b *= seasonB;

        r *= skyR;
        g *= skyG;
        b *= skyB;

        r *= weatherDarken;
        g *= weatherDarken;
        b *= weatherDarken;

        // Textured passes darken denser anchors by up to 18 percent.
        if (texturedPass) {
            float densityDarken = 1.0f - clamp(enclosure, 0.0f, 1.0f) * 0.18f;
            r *= densityDarken;
            g *= densityDarken;
            b *= densityDarken;
        }

        // Shades the bottom of the chunk: at y 0 the factor is 0.76 textured or 0.82 legacy, and
        // at y 31 it is 1.0 or 1.02.
        float vertical = y / 31.0f;
        float underbelly = texturedPass ? 0.76f + vertical * 0.24f : 0.82f + vertical * 0.20f;
        r *= underbelly;
        g *= underbelly;
        b *= underbelly;

        this.colorData.r = r;
        this.colorData.g = g;
        this.colorData.b = b;

        // Textured alpha is forced into 0.96..1 before the global opacity is applied. With the
        // initial cloudAlpha of 0.9, the product is at least 0.9 × 1.30 × 0.98 ≈ 1.15, so textured
        // alpha ends at 1.0 before cloudOpacity.
        float alpha = cloudAlpha;
        if (texturedPass) {
            alpha *= 1.30f + enclosure * 0.06f;
            alpha *= 0.98f + wetness * 0.04f;
            if (alpha > 1.0f) {
                alpha = 1.0f;
            }
            if (alpha < 0.96f) {
                alpha = 0.96f;
            }
        }
        alpha *= CloudRenderer.cloudOpacity;
        this.colorData.a = alpha;
    }

    /**
     * Skips drawing when the list is empty or when the chunk origin, not its centre, lies farther
     * than sqrt(maxDistSqr) from the camera horizontally. The list is drawn at height with
     * cloudScale on all axes, inside a push/pop so the transform does not reach later draws.
     */
    public void renderLegacy(double camX, double camZ, float height, float maxDistSqr) {
        if (this.legacyEmpty) {
            return;
        }

        float dx = (float)(this.renderX - camX);
        float dz = (float)(this.renderZ - camZ);
        if (dx * dx + dz * dz > maxDistSqr) {
            return;
        }

        GL11.glPushMatrix();
        GL11.glTranslatef(dx, height, dz);
        GL11.glScalef(WeatherConfig.cloudScale, WeatherConfig.cloudScale, WeatherConfig.cloudScale);
        GL11.glCallList(this.legacyListID);
        GL11.glPopMatrix();
    }

    /**
     * Uses the same culling and transform as renderLegacy, for the soft list.
     */
    public void renderSoft(double camX, double camZ, float height, float maxDistSqr) {
        if (this.softEmpty) {
            return;
        }

        float dx = (float)(this.renderX - camX);
        float dz = (float)(this.renderZ - camZ);
        if (dx * dx + dz * dz > maxDistSqr) {
            return;
        }

        GL11.glPushMatrix();
        GL11.glTranslatef(dx, height, dz);
        GL11.glScalef(WeatherConfig.cloudScale, WeatherConfig.cloudScale, WeatherConfig.cloudScale);
        GL11.glCallList(this.softListID);
        GL11.glPopMatrix();
    }

    /**
     * Uses the same culling and transform as renderLegacy, for the core list.
     */
    public void renderCore(double camX, double camZ, float height, float maxDistSqr) {
        if (this.coreEmpty) {
            return;
        }

        float dx = (float)(this.renderX - camX);
        float dz = (float)(this.renderZ - camZ);
        if (dx * dx + dz * dz > maxDistSqr) {
            return;
        }

        GL11.glPushMatrix();
        GL11.glTranslatef(dx, height, dz);
        GL11.glScalef(WeatherConfig.cloudScale, WeatherConfig.cloudScale, WeatherConfig.cloudScale);
        GL11.glCallList(this.coreListID);
        GL11.glPopMatrix();
    }

    /**
     * Uses three random values to jitter the voxel by up to ±0.03 per axis. It then emits two
     * upright crossed quads, 1.9 wide and 1.95 tall, through the voxel centre, plus a flat 1.2 by
     * 1.2 quad at py + 0.55.
     */
    private void drawLowQualityVoxel(int x, int y, int z) {
        float px = x + 0.06f * rand.nextFloat() - 0.03f;
        float py = y + 0.06f * rand.nextFloat() - 0.03f;
        float pz = z + 0.06f * rand.nextFloat() - 0.03f;

        float w = 0.95f;
        float h = 0.95f;

        vertex4(px + 0.5f - w, py - 0.5f, pz + 0.5f, px + 0.5f + w, py - 0.5f, pz + 0.5f, px + 0.5f + w, py + 0.5f + h, pz + 0.5f, px + 0.5f - w, py + 0.5f + h, pz + 0.5f);
        vertex4(px + 0.5f, py - 0.5f, pz + 0.5f - w, px + 0.5f, py - 0.5f, pz + 0.5f + w, px + 0.5f, py + 0.5f + h, pz + 0.5f + w, px + 0.5f, py + 0.5f + h, pz + 0.5f - w);
        vertex4(px - 0.1f, py + 0.55f, pz - 0.1f, px + 1.1f, py + 0.55f, pz - 0.1f, px + 1.1f, py + 0.55f, pz + 1.1f, px - 0.1f, py + 0.55f, pz + 1.1f);
    }

    /**
     * Jitters by up to ±0.05, then emits three crossed pairs of diagonal quads, one pair per axis.
     * The endpoints (-d, r) and (r, -d) differ by 1.414214 on each axis, so each diagonal edge is
     * 2 units long, and each pair extends 2 units along the third axis.
     */
    private void drawMediumQualityVoxel(int x, int y, int z) {
        float px = x + 0.1f * rand.nextFloat() - 0.05f;
        float py = y + 0.1f * rand.nextFloat() - 0.05f;
        float pz = z + 0.1f * rand.nextFloat() - 0.05f;

        float d = 0.207107f;
        float r = 1.207107f;

        vertex4(px - d, py + r, pz + 0.5f, px + r, py - d, pz + 0.5f, px + r, py - d, pz - 1.5f, px - d, py + r, pz - 1.5f);
        vertex4(px + r, py + r, pz + 0.5f, px - d, py - d, pz + 0.5f, px - d, py - d, pz - 1.5f, px + r, py + r, pz - 1.5f);

        vertex4(px + 1.5f, py + r, pz + d, px + 1.5f, py - d, pz - r, px - 0.5f, py - d, pz - r, px - 0.5f, py + r, pz + d);
        vertex4(px + 1.5f, py + r, pz - r, px + 1.5f, py - d, pz + d, px - 0.5f, py - d, pz + d, px - 0.5f, py + r, pz - r);

        vertex4(px + r, py - 0.5f, pz + d, px - d, py - 0.5f, pz - r, px - d, py + 1.5f, pz - r, px + r, py + 1.5f, pz + d);
        vertex4(px + r, py - 0.5f, pz - r, px - d, py - 0.5f, pz + d, px - d, py + 1.5f, pz + d, px + r, py + 1.5f, pz - r);
    }

    /**
     * Spread grows with the horizontal radii and enclosure, and height with vertical reach and
     * enclosure. For example, radii 1.2 and 1.2 with enclosure 0.5 give a spread of 1.95 + 0.672 +
     * 0.21 = 2.832. A smaller offset body is drawn at 70 percent of the base alpha.
     */
    private void drawHighQualitySoftCluster(AnchorData a) {
        float cx = a.x + 0.5f + rand.nextFloat() * 0.14f - 0.07f;
        float cy = a.y + 0.5f + rand.nextFloat() * 0.08f - 0.03f;
        float cz = a.z + 0.5f + rand.nextFloat() * 0.14f - 0.07f;

        float spread = 1.95f + (a.radiusX + a.radiusZ) * 0.28f + a.enclosure * 0.42f;
        float height = 1.58f + a.vertical * 0.26f + a.enclosure * 0.18f;

        addPuffBody(cx, cy, cz, spread, height, 6, 2, this.colorData.r, this.colorData.g, this.colorData.b, this.colorData.a * 0.98f);
        addPuffBody(cx - 0.20f, cy + 0.08f, cz + 0.16f, spread * 0.68f, height * 0.72f, 4, 1, this.colorData.r, this.colorData.g, this.colorData.b, this.colorData.a * 0.70f);
    }

    /**
     * This is the heavier variant, with larger base sizes, a plateau term in the spread, and three
     * bodies whose alpha falls from 1 to 0.78 to 0.56 of the base.
     */
    private void drawPcKillerSoftCluster(AnchorData a) {
        float cx = a.x + 0.5f + rand.nextFloat() * 0.16f - 0.08f;
        float cy = a.y + 0.5f + rand.nextFloat() * 0.08f - 0.03f;
        float cz = a.z + 0.5f + rand.nextFloat() * 0.16f - 0.08f;

        float spread = 2.25f + (a.radiusX + a.radiusZ) * 0.34f + a.enclosure * 0.46f + a.plateau * 0.18f;
        float height = 1.80f + a.vertical * 0.28f + a.enclosure * 0.20f;

        addPuffBody(cx, cy, cz, spread, height, 7, 2, this.colorData.r, this.colorData.g, this.colorData.b, this.colorData.a);
        addPuffBody(cx - 0.26f, cy + 0.10f, cz + 0.18f, spread * 0.72f, height * 0.74f, 5, 1, this.colorData.r, this.colorData.g, this.colorData.b, this.colorData.a * 0.78f);
        addPuffBody(cx + 0.24f, cy - 0.02f, cz - 0.18f, spread * 0.58f, height * 0.64f, 4, 1, this.colorData.r, this.colorData.g, this.colorData.b, this.colorData.a * 0.56f);
    }

    /**
     * Core clusters use less jitter, smaller base sizes and fewer slices than either soft variant.
     */
    private void drawPcKillerCoreCluster(AnchorData a) {
        float cx = a.x + 0.5f + rand.nextFloat() * 0.06f - 0.03f;
        float cy = a.y + 0.5f + rand.nextFloat() * 0.04f - 0.02f;
        float cz = a.z + 0.5f + rand.nextFloat() * 0.06f - 0.03f;

        float spread = 1.20f + (a.radiusX + a.radiusZ) * 0.14f + a.enclosure * 0.20f;
        float height = 1.14f + a.vertical * 0.14f + a.enclosure * 0.12f;

        addPuffBody(cx, cy, cz, spread, height, 4, 1, this.colorData.r, this.colorData.g, this.colorData.b, this.colorData.a);
        addPuffBody(cx - 0.08f, cy + 0.04f, cz + 0.06f, spread * 0.58f, height * 0.60f, 3, 1, this.colorData.r, this.colorData.g, this.colorData.b, this.colorData.a * 0.74f);
    }

    /**
     * Stacks horizontalSlices flat quads over 1.05 × height centred on cy, widest and most opaque
     * where sin(pi t) peaks in the middle, and adds a thinner extra quad at each slice except the
     * first and last. It then adds an underside quad, a mid fill quad and the upright sheets. With
     * 6 slices t runs 0, 0.2 … 1: the end slices get span 0.80 × radius and alpha 0.34 ×
     * alphaBase, the middle ones about 1.07 and 0.66.
     */
    private void addPuffBody(float cx, float cy, float cz, float radius, float height, int horizontalSlices, int verticalSheets, float r, float g, float b, float alphaBase) {
        // These floors keep the t division away from zero and guarantee at least one sheet.
        if (horizontalSlices < 2) {
            horizontalSlices = 2;
        }
        if (verticalSheets < 1) {
            verticalSheets = 1;
        }

        for (int i = 0; i < horizontalSlices; ++i) {
            float t = horizontalSlices == 1 ? 0.5f : (float)i / (float)(horizontalSlices - 1);
            float curve = (float)Math.sin(t * Math.PI);
            float y = cy + (t - 0.5f) * height * 1.05f;
            float span = radius * (0.80f + curve * 0.28f);
            float alpha = alphaBase * (0.34f + curve * 0.34f);
            addHorizontalPuff(cx, y, cz, span, r, g, b, alpha, false);
            if (i > 0 && i < horizontalSlices - 1) {
                addHorizontalPuff(cx, y + (rand.nextFloat() - 0.5f) * 0.06f, cz, span * 0.70f, r, g, b, alphaBase * (0.14f + curve * 0.20f), false);
            }
        }

        addHorizontalPuff(cx, cy - height * 0.28f, cz, radius * 1.02f, r * 0.96f, g * 0.96f, b * 0.98f, alphaBase * 0.42f, true);
        addHorizontalPuff(cx, cy - height * 0.06f, cz, radius * 0.74f, r, g, b, alphaBase * 0.22f, false);

        // Sheets spread evenly over half a turn, because a sheet through the centre looks the same
        // when rotated by pi. Two sheets, for example, sit 90 degrees apart after a random start
        // of up to 0.4 radians.
        float baseAngle = rand.nextFloat() * 0.4f;
        for (int i = 0; i < verticalSheets; ++i) {
            float angle = baseAngle + i * ((float) Math.PI / verticalSheets);
            float dirX = (float)Math.cos(angle);
            float dirZ = (float)Math.sin(angle);
            float span = radius * (0.88f + rand.nextFloat() * 0.06f);
            // tall is passed as a half height, so each sheet is about 1.64 to 1.8 times height.
            float tall = height * (0.82f + rand.nextFloat() * 0.08f);
            float alpha = alphaBase * 0.10f;
            addVerticalPuffSheet(cx, cy, cz, span, tall, dirX, dirZ, r, g, b, alpha);
        }
    }

    /**
     * Draws a flat quad centred on (cx, cz) at height cy, 2 × halfSpan on a side. The underside
     * flag dims red and green by 5 percent and blue by 2 percent, on top of any scaling the caller
     * applied.
     */
    private void addHorizontalPuff(float cx, float cy, float cz, float halfSpan, float r, float g, float b, float a, boolean underside) {
        float rr = underside ? r * 0.95f : r;
        float gg = underside ? g * 0.95f : g;
        float bb = underside ? b * 0.98f : b;

        texVertex4(
                cx - halfSpan, cy, cz - halfSpan, UV_MIN, UV_MIN,
                cx + halfSpan, cy, cz - halfSpan, UV_MAX, UV_MIN,
                cx + halfSpan, cy, cz + halfSpan, UV_MAX, UV_MAX,
                cx - halfSpan, cy, cz + halfSpan, UV_MIN, UV_MAX,
                rr, gg, bb, a
        );
    }

    /**
     * Draws an upright quad through the centre along the unit direction (dirX, dirZ), 2 × halfSpan
     * wide and 2 × halfHeight tall, with v running from UV_MAX at the bottom to UV_MIN at the top.
     */
    private void addVerticalPuffSheet(float cx, float cy, float cz, float halfSpan, float halfHeight, float dirX, float dirZ, float r, float g, float b, float a) {
        float x1 = cx - dirX * halfSpan;
        float z1 = cz - dirZ * halfSpan;
        float x2 = cx + dirX * halfSpan;
        float z2 = cz + dirZ * halfSpan;
        float y1 = cy - halfHeight;
        float y2 = cy + halfHeight;

        texVertex4(
                x1, y1, z1, UV_MIN, UV_MAX,
                x2, y1, z2, UV_MAX, UV_MAX,
                x2, y2, z2, UV_MAX, UV_MIN,
                x1, y2, z1, UV_MIN, UV_MIN,
                r, g, b, a
        );
    }

    /**
     * Emits bare corners with no colour and relies on the glColor4f issued just before it in
     * compileLegacyList.
     */
    private void vertex4(float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float x4, float y4, float z4) {
        GL11.glVertex3f(x1, y1, z1);
        GL11.glVertex3f(x2, y2, z2);
        GL11.glVertex3f(x3, y3, z3);
        GL11.glVertex3f(x4, y4, z4);
    }

    /**
     * Sets the colour once per quad, then pairs each texture coordinate with its vertex; corners
     * must come in perimeter order for GL_QUADS.
     */
    private void texVertex4(float x1, float y1, float z1, float u1, float v1, float x2, float y2, float z2, float u2, float v2, float x3, float y3, float z3, float u3, float v3, float x4, float y4, float z4, float u4, float v4, float r, float g, float b, float a) {
        GL11.glColor4f(r, g, b, a);
        GL11.glTexCoord2f(u1, v1);
        GL11.glVertex3f(x1, y1, z1);
        GL11.glTexCoord2f(u2, v2);
        GL11.glVertex3f(x2, y2, z2);
        GL11.glTexCoord2f(u3, v3);
        GL11.glVertex3f(x3, y3, z3);
        GL11.glTexCoord2f(u4, v4);
        GL11.glVertex3f(x4, y4, z4);
    }

    /**
     * The interpolation is unclamped, so t above 1 extrapolates past b.
     */
    private static float lerp(float t, float a, float b) {
        return a + t * (b - a);
    }

    private static float clamp(float v, float min, float max) {
        return v < min ? min : (v > max ? max : v);
    }

    // Deterministic per-voxel seed so the jitter stays stable across rebuilds.
    private static long hashXYZWorld(int x, int y, int z) {
        // Overflow in Java wraps silently, and because the result is used only as a seed, the same
        // inputs still give the same value.
        long h = (long)(x * 3129871) ^ (long)z * 116129781L ^ (long)y;
        return h * h * 42317861L + h * 11L;
    }

    /**
     * Rounds toward negative infinity, unlike /, so cell starts stay aligned for negative
     * coordinates. For example, floorDiv(-16, 3) is -6, giving a first cell at -18.
     */
    private static int floorDiv(int value, int divisor) {
        int q = value / divisor;
        int r = value % divisor;
        if (r != 0 && (value ^ divisor) < 0) {
            --q;
        }
        return q;
    }
}
