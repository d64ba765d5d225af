package talvoto.btaweather.client.render;

import talvoto.btaweather.BTAWeather;
import talvoto.btaweather.WeatherConfig;
import talvoto.btaweather.util.CloudData;
import talvoto.btaweather.util.MathUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.core.world.World;
import net.minecraft.core.world.season.Season;
import net.minecraft.core.world.weather.Weather;

import org.lwjgl.opengl.GL11;

/**
 * Renders the voxel cloud layer for BTA Better Weather
 * as a wrapping grid of CloudVoxelChunks around the camera.
 */
public class CloudRenderer {

    // ── Constants ────────────────────────────────────────────────────────────

    /** Scratch voxel buffer for one 16x32x16 cloud chunk. */
    private static final short[] VOXEL_DATA = new short[16 * 32 * 16];
    /**
     * Grid spans RADIUS chunks on each side of the camera chunk plus the centre: 9*2+1 = 19 per
     * axis.
     */
    private static final int RADIUS   = 9;   // 19x19 = 361 chunks
    private static final int SIDE     = RADIUS * 2 + 1;   // cloud grid side length (cells per axis)
    private static final int CAPACITY = SIDE * SIDE;    // total chunk slots
    /**
     * Fixed seed; it is reseeded per voxel in updateVoxelData, so the shade jitter depends only on
     * position.
     */
    private static final Random NOISE = new Random(0L);

    private static CloudVoxelChunk[] chunks;
    /** Precomputed [dx, dz] chunk offsets sorted by squared distance from center. */
    private static int[][] offsets;
    private static boolean initialized = false;
    private static String lastSeasonId = "";
    /**
     * Negative sentinels force the first applySkyTintIfChanged call to flush, since real tint
     * values are never below zero.
     */
    private static float lastSkyR = -1.0f;
    private static float lastSkyG = -1.0f;
    private static float lastSkyB = -1.0f;
    private static float lastAlpha = -1.0f;
    /**
     * MIN_VALUE sentinel never matches a real bucket (0 to 3).
     */
    private static int lastTintBucket = Integer.MIN_VALUE;
    private static boolean fullRetintPending = false;

    // ── Fields ───────────────────────────────────────────────────────────────

    /** Current fog distance. */
    public static float fogDistance = 0f;

    public static boolean isRenderingClouds = false;
    public static boolean isPhotoMode = false;

    public static boolean photoModeHideClouds = false;
    public static float cloudOpacity = 1.0f;

    // ── Init ─────────────────────────────────────────────────────────────────

    /**
     * Called once from BTAWeatherClient.onInitialize().
     */
    public static void init() {
        BTAWeather.LOGGER.info("Cloud renderer initialized.");
    }

    /**
     * Lazy setup on the first render call so nothing is allocated before clouds are drawn.
     */
    private static void ensureInitialized() {
        if (initialized) return;

        chunks = new CloudVoxelChunk[CAPACITY];
        for (int i = 0; i < CAPACITY; i++) {
            chunks[i] = new CloudVoxelChunk();
        }

        // Precompute sorted offsets
        List<int[]> offs = new ArrayList<>(CAPACITY);
        for (int x = -RADIUS; x <= RADIUS; x++) {
            for (int z = -RADIUS; z <= RADIUS; z++) {
                offs.add(new int[]{x, z});
            }
        }
        // Nearest chunks come first, so the per-frame update budget is spent on chunks close to
        // the camera; ties such as (1,0) and (0,1) share distance 1.
        offs.sort((a, b) -> {
            int da = a[0] * a[0] + a[1] * a[1];
            int db = b[0] * b[0] + b[1] * b[1];
            return Integer.compare(da, db);
        });
        offsets = offs.toArray(new int[0][]);

        initialized = true;
    }

    // ── Wind scroll accessors ────────────────────────────────────────────────

    /**
     * Returns the current Z-axis wind scroll offset from CloudWindManager,
     * ticking it for the player's world first.
     * <p>
     * Returns 0 if the world is unavailable.
     */
    public static float getScrollZ() {
        // Any failure reading player or world state yields zero scroll instead of breaking the
        // frame.
        try {
            Minecraft mc = Minecraft.getMinecraft();
            if (mc == null || mc.thePlayer == null || mc.thePlayer.world == null) return 0f;
            CloudWindManager.tick(mc.thePlayer.world);
            return CloudWindManager.getScrollZ();
        } catch (Throwable t) {
            return 0f;
        }
    }

