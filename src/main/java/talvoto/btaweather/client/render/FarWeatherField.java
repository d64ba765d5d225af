/*
 * Samples precipitation over a square grid of columns around the player and stores each cell's
 * weather type and weights. It reduces these to near and far rain and storm influences, a peak
 * darkness and a directional sector field. A caller drives it through repeated tick calls with the
 * world, player position and cloud scroll. tick resamples only when a relevant input changed, and
 * otherwise the previous results stay in place. Getters and forEachActiveCell read the latest
 * sample, and reset wipes all state, which tick also does for a null world. All per-cell arrays
 * share one index, row-major by grid z then x.
 */
package talvoto.btaweather.client.render;

import net.minecraft.core.world.World;
import net.minecraft.core.world.weather.Weather;
import net.minecraft.core.world.weather.Weathers;

/**
 * The single shared instance is reached through get. Both constructors are private, so the only
 * object ever built uses the default radii and step.
 */
public final class FarWeatherField {

    /**
     * Per-cell weather codes stored in weatherTypes. WEATHER_NONE marks a cell with nothing to
     * draw and is what clearCells writes.
     */
    public static final byte WEATHER_NONE = 0;
    public static final byte WEATHER_RAIN = 1;
    public static final byte WEATHER_STORM = 2;
    public static final byte WEATHER_SNOW = 3;

    private static final FarWeatherField INSTANCE = new FarWeatherField();

    // Радиус поля и шаг сетки по умолчанию.
    private static final int DEFAULT_RADIUS_BLOCKS = 240;
    /**
     * With these defaults the grid is 41 by 41 cells, since (240 * 2) / 12 + 1 = 41, so capacity
     * is 1681.
     */
    private static final int DEFAULT_CELL_STEP = 12;

    // Ближние радиусы влияния, уже полного radiusBlocks.
    private static final int DEFAULT_NEAR_RAIN_RADIUS = 96;
    private static final int DEFAULT_NEAR_STORM_RADIUS = 128;

    // Дальние радиусы влияния.
    private static final int DEFAULT_FAR_RAIN_RADIUS = 196;
    private static final int DEFAULT_FAR_STORM_RADIUS = 240;

    private final int radiusBlocks;
    private final int cellStep;
    /**
     * These are radii in blocks within which a precipitating cell counts toward the matching
     * influence. The weight falls linearly from 1 at the player to 0 at the radius.
     */
    private final int nearRainRadius;
    private final int nearStormRadius;
    private final int farRainRadius;
    private final int farStormRadius;
    /**
     * Grid geometry is fixed at construction: side is the cell count per row and per column, and
     * capacity is side squared.
     */
    private final int side;
    private final int capacity;

    /**
     * Parallel per-cell arrays are indexed by gz * side + gx. terrainYs uses Integer.MIN_VALUE for
     * no terrain, and distanceNorms uses 1 for cells outside the sampling circle.
     */
    private final int[] worldXs;
    private final int[] worldZs;
    private final int[] terrainYs;
    private final byte[] weatherTypes;
    private final float[] rainWeights;
    private final float[] stormWeights;
    private final float[] darknessWeights;
    private final float[] distanceNorms;
    private final FarWeatherSectorField sectorField;

    /**
     * These hold the inputs of the last resample, which tick compares against. The NaN scroll
     * sentinels make the first tick after a reset always resample, since NaN never counts as an
     * unchanged scroll.
     */
    private World lastWorld;
    private long lastSampleTime = Long.MIN_VALUE;
    private int lastCenterX = Integer.MIN_VALUE;
    private int lastCenterZ = Integer.MIN_VALUE;
    private float lastScrollX = Float.NaN;
    private float lastScrollZ = Float.NaN;
    private boolean hasData = false;

    /**
     * Aggregated results of the last recalculate, each clamped to 0..1 and left at 0 until the
     * first sample.
     */
    private float nearbyRainInfluence = 0.0F;
    private float nearbyStormInfluence = 0.0F;
    private float farRainInfluence = 0.0F;
    private float farStormInfluence = 0.0F;
    private float strongestDarkness = 0.0F;

    private FarWeatherField() {
        this(
                DEFAULT_RADIUS_BLOCKS,
                DEFAULT_CELL_STEP,
                DEFAULT_NEAR_RAIN_RADIUS,
                DEFAULT_NEAR_STORM_RADIUS,
                DEFAULT_FAR_RAIN_RADIUS,
                DEFAULT_FAR_STORM_RADIUS
        );
    }

