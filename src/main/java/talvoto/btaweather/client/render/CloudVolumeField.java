/*
 * Samples a 3D grid of scalar cloud density for one 32 by 32 block tile, starting 4 blocks below
 * the world's cloud height and reaching verticalRange blocks upward. Each node value combines
 * CloudData's seasonal density, coverage and front fields, a storm boost, two trigonometric noise
 * layers and a vertical profile. Grid size depends on quality, and the node array is reallocated
 * on each populate. Node reads clamp indices into the grid, so cell averages and gradients taken
 * at the border reuse the edge nodes.
 */
package talvoto.btaweather.client.render;

import talvoto.btaweather.util.CloudData;
import talvoto.btaweather.util.SeasonWeatherProfile;

import net.minecraft.core.world.World;

public final class CloudVolumeField {

    private static final int CHUNK_SIZE_BLOCKS = 32;
    private static final float DEFAULT_VERTICAL_RANGE = 56.0F;
    private static final float BASE_Y_OFFSET = -4.0F;

    private int cellsX;
    private int cellsY;
    private int cellsZ;

    private int nodesX;
    private int nodesY;
    private int nodesZ;

    private float stepX;
    private float stepY;
    private float stepZ;

    private float verticalRange;

    private int baseWorldX;
    private int baseWorldY;
    private int baseWorldZ;

    private int chunkX;
    private int chunkZ;
    private int quality;

    /**
     * Nodes are stored with x varying fastest, then y, then z, the same order as the populate
     * loops and indexOf.
     */
    private float[] density;
    private int densityLength;

    public CloudVolumeField() {
        configureForQuality(2);
    }

    /**
     * Quality 3 or more gives 15 x 19 x 15 = 4275 nodes; any lower value gives 11 x 15 x 11 =
     * 1815.
     */
    public void configureForQuality(int quality) {
        this.quality = quality;

        if (quality >= 3) {
            cellsX = 14;
            cellsY = 18;
            cellsZ = 14;
            verticalRange = 60.0F;
        } else {
            cellsX = 10;
            cellsY = 14;
            cellsZ = 10;
            verticalRange = DEFAULT_VERTICAL_RANGE;
        }

        nodesX = cellsX + 1;
        nodesY = cellsY + 1;
        nodesZ = cellsZ + 1;

        // With 10 cells a horizontal step is 3.2 blocks, and with 14 cells about 2.29, so the node
        // grid spans the whole chunk edge to edge.
        stepX = CHUNK_SIZE_BLOCKS / (float) cellsX;
        // Vertical spacing is 56 / 14 = 4.0 blocks at normal quality and 60 / 18, about 3.33, at
        // high quality.
        stepY = verticalRange / cellsY;
        stepZ = CHUNK_SIZE_BLOCKS / (float) cellsZ;

        densityLength = nodesX * nodesY * nodesZ;
        // A new array is allocated on every call, even when the quality is unchanged.
        density = new float[densityLength];
    }

    public void populate(World world, int chunkX, int chunkZ, int quality, float scrollX, float scrollZ) {
        configureForQuality(quality);

        this.chunkX = chunkX;
        this.chunkZ = chunkZ;

        int cloudBase = CloudData.getCloudHeight(world);

        // The Y base matches BASE_Y_OFFSET.
        baseWorldX = chunkX * CHUNK_SIZE_BLOCKS;
        // Because cloudBase - 4 equals cloudBase + BASE_Y_OFFSET, the relY computed in
        // sampleScalar equals the node's local Y.
        baseWorldY = cloudBase - 4;
        baseWorldZ = chunkZ * CHUNK_SIZE_BLOCKS;

        // index advances only in the innermost loop, so it walks the array in indexOf order
        // without recomputing it.
        int index = 0;

        for (int z = 0; z < nodesZ; z++) {
            float localZ = z * stepZ;
            float worldZ = baseWorldZ + localZ;

            for (int y = 0; y < nodesY; y++) {
                float localY = y * stepY;
                float worldY = baseWorldY + localY;

                for (int x = 0; x < nodesX; x++, index++) {
                    float localX = x * stepX;
                    float worldX = baseWorldX + localX;

                    density[index] = sampleScalar(world, worldX, worldY, worldZ, cloudBase, scrollX, scrollZ);
                }
            }
        }
    }

    public int getChunkX() { return chunkX; }
    public int getChunkZ() { return chunkZ; }

    public int getBaseWorldX() { return baseWorldX; }
    public int getBaseWorldY() { return baseWorldY; }
    public int getBaseWorldZ() { return baseWorldZ; }

    public int getCellsX() { return cellsX; }
    public int getCellsY() { return cellsY; }
    public int getCellsZ() { return cellsZ; }

    public float getStepX() { return stepX; }
    public float getStepY() { return stepY; }
    public float getStepZ() { return stepZ; }

    public float getLocalX(int nodeX) { return nodeX * stepX; }
    public float getLocalY(int nodeY) { return nodeY * stepY; }
    public float getLocalZ(int nodeZ) { return nodeZ * stepZ; }

    /**
     * Out-of-range indices are clamped, so x = -1 reads node 0 and x = nodesX reads the last node.
     */
    public float getDensityNode(int x, int y, int z) {
        x = clampI(x, 0, nodesX - 1);
        y = clampI(y, 0, nodesY - 1);
        z = clampI(z, 0, nodesZ - 1);
        return density[indexOf(x, y, z)];
    }