    /**
     * Returns the current Z-axis wind scroll offset with sub-tick interpolation.
     */
    public static float getScrollZ(float partialTicks) {
        try {
            Minecraft mc = Minecraft.getMinecraft();
            if (mc == null || mc.thePlayer == null || mc.thePlayer.world == null) return 0f;
            // Ticks before reading so the interpolated offset uses current wind state.
            CloudWindManager.tick(mc.thePlayer.world);
            return CloudWindManager.getScrollZ(partialTicks);
        } catch (Throwable t) {
            return 0f;
        }
    }

    /** X-axis wind scroll companion. */
    public static float getScrollX() {
        try {
            Minecraft mc = Minecraft.getMinecraft();
            if (mc == null || mc.thePlayer == null || mc.thePlayer.world == null) return 0f;
            CloudWindManager.tick(mc.thePlayer.world);
            return CloudWindManager.getScrollX();
        } catch (Throwable t) {
            return 0f;
        }
    }

    /** X-axis wind scroll companion with sub-tick interpolation. */
    public static float getScrollX(float partialTicks) {
        try {
            Minecraft mc = Minecraft.getMinecraft();
            if (mc == null || mc.thePlayer == null || mc.thePlayer.world == null) return 0f;
            CloudWindManager.tick(mc.thePlayer.world);
            return CloudWindManager.getScrollX(partialTicks);
        } catch (Throwable t) {
            return 0f;
        }
    }

    // ── Chunk key ────────────────────────────────────────────────────────────

    /**
     * Wraps a value into [0, size) so that any integer position maps to a
     * slot within the SIDE x SIDE chunk array.
     */
    private static int wrapIndex(int value, int size) {
        return MathUtil.wrap(value, size);
    }

    private static int getChunkIndex(int x, int z) {
        // Both axes wrap into [0, SIDE), so chunk coordinates 19 apart share a slot; e.g. x=-1 and
        // x=18 both map to column 18.
        return wrapIndex(x, SIDE) * SIDE + wrapIndex(z, SIDE);
    }

    // ── Season Tint Update ───────────────────────────────────────────────────

    /** Applies the season tint and flushes all CloudVoxelChunks when the season changes. */
    private static void updateSeasonTint(World world) {
        try {
            if (world.seasonManager == null) return;
            Season season = world.seasonManager.getCurrentSeason();
            if (season == null) return;

            String id = season.getId();
            if (id == null) id = "";

            // Tinting and flushing run only when the season id changes, not every frame.
            if (!id.equals(lastSeasonId)) {
                lastSeasonId = id;
                String lower = id.toLowerCase();
                // Matched by substring of the lowercased id; a null id becomes "" and falls
                // through to the white tint.
                if (lower.contains("winter") || lower.contains("endless")) {
                    // cool blue-white for winter/endless
                    CloudVoxelChunk.setSeasonTint(0.84f, 0.87f, 0.93f);
                } else if (lower.contains("fall")) {
                    // warm cream for fall
                    CloudVoxelChunk.setSeasonTint(0.97f, 0.95f, 0.92f);
                } else if (lower.contains("spring")) {
                    // light blue-white for spring
                    CloudVoxelChunk.setSeasonTint(0.99f, 0.99f, 1.00f);
                } else {
                    // white for summer and unknown seasons
                    CloudVoxelChunk.setSeasonTint(1.00f, 1.00f, 1.00f);
                }
                // Cached chunk geometry holds the old tint, so every chunk must rebuild.
                updateAll();   // flush chunk caches

                // Allows more than one rebuild per frame until a pass finishes within its budget.
                fullRetintPending = true;  // re-tint up to cloudTintUpdateBudget chunks per frame

                BTAWeather.LOGGER.info("Season changed to: " + id);
            }
        } catch (Throwable t) {
            // silently ignore season errors
        }
    }