    private FarWeatherField(
            int radiusBlocks,
            int cellStep,
            int nearRainRadius,
            int nearStormRadius,
            int farRainRadius,
            int farStormRadius
    ) {
        // A step below 2 is raised to 2 and the radius to at least one step, so side is at least 3
        // and the arrays are never empty.
        if (cellStep < 2) {
            cellStep = 2;
        }
        if (radiusBlocks < cellStep) {
            radiusBlocks = cellStep;
        }

        this.radiusBlocks = radiusBlocks;
        this.cellStep = cellStep;
        this.nearRainRadius = nearRainRadius;
        this.nearStormRadius = nearStormRadius;
        this.farRainRadius = farRainRadius;
        this.farStormRadius = farStormRadius;

        // Integer division drops any remainder. With radius 25 and step 12, side is 50 / 12 + 1 =
        // 5, so the grid covers offsets -25 to 23.
        this.side = ((radiusBlocks * 2) / cellStep) + 1;
        this.capacity = side * side;

        this.worldXs = new int[capacity];
        this.worldZs = new int[capacity];
        this.terrainYs = new int[capacity];
        this.weatherTypes = new byte[capacity];
        this.rainWeights = new float[capacity];
        this.stormWeights = new float[capacity];
        this.darknessWeights = new float[capacity];
        this.distanceNorms = new float[capacity];
        this.sectorField = new FarWeatherSectorField();
    }


    public static FarWeatherField get() {
        return INSTANCE;
    }

    /**
     * Returns the field to its constructed state and clears the sector field. The next tick will
     * then resample, and hasData stays false until it does.
     */
    public void reset() {
        this.lastWorld = null;
        this.lastSampleTime = Long.MIN_VALUE;
        this.lastCenterX = Integer.MIN_VALUE;
        this.lastCenterZ = Integer.MIN_VALUE;
        this.lastScrollX = Float.NaN;
        this.lastScrollZ = Float.NaN;
        this.nearbyRainInfluence = 0.0F;
        this.nearbyStormInfluence = 0.0F;
        this.farRainInfluence = 0.0F;
        this.farStormInfluence = 0.0F;
        this.strongestDarkness = 0.0F;
        this.hasData = false;
        clearCells();
        sectorField.clear();
    }

    public boolean hasData() {
        return hasData;
    }

    public int getRadiusBlocks() {
        return radiusBlocks;
    }

    public int getCellStep() {
        return cellStep;
    }

    public float getNearbyRainInfluence() {
        return nearbyRainInfluence;
    }

    public float getNearbyStormInfluence() {
        return nearbyStormInfluence;
    }

    public float getFarRainInfluence() {
        return farRainInfluence;
    }

    public float getFarStormInfluence() {
        return farStormInfluence;
    }

    public float getStrongestDarkness() {
        return strongestDarkness;
    }

    /**
     * Directional queries pass straight to the sector field. The direction need not be unit
     * length, but a zero vector yields 0.
     */
    public float getDirectionalRainWeight(float dirX, float dirZ) {
        return sectorField.getRainAlong(dirX, dirZ);
    }

    public float getDirectionalStormWeight(float dirX, float dirZ) {
        return sectorField.getStormAlong(dirX, dirZ);
    }

    public float getDirectionalDarknessWeight(float dirX, float dirZ) {
        return sectorField.getDarknessAlong(dirX, dirZ);
    }

    /**
     * Returns the largest accumulated sector value. Sector values are weighted sums over many
     * cells, so unlike the influences they are not clamped to 1.
     */
    public float getStrongestDirectionalStorm() {
        return sectorField.getStrongestStorm();
    }

    public float getStrongestDirectionalDarkness() {
        return sectorField.getStrongestDarkness();
    }

    /**
     * Hands each cell whose type is not WEATHER_NONE to the consumer, passing cellStep as the cell
     * size. It does nothing before the first sample or with a null consumer.
     */
    public void forEachActiveCell(CellConsumer consumer) {
        if (consumer == null || !hasData) {
            return;
        }

        for (int i = 0; i < capacity; i++) {
            if (weatherTypes[i] == WEATHER_NONE) {
                continue;
            }

            consumer.accept(
                    worldXs[i],
                    worldZs[i],
                    terrainYs[i],
                    cellStep,
                    weatherTypes[i],
                    rainWeights[i],
                    stormWeights[i],
                    darknessWeights[i],
                    distanceNorms[i]
            );
        }
    }