    /**
     * Returns the plain average of the cell's eight corner nodes, so a cell whose corners are half
     * 1.0 and half 0.0 yields 0.5.
     */
    public float getCellValue(int x, int y, int z) {
        float a = getDensityNode(x,     y,     z);
        float b = getDensityNode(x + 1, y,     z);
        float c = getDensityNode(x,     y + 1, z);
        float d = getDensityNode(x + 1, y + 1, z);
        float e = getDensityNode(x,     y,     z + 1);
        float f = getDensityNode(x + 1, y,     z + 1);
        float g = getDensityNode(x,     y + 1, z + 1);
        float h = getDensityNode(x + 1, y + 1, z + 1);

        return (a + b + c + d + e + f + g + h) * 0.125F;
    }

    /**
     * Central differences along each axis become one-sided at the border through clamping; the
     * result is negated so it points from dense toward thin, and a near-zero gradient falls back
     * to straight up.
     */
    public void sampleGradientAtNode(int x, int y, int z, float[] out3) {
        if (out3 == null || out3.length < 3) return;

        float dx = getDensityNode(x + 1, y, z) - getDensityNode(x - 1, y, z);
        float dy = getDensityNode(x, y + 1, z) - getDensityNode(x, y - 1, z);
        float dz = getDensityNode(x, y, z + 1) - getDensityNode(x, y, z - 1);

        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (len < 0.0001F) {
            out3[0] = 0.0F;
            out3[1] = 1.0F;
            out3[2] = 0.0F;
            return;
        }

        out3[0] = -dx / len;
        out3[1] = -dy / len;
        out3[2] = -dz / len;
    }

    private float sampleScalar(World world, float worldX, float worldY, float worldZ, int cloudBase, float scrollX, float scrollZ) {
        // Without a world every node becomes -1.
        if (world == null) return -1.0F;

        // Scroll is measured in tiles, so a scrollX of 1.0 shifts the sample point 32 blocks and
        // the pattern moves by that much.
        float adjustedX = worldX - scrollX * CHUNK_SIZE_BLOCKS;
        float adjustedZ = worldZ - scrollZ * CHUNK_SIZE_BLOCKS;

        float front = CloudData.sampleFrontSeasonal(world, adjustedX, adjustedZ, 0.1d);
        float coverage = CloudData.getCoverageSeasonal(world, front);

        float thunder = CloudData.sampleThunderstormSeasonal(world, adjustedX, adjustedZ, 0.05d);
        float storm = SeasonWeatherProfile.getLocalStormStrength(world, front, thunder);

        float relY = worldY - (cloudBase + BASE_Y_OFFSET);
        float verticalT = relY / verticalRange;
        if (verticalT < 0.0F) verticalT = 0.0F;
        if (verticalT > 1.0F) verticalT = 1.0F;

        // Height is rounded onto 32 levels, e.g. verticalT = 0.5 gives 16, which is then doubled
        // to 32; horizontal coordinates are doubled the same way before truncation.
        int shapeY = (int) (verticalT * 31.0F + 0.5F);
        if (shapeY < 0) shapeY = 0;
        if (shapeY > 31) shapeY = 31;

        float densityValue = CloudData.getCloudDensitySeasonal(
                world,
                (int) (adjustedX * 2.0F),
                shapeY << 1,
                (int) (adjustedZ * 2.0F),
                front
        );

        // Density minus coverage, raised by a fixed bias and by up to 0.18 from storm strength.
        float scalar = densityValue - coverage;
        scalar += 0.10F;
        scalar += storm * 0.18F;

        scalar += sampleBillowNoise(adjustedX, worldY, adjustedZ) * 0.14F;
        scalar += sampleMacroNoise(adjustedX, adjustedZ) * 0.10F;

        // A tent peaking at mid height, e.g. verticalT = 0.25 gives mid = 0.5 and adds 0.09.
        float mid = 1.0F - Math.abs(verticalT - 0.5F) / 0.5F;
        if (mid < 0.0F) mid = 0.0F;
        scalar += mid * 0.18F;

        // Above 82 percent of the range the value drops quadratically, removing the full 0.26 at
        // the top.
        float topTaper = Math.max(0.0F, verticalT - 0.82F) / 0.18F;
        scalar -= topTaper * topTaper * 0.26F;

        // Below 18 percent of the range the value rises linearly, adding up to 0.08 at the base.
        float bottomShelf = Math.max(0.0F, 0.18F - verticalT) / 0.18F;
        scalar += bottomShelf * 0.08F;

        // A weak front thins the upper part, by up to 0.04 at the top when front is 0.
        scalar -= (1.0F - front) * 0.04F * verticalT;

        return scalar;
    }

    private static float sampleBillowNoise(float x, float y, float z) {
        float a = trigNoise(x * 0.031F, z * 0.033F);
        float b = trigNoise(x * 0.067F + y * 0.021F, z * 0.071F - y * 0.019F);
        float c = trigNoise(x * 0.121F - z * 0.014F, y * 0.057F);
        return a * 0.50F + b * 0.32F + c * 0.18F;
    }

    private static float sampleMacroNoise(float x, float z) {
        float a = trigNoise(x * 0.009F, z * 0.010F);
        float b = trigNoise(x * 0.015F + 31.7F, z * 0.014F - 19.3F);
        return a * 0.62F + b * 0.38F;
    }

    private static float trigNoise(float a, float b) {
        // The result stays within plus or minus 0.675 (0.55 + 0.45 + 0.35, halved); the billow
        // weights sum to 1, so billow noise changes the scalar by at most about 0.0945.
        return (float) (Math.sin(a) * 0.55d + Math.cos(b * 1.13d) * 0.45d + Math.sin((a + b) * 0.71d) * 0.35d) * 0.5F;
    }

    private int indexOf(int x, int y, int z) {
        return x + nodesX * (y + nodesY * z);
    }

    private static int clampI(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }
}