    private static void updateTimeOfDayTint(World world, float partialTicks) {
        // With tinting off, a fixed white tint at 0.9 alpha is applied under bucket 0.
        if (!WeatherConfig.cloudSkyTinting) {
            applySkyTintIfChanged(1.0f, 1.0f, 1.0f, 0.9f, 0);
            return;
        }

        try {
            float angle = world.getCelestialAngle(partialTicks);
            // cos of the full-turn angle: angle 0 gives daylight 1, angle 0.5 gives daylight 0.
            float cycle = (float) Math.cos(angle * Math.PI * 2.0);
            float daylight = clamp(cycle * 0.5f + 0.5f, 0.0f, 1.0f);
            float night = 1.0f - daylight;

            float tone;
            float alpha;
            int bucket;

            // Continuous daylight is quantised into four buckets so chunks rebuild only on a step
            // change, not on every small shift of the sun.
            if (daylight >= 0.45f) {
                bucket = 0;
                tone = 1.00f;  // full brightness
                alpha = 0.90f;
            } else if (daylight >= 0.28f) {
                bucket = 1;
                tone = 0.93f;  // sunset/sunrise
                alpha = 0.92f;
            } else if (daylight >= 0.14f) {
                bucket = 2;
                tone = 0.82f;  // pre-dusk
                alpha = 0.96f;
            } else {
                // night: clouds dark and nearly opaque
                bucket = 3;
                tone = 0.28f;  // dark night tone
                // when night opaque enabled, alpha becomes 1.0 past the night threshold
                alpha = WeatherConfig.cloudNightOpaque
                        ? (night >= WeatherConfig.cloudNightOpaqueThreshold ? 1.0f : 0.99f)
                        : 0.99f;
            }

            applySkyTintIfChanged(tone, tone, tone, alpha, bucket);
        } catch (Throwable t) {
            // silently ignore time-of-day errors
        }
    }

    /** Applies sky tint and flushes chunk caches when the time-of-day bucket or values change. */
    private static void applySkyTintIfChanged(float r, float g, float b, float alpha, int bucket) {
        // lower alpha when in photo mode (immersive screenshot)
        if (WeatherConfig.cloudPhotoModeTransparency) {
            try {
                Minecraft mc = Minecraft.getMinecraft();
                if (mc != null) {
                    // The static flag is the first source; the reflective read below only runs
                    // while it is false.
                    boolean inPhotoMode = isPhotoMode;
                    if (!inPhotoMode) {
                        // fallback: read hideGUI reflectively if isPhotoMode wasn't set
                        try {
                            // Field is looked up by name each call; if it is missing the exception
                            // is swallowed and photo mode stays off.
                            Field hideGuiField = mc.gameSettings.getClass().getDeclaredField("hideGUI");
                            hideGuiField.setAccessible(true);
                            Object val = hideGuiField.get(mc.gameSettings);
                            if (val instanceof Boolean) {
                                inPhotoMode = (Boolean) val;
                                // Once read as true it is cached in isPhotoMode and no longer
                                // re-read from the settings.
                                isPhotoMode = inPhotoMode;
                            }
                        } catch (Throwable ignore) {}
                    }
                    if (inPhotoMode) {
                        // Photo mode scales the alpha before the comparison below, so entering or
                        // leaving it also triggers a rebuild.
                        alpha *= WeatherConfig.cloudPhotoModeAlpha;
                    }
                }
            } catch (Throwable ignore) {}
        }
        // Tint is pushed every call; chunks are flushed only when a value or bucket differs.
        CloudVoxelChunk.setSkyTint(r, g, b, alpha);
        if (lastSkyR < 0.0f
                || bucket != lastTintBucket
                || r != lastSkyR || g != lastSkyG || b != lastSkyB || alpha != lastAlpha) {
            lastTintBucket = bucket;
            lastSkyR = r;
            lastSkyG = g;
            lastSkyB = b;
            lastAlpha = alpha;
            updateAll();
            fullRetintPending = true;  // re-tint up to effective update budget
        }
    }