    /**
     * Resamples when the world object changed, the player crossed into another grid cell, at least
     * two world-time ticks passed, or either scroll moved by more than 0.08. Otherwise it returns
     * and keeps the previous results.
     */
    public void tick(World world, int playerX, int playerY, int playerZ, float scrollX, float scrollZ) {
        if (world == null) {
            reset();
            return;
        }

        final long worldTime = world.getWorldTime();
        // The grid is anchored to the player position snapped down to a multiple of cellStep, so
        // small moves inside a cell do not shift it. For example, x = -5 with step 12 aligns to
        // -12.
        final int centerX = alignDown(playerX, cellStep);
        final int centerZ = alignDown(playerZ, cellStep);

        boolean worldChanged = (world != lastWorld);
        boolean centerChanged = (centerX != lastCenterX || centerZ != lastCenterZ);
        boolean enoughTimePassed = (worldTime - lastSampleTime) >= 2L;
        boolean scrollChanged = !approxEquals(scrollX, lastScrollX, 0.08F) || !approxEquals(scrollZ, lastScrollZ, 0.08F);

        if (!worldChanged && !centerChanged && !enoughTimePassed && !scrollChanged) {
            return;
        }

        // The center must be stored before recalculate, which builds the grid from lastCenterX and
        // lastCenterZ.
        this.lastWorld = world;
        this.lastSampleTime = worldTime;
        this.lastCenterX = centerX;
        this.lastCenterZ = centerZ;
        this.lastScrollX = scrollX;
        this.lastScrollZ = scrollZ;

        recalculate(world, playerX, playerY, playerZ, scrollX, scrollZ);
    }

