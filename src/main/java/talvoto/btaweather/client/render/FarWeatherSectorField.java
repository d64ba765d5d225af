/*
 * Accumulates rain, storm and darkness samples into a ring of equal angular sectors and reads them
 * back by direction, interpolating linearly between neighbouring sectors. Callers clear it, add
 * samples with an offset direction and a weight, then query. Stored values are weighted sums, not
 * averages, so they grow with the number and weight of samples.
 */
package talvoto.btaweather.client.render;

public final class FarWeatherSectorField {

    /**
     * 24 sectors of 15 degrees each.
     */
    public static final int DEFAULT_SECTOR_COUNT = 24;
    private static final float TWO_PI = (float) (Math.PI * 2.0D);

    private final int sectorCount;
    private final float[] rainWeights;
    private final float[] stormWeights;
    private final float[] darknessWeights;

    public FarWeatherSectorField() {
        this(DEFAULT_SECTOR_COUNT);
    }

    public FarWeatherSectorField(int sectorCount) {
        // A count below 8 is raised to 8.
        if (sectorCount < 8) {
            sectorCount = 8;
        }
        this.sectorCount = sectorCount;
        this.rainWeights = new float[sectorCount];
        this.stormWeights = new float[sectorCount];
        this.darknessWeights = new float[sectorCount];
    }

    public void clear() {
        for (int i = 0; i < sectorCount; i++) {
            rainWeights[i] = 0.0F;
            stormWeights[i] = 0.0F;
            darknessWeights[i] = 0.0F;
        }
    }

    public int getSectorCount() {
        return sectorCount;
    }

    public void addSample(
            float dirX,
            float dirZ,
            float rainWeight,
            float stormWeight,
            float darknessWeight,
            float weight
    ) {
        // Non-positive weights are dropped, and so are near-zero directions, which have no usable
        // angle.
        if (weight <= 0.0F) {
            return;
        }

        float len = (float) Math.sqrt(dirX * dirX + dirZ * dirZ);
        if (len < 0.0001F) {
            return;
        }

        dirX /= len;
        dirZ /= len;

        // The angle is measured from +x toward +z and moved into 0..2π.
        float angle = (float) Math.atan2(dirZ, dirX);
        if (angle < 0.0F) {
            angle += TWO_PI;
        }

        // The sample is split between the two sectors it lies between. With 24 sectors, an angle
        // of 37.5 degrees gives 2.5, so sectors 2 and 3 each get half the weight. When base is 23,
        // its neighbour wraps to sector 0.
        float sectorF = (angle / TWO_PI) * sectorCount;
        int base = floor(sectorF);
        float frac = sectorF - base;

        int i0 = wrap(base, sectorCount);
        int i1 = wrap(base + 1, sectorCount);

        float w0 = (1.0F - frac) * weight;
        float w1 = frac * weight;

        rainWeights[i0] += rainWeight * w0;
        rainWeights[i1] += rainWeight * w1;
        stormWeights[i0] += stormWeight * w0;
        stormWeights[i1] += stormWeight * w1;
        darknessWeights[i0] += darknessWeight * w0;
        darknessWeights[i1] += darknessWeight * w1;
    }

    public float getRainAlong(float dirX, float dirZ) {
        return sampleInterpolated(rainWeights, dirX, dirZ);
    }

    public float getStormAlong(float dirX, float dirZ) {
        return sampleInterpolated(stormWeights, dirX, dirZ);
    }

    public float getDarknessAlong(float dirX, float dirZ) {
        return sampleInterpolated(darknessWeights, dirX, dirZ);
    }

    /**
     * Returns the largest sector value, or 0 when all are zero or negative.
     */
    public float getStrongestRain() {
        float max = 0.0F;
        for (int i = 0; i < sectorCount; i++) {
            if (rainWeights[i] > max) {
                max = rainWeights[i];
            }
        }
        return max;
    }

    public float getStrongestStorm() {
        float max = 0.0F;
        for (int i = 0; i < sectorCount; i++) {
            if (stormWeights[i] > max) {
                max = stormWeights[i];
            }
        }
        return max;
    }

    public float getStrongestDarkness() {
        float max = 0.0F;
        for (int i = 0; i < sectorCount; i++) {
            if (darknessWeights[i] > max) {
                max = darknessWeights[i];
            }
        }
        return max;
    }

    /**
     * Uses the same angle mapping as addSample, so a direction halfway between two sector
     * positions reads the average of both. A zero vector reads 0.
     */
    private float sampleInterpolated(float[] values, float dirX, float dirZ) {
        float len = (float) Math.sqrt(dirX * dirX + dirZ * dirZ);
        if (len < 0.0001F) {
            return 0.0F;
        }

        dirX /= len;
        dirZ /= len;

        float angle = (float) Math.atan2(dirZ, dirX);
        if (angle < 0.0F) {
            angle += TWO_PI;
        }

        float sectorF = (angle / TWO_PI) * sectorCount;
        int base = floor(sectorF);
        float frac = sectorF - base;

        int i0 = wrap(base, sectorCount);
        int i1 = wrap(base + 1, sectorCount);

        return values[i0] * (1.0F - frac) + values[i1] * frac;
    }

    /**
     * Wraps into 0..size-1, including for negative values.
     */
    private static int wrap(int value, int size) {
        int r = value % size;
        return r < 0 ? r + size : r;
    }

    /**
     * Rounds toward negative infinity, unlike a plain int cast, so -1.5 gives -2.
     */
    private static int floor(float value) {
        int i = (int) value;
        return value < i ? i - 1 : i;
    }
}