    /**
     * Height comes from the world's ocean level; without a world or world type the configured
     * height is used.
     */
    public static int getEffectiveCloudHeight(World world) {
        if (world == null || world.worldType == null) {
            return WeatherConfig.cloudHeight;
        }

        int oceanY = 64;
        try {
            oceanY = world.worldType.getOceanY();
        } catch (Throwable ignored) {
        }

        // Worlds with an ocean level of 120 or more get a higher cloud layer, 220, instead of 156.
        if (oceanY >= 120) {
            return 220;
        }
        return 156;
    }

    // ── Main Render Call ─────────────────────────────────────────────────────

    /**
     * Renders the cloud layer around the camera, using {@link #fogDistance}
     * to limit the render distance.
     */
    public static void renderClouds(float partialTicks, double camX, double camY, double camZ) {
        // Must run first: the chunk array and offsets are null until this call.
        ensureInitialized();

        // resolve the player's world, if any
        World world = null;
        try {
            Minecraft mc = Minecraft.getMinecraft();
            if (mc != null && mc.thePlayer != null) world = mc.thePlayer.world;
        } catch (Throwable ignored) {}

        // clouds are the sky layer and exist only in the Overworld;
        // other dimensions have world.dimension.id != 0.
        if (world != null && world.dimension != null) {
            try {
                if (world.dimension.id != 0) {
                    return;
                }
            } catch (Throwable ignored) {
                // if we can't read the dimension id, keep rendering as before
            }
        }

        // Update tick-based fields before reading the wind scroll.
        if (world != null) {
            // Wind is ticked and tints updated before the scroll is read so this frame uses
            // current values.
            CloudWindManager.tick(world);
            updateSeasonTint(world);       // check for season changes, flush if changed
            updateTimeOfDayTint(world, partialTicks);  // day/night tint and opacity
        }

        int activeCloudHeight = getEffectiveCloudHeight(world);
        // Shared with CloudData so density sampling uses the same height as rendering.
        CloudData.setActiveCloudHeight(activeCloudHeight);

        // Read wind scroll for this frame.
        float scrollX = CloudWindManager.getScrollX(partialTicks);
        float scrollZ = CloudWindManager.getScrollZ(partialTicks);

        // Pass scroll values to CloudData so front/density math uses consistent position.
        CloudData.setWindScroll(scrollX, scrollZ);

        // Darken clouds during precipitation according to weather intensity.
        float weatherDarken = 1.0f;
        if (world != null) {
            try {
                Weather weather = world.getCurrentWeather();
                if (weather != null && weather.isPrecipitation) {
                    float intensity = world.weatherManager.getWeatherIntensity();
                    // Full intensity darkens by 15%: intensity 1.0 gives 0.85.
                    weatherDarken = 1.0f - intensity * 0.15f;
                }
            } catch (Throwable ignored) {}
        }
        CloudVoxelChunk.setWeatherDarken(weatherDarken);

        // Vertical offset of the cloud base from the camera; negative when the camera is above the
        // clouds.
        float height = (float)(activeCloudHeight - camY);

        // Compute camera-relative chunk grid center.
        // floor() so that camX=-1 -> cx=-1 (not 0).
        int centerX = floor(camX / 32.0);
        // Chunks are 32 world units wide here, twice their 16-voxel layout, matching the doubled
        // density sampling.
        int centerZ = floor(camZ / 32.0);

        // Split scroll into integer + fractional.
        int worldOffsetX = floor(scrollX);
        // Whole scroll steps shift which chunk data each grid cell shows; e.g. scrollX = 2.25
        // gives offset 2.
        int worldOffsetZ = floor(scrollZ);

        // The fractional remainder shifts the camera so clouds move smoothly
        // between whole-chunk scroll steps.
        double adjustedCamX = camX - (scrollX - worldOffsetX) * 32.0;
        // The fractional part moves the camera back within one chunk: scroll 2.25 shifts it by
        // 0.25*32 = 8 units.
        double adjustedCamZ = camZ - (scrollZ - worldOffsetZ) * 32.0;

        isRenderingClouds = true;

        // Culling is off so faces show from above and below; blending allows the tint alpha.
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glDisable(GL11.GL_TEXTURE_2D);

        // Normally one chunk rebuild per frame; after a flush the configured budget applies,
        // clamped to 1..CAPACITY.
        int updateBudget = fullRetintPending
            ? clampInt(WeatherConfig.cloudTintUpdateBudget, 1, CAPACITY)
            : 1;

        // Culling radius is 1.5 times fog distance; a zero fog distance falls back to 90000, i.e.
        // a 300-unit radius.
        float distance = fogDistance * 1.5f;
        float distanceSqr = (distance * distance);
        if (distanceSqr < 1.0f) {
            distanceSqr = 90000.0f;
        }

        // Quality is reduced to 0 or 1 for this path; any positive setting becomes 1.
        int effectiveLegacyQuality = WeatherConfig.cloudQuality <= 0 ? 0 : 1;
        updateBudget = renderLegacyCloudPath(
            world,
            centerX,
            centerZ,
            worldOffsetX,
            worldOffsetZ,
            adjustedCamX,
            adjustedCamZ,
            height,
            distanceSqr,
            updateBudget,
            effectiveLegacyQuality
        );

        // Leftover budget means every pending chunk was rebuilt this frame, so the retint pass
        // ends; at zero it continues next frame.
        if (updateBudget > 0) {
            fullRetintPending = false;
        }

        // Restores the GL state disabled above so later rendering is not affected.
        GL11.glEnable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glEnable(GL11.GL_TEXTURE_2D);

        isRenderingClouds = false;
    }