    private void recalculate(World world, int playerX, int playerY, int playerZ, float scrollX, float scrollZ) {
        // Cells and sectors are wiped first, so any cell skipped below keeps neutral values and
        // old sector sums do not carry over.
        clearCells();
        sectorField.clear();

        // Running totals for each of the four influences: the sum of value times weight, the sum
        // of weights, and the largest single value times weight.
        float nearRainSum = 0.0F;
        float nearRainWeightSum = 0.0F;
        float nearRainMax = 0.0F;

        float nearStormSum = 0.0F;
        float nearStormWeightSum = 0.0F;
        float nearStormMax = 0.0F;

        float farRainSum = 0.0F;
        float farRainWeightSum = 0.0F;
        float farRainMax = 0.0F;

        float farStormSum = 0.0F;
        float farStormWeightSum = 0.0F;
        float farStormMax = 0.0F;

        float darkMax = 0.0F;

        // The grid starts at center minus radius and advances in steps of cellStep. Distances are
        // measured from the exact player position, not the snapped center.
        int minX = lastCenterX - radiusBlocks;
        int minZ = lastCenterZ - radiusBlocks;

        int index = 0;
        for (int gz = 0; gz < side; gz++) {
            int wz = minZ + gz * cellStep;
            for (int gx = 0; gx < side; gx++) {
                int wx = minX + gx * cellStep;

                worldXs[index] = wx;
                worldZs[index] = wz;
                terrainYs[index] = Integer.MIN_VALUE;
                weatherTypes[index] = WEATHER_NONE;
                rainWeights[index] = 0.0F;
                stormWeights[index] = 0.0F;
                darknessWeights[index] = 0.0F;
                distanceNorms[index] = 1.0F;

                float dx = wx - playerX;
                float dz = wz - playerZ;
                float dist = (float) Math.sqrt(dx * dx + dz * dz);
                // Cells outside the circle of radiusBlocks, such as the grid corners, stay
                // inactive with distanceNorm 1.
                if (dist > radiusBlocks) {
                    index++;
                    continue;
                }

                float distNorm = dist / radiusBlocks;
                if (distNorm < 0.0F) distNorm = 0.0F;
                if (distNorm > 1.0F) distNorm = 1.0F;
                distanceNorms[index] = distNorm;

                // Each later check stops the cell at the first failure. No terrain, a
                // non-precipitating column, or a missing or non-precipitating weather all leave it
                // inactive, keeping only what was already recorded.
                int terrain = safeFindTopSolidBlock(world, wx, wz);
                if (terrain == Integer.MIN_VALUE) {
                    index++;
                    continue;
                }
                terrainYs[index] = terrain;

                // With the default step of 12 this is always true, so the far-pass variant of the
                // column test is used.
                boolean farPass = (cellStep > 4);
                if (!safeIsPrecipitating(world, wx, terrain, wz, scrollX, scrollZ, farPass)) {
                    index++;
                    continue;
                }

                Weather weather = safeGetColumnWeather(world, wx, terrain, wz, scrollX, scrollZ);
                if (weather == null || !weather.isPrecipitation) {
                    index++;
                    continue;
                }

                // Only precipitating weathers reach here, so toType yields storm, rain or snow and
                // never WEATHER_NONE. The cell therefore becomes active for forEachActiveCell.
                byte type = toType(weather);
                weatherTypes[index] = type;

                float rain = safeGetRainWeight(world, wx, wz, scrollX, scrollZ);
                float storm = safeGetStormWeight(world, wx, terrain, wz, scrollX, scrollZ);
                float darkness = computeDarknessWeight(type, rain, storm, distNorm);

                rainWeights[index] = rain;
                stormWeights[index] = storm;
                darknessWeights[index] = darkness;

                // Направленный радар строится только от уже живого и нормализованного поля.
                float dirWeight = 1.0F - distNorm;
                if (dirWeight < 0.0F) dirWeight = 0.0F;
                // A cell at the rim gets weight 0 and the player's own column has a zero offset,
                // and addSample discards both.
                sectorField.addSample(dx, dz, rain, storm, darkness, dirWeight);

                if (darkness > darkMax) {
                    darkMax = darkness;
                }

                // Each influence uses a linear falloff within its own radius. For example, a cell
                // 48 blocks away weighs 0.5 for near rain (radius 96) and about 0.755 for far rain
                // (radius 196).
                if (dist <= nearRainRadius) {
                    float w = 1.0F - (dist / nearRainRadius);
                    nearRainSum += rain * w;
                    nearRainWeightSum += w;
                    float candidate = rain * w;
                    if (candidate > nearRainMax) {
                        nearRainMax = candidate;
                    }
                }
                if (dist <= nearStormRadius) {
                    float w = 1.0F - (dist / nearStormRadius);
                    nearStormSum += storm * w;
                    nearStormWeightSum += w;
                    float candidate = storm * w;
                    if (candidate > nearStormMax) {
                        nearStormMax = candidate;
                    }
                }
                if (dist <= farRainRadius) {
                    float w = 1.0F - (dist / farRainRadius);
                    farRainSum += rain * w;
                    farRainWeightSum += w;
                    float candidate = rain * w;
                    if (candidate > farRainMax) {
                        farRainMax = candidate;
                    }
                }
                if (dist <= farStormRadius) {
                    float w = 1.0F - (dist / farStormRadius);
                    farStormSum += storm * w;
                    farStormWeightSum += w;
                    float candidate = storm * w;
                    if (candidate > farStormMax) {
                        farStormMax = candidate;
                    }
                }

                index++;
            }
        }

        // Each influence blends the weighted average with the peak using its own multipliers. For
        // near rain with sum 0.6, weight sum 1.5 and peak 0.5 this gives 0.4 * 0.58 + 0.5 * 0.82 =
        // 0.642.
        this.nearbyRainInfluence = combineAvgAndMax(nearRainSum, nearRainWeightSum, nearRainMax, 0.58F, 0.82F);
        this.nearbyStormInfluence = combineAvgAndMax(nearStormSum, nearStormWeightSum, nearStormMax, 0.52F, 0.92F);
        this.farRainInfluence = combineAvgAndMax(farRainSum, farRainWeightSum, farRainMax, 0.46F, 0.76F);
        this.farStormInfluence = combineAvgAndMax(farStormSum, farStormWeightSum, farStormMax, 0.42F, 0.96F);
        this.strongestDarkness = clamp(darkMax, 0.0F, 1.0F);
        // Set after every full pass, so hasData is also true when no cell precipitated and all
        // influences are 0.
        this.hasData = true;
    }

    /**
     * Restores every cell to the same neutral values that recalculate writes before testing a
     * cell.
     */
    private void clearCells() {
        for (int i = 0; i < capacity; i++) {
            worldXs[i] = 0;
            worldZs[i] = 0;
            terrainYs[i] = Integer.MIN_VALUE;
            weatherTypes[i] = WEATHER_NONE;
            rainWeights[i] = 0.0F;
            stormWeights[i] = 0.0F;
            darknessWeights[i] = 0.0F;
            distanceNorms[i] = 1.0F;
        }
    }

    /**
     * Returns 0 when almost no weight was collected, which avoids dividing by a near-zero sum when
     * no cell fell inside the radius. Otherwise the blend is clamped to 0..1.
     */
    private static float combineAvgAndMax(float sum, float weightSum, float max, float avgMul, float maxMul) {
        if (weightSum <= 0.0001F) {
            return 0.0F;
        }
        float avg = sum / weightSum;
        float value = avg * avgMul + max * maxMul;
        return clamp(value, 0.0F, 1.0F);
    }

    /**
     * Storm cells get a higher base and a strong storm term, rain cells a smaller rain-only term,
     * and snow none. The result fades with distance to 40 percent at the rim. A storm cell with
     * rain 0.5 and storm 0.8 at distNorm 0.5 gets (0.24 + 0.10 + 0.576) * 0.7 = 0.6412.
     */
    private static float computeDarknessWeight(byte type, float rain, float storm, float distNorm) {
        // Более сильное затемнение именно в storm, а не обычный дождь.
        float distanceFactor = 1.0F - distNorm;
        if (distanceFactor < 0.0F) distanceFactor = 0.0F;

        float darkness;
        if (type == WEATHER_STORM) {
            darkness = 0.24F + rain * 0.20F + storm * 0.72F;
        } else if (type == WEATHER_RAIN) {
            darkness = 0.10F + rain * 0.34F;
        } else {
            darkness = 0.0F;
        }

        darkness *= (0.40F + distanceFactor * 0.60F);
        return clamp(darkness, 0.0F, 1.0F);
    }

    /**
     * Maps the three known overworld weathers by identity and treats any other precipitating
     * weather as rain.
     */
    private static byte toType(Weather weather) {
        if (weather == Weathers.OVERWORLD_STORM) {
            return WEATHER_STORM;
        }
        if (weather == Weathers.OVERWORLD_RAIN) {
            return WEATHER_RAIN;
        }
        if (weather == Weathers.OVERWORLD_SNOW) {
            return WEATHER_SNOW;
        }
        if (weather != null && weather.isPrecipitation) {
            return WEATHER_RAIN;
        }
        return WEATHER_NONE;
    }

    /**
     * These wrappers turn any Throwable from a query into a neutral answer: false, null, 0 or
     * Integer.MIN_VALUE. One failing column then only leaves that cell inactive instead of
     * aborting the whole pass.
     */
    private static boolean safeIsPrecipitating(World world, int x, int y, int z, float scrollX, float scrollZ, boolean farPass) {
        try {
            return LocalPrecipitation.isPrecipitatingColumn(world, x, y, z, scrollX, scrollZ, farPass);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Weather safeGetColumnWeather(World world, int x, int y, int z, float scrollX, float scrollZ) {
        try {
            return LocalPrecipitation.getColumnPrecipitationWeather(world, x, y, z, scrollX, scrollZ);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Scales the visual strength from 0..1.35 into 0..1. For example, 0.675 becomes 0.5, and
     * anything above 1.35 becomes 1.
     */
    private static float safeGetRainWeight(World world, int x, int z, float scrollX, float scrollZ) {
        try {
            float value = LocalPrecipitation.getColumnVisualStrength(world, x, z, scrollX, scrollZ);
            if (value < 0.0F) value = 0.0F;
            if (value > 1.35F) value = 1.35F;
            return value / 1.35F;
        } catch (Throwable ignored) {
            return 0.0F;
        }
    }

    private static float safeGetStormWeight(World world, int x, int y, int z, float scrollX, float scrollZ) {
        try {
            float value = LocalPrecipitation.getLocalStormStrength(world, x, y, z, scrollX, scrollZ);
            return clamp(value, 0.0F, 1.0F);
        } catch (Throwable ignored) {
            return 0.0F;
        }
    }

    private static int safeFindTopSolidBlock(World world, int x, int z) {
        try {
            return world.findTopSolidBlock(x, z);
        } catch (Throwable ignored) {
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Rounds down to a multiple of step for negative values too. Java's % keeps the sign, so -5 %
     * 12 is -5, which is corrected to 7, giving -12.
     */
    private static int alignDown(int value, int step) {
        int r = value % step;
        if (r < 0) {
            r += step;
        }
        return value - r;
    }

    /**
     * NaN on either side counts as unequal, which is what forces a resample after reset.
     */
    private static boolean approxEquals(float a, float b, float epsilon) {
        if (Float.isNaN(a) || Float.isNaN(b)) {
            return false;
        }
        return Math.abs(a - b) <= epsilon;
    }

    private static float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * Receives one active cell. worldX and worldZ are its sampled grid position in blocks, and
     * cellStep is its size.
     */
    public interface CellConsumer {
        void accept(
                int worldX,
                int worldZ,
                int terrainY,
                int cellStep,
                byte weatherType,
                float rainWeight,
                float stormWeight,
                float darknessWeight,
                float distanceNorm
        );
    }
}