    private static int renderLegacyCloudPath(
        World world,
        int centerX,
        int centerZ,
        int worldOffsetX,
        int worldOffsetZ,
        double adjustedCamX,
        double adjustedCamZ,
        float height,
        float distanceSqr,
        int updateBudget,
        int effectiveLegacyQuality
    ) {
        int originalQuality = WeatherConfig.cloudQuality;
        // Quality is swapped in temporarily for the chunk code; finally restores it even if
        // rendering throws.
        WeatherConfig.cloudQuality = effectiveLegacyQuality;
        try {
            for (int[] offset : offsets) {
                int cx = centerX + offset[0];
                int cz = centerZ + offset[1];
                int movedX = cx - worldOffsetX;
                int movedZ = cz - worldOffsetZ;
                // Slot is chosen by the scrolled position, so a chunk's data stays with its world
                // cloud while its draw position follows the camera grid.
                CloudVoxelChunk chunk = chunks[getChunkIndex(movedX, movedZ)];
                chunk.setRenderPos(cx, cz);
                // A slot holding a different scrolled position is marked stale; only stale chunks
                // within the remaining budget rebuild, nearest first.
                chunk.checkNeedUpdate(movedX, movedZ);
                if (updateBudget > 0 && chunk.needsUpdate()) {
                    updateVoxelData(world, movedX, movedZ);
                    chunk.update(movedX, movedZ, VOXEL_DATA);
                    updateBudget--;
                }
            }

            for (int[] offset : offsets) {
                int cx = centerX + offset[0];
                int cz = centerZ + offset[1];
                int movedX = cx - worldOffsetX;
                int movedZ = cz - worldOffsetZ;
                CloudVoxelChunk chunk = chunks[getChunkIndex(movedX, movedZ)];
                // Chunks still awaiting rebuild are skipped rather than drawn with stale data.
                if (!chunk.needsUpdate()) {
                    chunk.renderLegacy(adjustedCamX, adjustedCamZ, height, distanceSqr);
                }
            }
        } finally {
            WeatherConfig.cloudQuality = originalQuality;
        }
        // Remaining budget tells the caller whether the pending retint finished.
        return updateBudget;
    }

    // ── Voxel Data Update ────────────────────────────────────────────────────

    /**
     * Fills VOXEL_DATA for chunk (cx, cz) of the scrolled cloud grid.
     * Density is sampled on the doubled coord grid (x*2, y*2, z*2)
     * of the 16x32x16 voxel layout.
     */
    private static void updateVoxelData(World world, int cx, int cz) {
        int posX = cx << 4;
        int posZ = cz << 4;

        // 8192 = 16*32*16 voxels: x in bits 0-3, y in bits 4-8, z in bits 9-12.
        for (int i = 0; i < 8192; i++) {
            // OR with the chunk origin works because origin's low 4 bits are zero after the shift
            // by 4.
            int x = (i & 0xF)      | posX;
            int y = (i >> 4 & 0x1F);
            int z = (i >> 9)       | posZ;

            float front;
            float density;
            float coverage;
            float thunder;

            if (world != null) {
                front    = CloudData.sampleFrontSeasonal(world, x, z, 0.2f);
                density  = CloudData.getCloudDensitySeasonal(world, x << 1, y << 1, z << 1, front);
                coverage = CloudData.getCoverageSeasonal(world, front);
                thunder  = CloudData.sampleThunderstormSeasonal(world, x, z, 0.1f);
            } else {
                front    = CloudData.sampleFront(x, z, 0.2f);
                density  = CloudData.getCloudDensity(x << 1, y << 1, z << 1, front);
                coverage = CloudData.getCoverage(front);
                thunder  = CloudData.sampleThunderstorm(x, z, 0.1f);
            }

            if (density < coverage) {
                // EMPTY (0xf000) marks an empty voxel; filled voxels never set those top bits, so
                // the value cannot collide.
                VOXEL_DATA[i] = CloudVoxelChunk.EMPTY;
            } else {
                short data = 0;
                // bits 4-7: rain shade (front intensity over 15)
                byte front4 = (byte) (front * 15.0f);
                // A front value of 1.0 gives 15 in bits 4-7; values are truncated toward zero.
                data |= (short) (front4 << 4);
                // bits 8-11: thunder shade (thunder+front product over 15)
                byte thun4 = (byte) (thunder * front * 15.0f);
                data |= (short) (thun4 << 8);
                VOXEL_DATA[i] = data;
            }
        }

        for (int i = 0; i < 8192; i++) {
            if (VOXEL_DATA[i] != CloudVoxelChunk.EMPTY) {
                // Uses raw chunk coordinates, not the shifted world position above, so
                // neighbouring chunks can share hash inputs.
                int x = (i & 0xF) | cx;
                int y = (i >> 4 & 0x1F);
                int z = (i >> 9) | cz;

                // Light level in the low 4 bits, reduced by each filled voxel above
                int shade = 15;
                // Looks at up to 14 voxels above; each filled one lowers light by 1, and the scan
                // stops at the chunk top (y 31).
                for (int s = 1; s < 0xf; ++s) {
                    if (y + s > 0x1f) break;
                    // Adding s<<4 moves up s layers, since y occupies bits 4-8.
                    short next = VOXEL_DATA[i + (s << 4)];
                    if (next != CloudVoxelChunk.EMPTY) {
                        --shade;
                    }
                }
                if (shade > 0) {
                    NOISE.setSeed(hashCode(x, y, z));
                    // nextFloat is below 1, so the int cast is always 0 and this line never
                    // changes shade.
                    shade -= (int) NOISE.nextFloat();
                }
                // Shade lands in bits 0-3 and stays within 1..15, below the rain bits at 4-7.
                VOXEL_DATA[i] |= (short) shade;
            }
        }
    }

    // ── updateAll (public) ───────────────────────────────────────────────────

    /**
     * Force all chunks to re-upload next frame.
     */
    public static void updateAll() {
        // Before the first render there are no chunks to flush; the flag resets nothing later.
        if (!initialized || chunks == null) return;
        for (CloudVoxelChunk chunk : chunks) {
            if (chunk != null) chunk.forceUpdate();
        }
        // Rebuilds at the configured budget, or chunks waiting for a rebuild stay undrawn.
        fullRetintPending = true;
    }

    // ── Utility ──────────────────────────────────────────────────────────────

    private static int floor(double value) {
        // Cast truncates toward zero, so negatives need one step down: -0.5 gives 0, adjusted to
        // -1.
        int i = (int) value;
        return value < i ? i - 1 : i;
    }

    private static int hashCode(int x, int y, int z) {
        int h = x * 3129871 ^ z * 116129781 ^ y;
        // Integer overflow is part of the mix; results wrap and feed the noise seed.
        return h * h * 42317861 + h * 11;
    }

    private static float clamp(float v, float min, float max) {
        return v < min ? min : (v > max ? max : v);
    }

    private static int clampInt(int v, int min, int max) {
        return v < min ? min : (v > max ? max : v);
    }
}
