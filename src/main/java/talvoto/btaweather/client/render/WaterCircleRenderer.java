/*
 * Draws animated ripple quads on open-sky water surfaces around the player where
 * LocalPrecipitation reports precipitation. render sets GL state, opens one quad batch translated
 * by the player position and splits the area into up to four bands: the inner band tests every
 * column, the outer ones one column per 2, 4 or 8 block cell, chosen by a deterministic hash and
 * found by probing several spots in the cell. Each quad's alpha fades with distance and scales
 * with the column's strength, while its animation frame and mirroring come from the two 256-entry
 * tables indexed by the low 4 bits of x and z.
 */
package talvoto.btaweather.client.render;

import talvoto.btaweather.WeatherConfig;
import talvoto.btaweather.util.CloudData;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.render.tessellator.Tessellator;
import net.minecraft.client.render.texture.Texture;
import net.minecraft.core.block.Blocks;
import net.minecraft.core.world.World;
import net.minecraft.core.world.weather.Weather;
import net.minecraft.core.world.weather.Weathers;

import org.lwjgl.opengl.GL11;

public class WaterCircleRenderer {
    // Fast slumptabell per position inom 16x16 (animationsfas och spegling).
    private static final float[] RANDOM_OFFSET = new float[256];
    /**
     * Values 0 to 3: an even value mirrors U and a value above 1 swaps the V pair of the quad.
     */
    private static final byte[] RANDOM_INDEX = new byte[256];

    static {
        // A fixed seed gives the same tables on every run, so each position keeps its pattern
        // between sessions.
        Random random = new Random(0L);
        for (int i = 0; i < 256; i++) {
            RANDOM_OFFSET[i] = random.nextFloat();
            RANDOM_INDEX[i] = (byte) random.nextInt(4);
        }
    }

    public static void render(float partialTicks, Minecraft mc) {
        if (mc == null || mc.thePlayer == null || mc.thePlayer.world == null) {
            return;
        }

        World world = mc.thePlayer.world;
        float scrollX = CloudData.currentCloudScrollX;
        float scrollZ = CloudData.currentCloudScrollZ;

        // Both scroll values exactly 0 means no cloud scroll was published, so Z scroll is derived
        // from world time and cloudSpeed instead.
        if (scrollX == 0f && scrollZ == 0f) {
            scrollZ = (world.getWorldTime() + partialTicks) * WeatherConfig.cloudSpeed;
        }

        // Returning here happens before any GL state is changed, so nothing needs restoring.
        Texture texture = mc.textureManager.loadTexture("/assets/btaweather/textures/water_circles.png");
        if (texture == null) {
            return;
        }

        double playerX = mc.thePlayer.x;
        double playerY = mc.thePlayer.y;
        double playerZ = mc.thePlayer.z;

        // floor instead of a cast keeps negative coordinates on the right block: -0.5 becomes -1,
        // not 0.
        int ix = floor(playerX);
        int iy = floor(playerY);
        int iz = floor(playerZ);

        int outerRadius = RenderDistanceUtil.getWaterCircleOuterRadius(mc, WeatherConfig.waterCircleRadius);
        if (outerRadius < 1) {
            return;
        }

        // vOffset runs from 0 up to 1 and repeats every 1 / 0.07 ≈ 14.3 ticks, driving the frame
        // choice in renderCircleCandidate.
        float vOffset = (float) ((world.getWorldTime() + partialTicks) * 0.07 % 1.0);
        Tessellator tess = Tessellator.instance;

        // Culling is off so quads show from either side; the alpha test drops to 0.01 so faint,
        // far ripples are not discarded, and the finally block sets it back to 0.1.
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glNormal3f(0f, 1f, 0f);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glAlphaFunc(GL11.GL_GREATER, 0.01f);
        mc.textureManager.bindTexture(texture);

        // draw is only called if startDrawingQuads returned normally.
        boolean drawing = false;
        try {
            tess.startDrawingQuads();
            drawing = true;
            // Vertices are added in world coordinates; this translation makes them relative to the
            // player.
            tess.setTranslation(-playerX, -playerY, -playerZ);

            // Radiebandad visibility:
            // - Nära spelaren provas varje block.
            // - Längre ut provas glesare celler med en circle per cell.
            int nearRadius = Math.min(Math.max(12, WeatherConfig.waterCircleRadius / 4), outerRadius);
            // Example with waterCircleRadius 64 and outerRadius 64: near 16, mid max(30, 32) = 32,
            // far max(56, 64) = 64, so bands are 0–16 every block, 17–32 every 2 and 33–64 every
            // 4, and the 8-step band is skipped.
            int midRadius = Math.min(outerRadius, Math.max(nearRadius + 14, nearRadius * 2));
            int farRadius = Math.min(outerRadius, Math.max(midRadius + 24, nearRadius * 4));

            // Every band passes outerRadius as the alpha radius, so the fade is measured against
            // the full area, not the band.
            renderRingBand(tess, world, ix, iy, iz, scrollX, scrollZ, vOffset, 0, nearRadius, 1, outerRadius, playerX, playerY, playerZ);
            if (midRadius > nearRadius) {
                renderRingBand(tess, world, ix, iy, iz, scrollX, scrollZ, vOffset, nearRadius + 1, midRadius, 2, outerRadius, playerX, playerY, playerZ);
            }
            if (farRadius > midRadius) {
                renderRingBand(tess, world, ix, iy, iz, scrollX, scrollZ, vOffset, midRadius + 1, farRadius, 4, outerRadius, playerX, playerY, playerZ);
            }
            if (outerRadius > farRadius) {
                renderRingBand(tess, world, ix, iy, iz, scrollX, scrollZ, vOffset, farRadius + 1, outerRadius, 8, outerRadius, playerX, playerY, playerZ);
            }
        } finally {
            // Translation reset and draw each get their own try so a failure in one still leaves
            // the GL state restored below.
            if (drawing) {
                try {
                    tess.setTranslation(0.0, 0.0, 0.0);
                } catch (Throwable ignored) {
                }
                try {
                    tess.draw();
                } catch (Throwable ignored) {
                }
            }
            GL11.glEnable(GL11.GL_CULL_FACE);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glAlphaFunc(GL11.GL_GREATER, 0.1f);
        }
    }

    private static void renderRingBand(Tessellator tess,
                                       World world,
                                       int ix,
                                       int iy,
                                       int iz,
                                       float scrollX,
                                       float scrollZ,
                                       float vOffset,
                                       int innerRadius,
                                       int outerRadius,
                                       int step,
                                       int alphaRadius,
                                       double camX,
                                       double camY,
                                       double camZ) {
        // Each band starts just past the previous band's outer radius (innerRadius - 1), so no
        // column between two bands is left out.
        int innerSqr = innerRadius > 0 ? (innerRadius - 1) * (innerRadius - 1) : -1;
        int outerSqr = outerRadius * outerRadius;
        // Aligning to multiples of step in world coordinates keeps cell origins fixed as the
        // player moves, so the same cells and hashes are chosen frame after frame; distance is
        // measured from the cell's corner.
        int startX = alignDown(ix - outerRadius, step);
        int endX = alignDown(ix + outerRadius, step);
        int startZ = alignDown(iz - outerRadius, step);
        int endZ = alignDown(iz + outerRadius, step);

        for (int x = startX; x <= endX; x += step) {
            int dx = x - ix;
            for (int z = startZ; z <= endZ; z += step) {
                int dz = z - iz;
                int distSqr = dx * dx + dz * dz;

                if (distSqr > outerSqr || distSqr <= innerSqr) {
                    continue;
                }

                // Step 1 tests the column directly with farPass false; coarser steps pick one
                // column per cell.
                if (step == 1) {
                    renderCircleCandidate(world, x, iy, z, tess, vOffset, alphaRadius, scrollX, scrollZ, camX, camY, camZ, false);
                } else {
                    renderCircleCell(world, x, iy, z, step, tess, vOffset, alphaRadius, scrollX, scrollZ, camX, camY, camZ, distSqr, outerSqr);
                }
            }
        }
    }

    private static void renderCircleCell(World world,
                                         int cellX,
                                         int playerY,
                                         int cellZ,
                                         int step,
                                         Tessellator tess,
                                         float vOffset,
                                         float radius,
                                         float scrollX,
                                         float scrollZ,
                                         double camX,
                                         double camY,
                                         double camZ,
                                         int distSqr,
                                         int outerSqr) {
        // Deterministiskt urval per cell; glesheten ökar något med avståndet.
        long hash = hash(cellX, cellZ, step);
        // Example: step 4 halfway to the edge in squared distance (distNorm 0.5) gives 0.72 × 0.9
        // = 0.648, so about 65 percent of such cells are kept; any step other than 2 or 4 uses
        // 0.50.
        float keepChance = step == 2 ? 0.92f : step == 4 ? 0.72f : 0.50f;
        float distNorm = outerSqr <= 0 ? 0.0f : (distSqr / (float) outerSqr);
        keepChance *= (1.0f - distNorm * 0.20f);
        // The hash includes step, so a position gets a different draw in each band; being
        // deterministic, the choice does not flicker between frames.
        if (random01(hash) > keepChance) {
            return;
        }

        // Provar några positioner inne i cellen; den första som faktiskt ritas vinner.
        int[][] probes = buildProbeOrder(cellX, cellZ, step, hash);
        for (int i = 0; i < probes.length; i++) {
            int x = probes[i][0];
            int z = probes[i][1];
            if (renderCircleCandidate(world, x, playerY, z, tess, vOffset, radius, scrollX, scrollZ, camX, camY, camZ, true)) {
                return;
            }
        }
    }

    private static int[][] buildProbeOrder(int cellX, int cellZ, int step, long hash) {
        // Probes are the cell centre, its four corners and four edge midpoints, using step - 1 for
        // the far side so they stay inside the cell.
        int half = Math.max(1, step / 2);
        int[][] probes = new int[][] {
            {cellX + half, cellZ + half},
            {cellX, cellZ},
            {cellX + Math.max(0, step - 1), cellZ},
            {cellX, cellZ + Math.max(0, step - 1)},
            {cellX + Math.max(0, step - 1), cellZ + Math.max(0, step - 1)},
            {cellX + half, cellZ},
            {cellX + half, cellZ + Math.max(0, step - 1)},
            {cellX, cellZ + half},
            {cellX + Math.max(0, step - 1), cellZ + half}
        };

        // Liten deterministisk skuffling av provordningen.
        for (int i = probes.length - 1; i > 0; i--) {
            // mix masks off the sign bit, so the modulo is never negative and j stays within 0..i.
            int j = (int) (mix(hash + i * 31L) % (i + 1));
            int[] tmp = probes[i];
            probes[i] = probes[j];
            probes[j] = tmp;
        }
        return probes;
    }

    /**
     * Returns true only when a quad was added, which lets renderCircleCell stop at its first
     * success.
     */
    private static boolean renderCircleCandidate(World world,
                                                 int x,
                                                 int playerY,
                                                 int z,
                                                 Tessellator tess,
                                                 float vOffset,
                                                 float radius,
                                                 float scrollX,
                                                 float scrollZ,
                                                 double camX,
                                                 double camY,
                                                 double camZ,
                                                 boolean farPass) {
        try {
            int height = world.getHeightValue(x, z);
            // Columns whose surface is more than 40 blocks above or below the player are skipped.
            if (height - playerY > 40 || playerY - height > 40) return false;

            int blockBelow = world.getBlockId(x, height - 1, z);
            boolean isWater = blockBelow == Blocks.FLUID_WATER_STILL.id() || blockBelow == Blocks.FLUID_WATER_FLOWING.id();
            if (!isWater) return false;
            if (!world.canBlockSeeTheSky(x, height, z)) return false;
            if (!LocalPrecipitation.isPrecipitatingColumn(world, x, height, z, scrollX, scrollZ, farPass)) return false;

            Weather columnWeather = LocalPrecipitation.getColumnWeather(world, x, height, z, scrollX, scrollZ);
            // Only columns whose weather has precipitationType 0 go on to be drawn.
            if (columnWeather == null || columnWeather.precipitationType != 0) return false;

            float strength = LocalPrecipitation.getColumnVisualStrength(world, x, z, scrollX, scrollZ);
            if (columnWeather == Weathers.OVERWORLD_STORM) {
                // During a storm, strength rises by up to 18 percent at full local storm strength.
                strength *= 1.0f + WeatherAtmosphere.getLocalStormStrength() * 0.18f;
            }

            float dx = (float) ((x + 0.5) - camX);
            float dy = (float) (height - camY);
            float dz = (float) ((z + 0.5) - camZ);
            // Alpha is 1 minus distance over radius, times 4 and strength: with radius 64 and
            // strength 1 it stays clamped at 1 out to 48 blocks, then falls to 0.5 at 56 and 0 at
            // 64.
            float alpha = 1.0f - (float) Math.sqrt(dx * dx + dy * dy + dz * dz) / radius;
            alpha *= 4.0f;
            alpha *= strength;

            if (alpha <= 0.01f) return false;
            if (alpha > 1.0f) alpha = 1.0f;

            float light = world.getLightBrightness(x, height, z);
            // The index repeats every 16 blocks on each axis, so the table pattern tiles the
            // world.
            int index = (x & 15) << 4 | (z & 15);
            float localOffset = vOffset + RANDOM_OFFSET[index];
            float u1 = 0.0f, u2 = 1.0f;
            // The texture is read as rows of height 1/6: localOffset 0.4 gives floor(2.4) = 2, so
            // V runs from 0.333 to 0.5.
            float v1 = (float) Math.floor(localOffset * 6.0f) / 6.0f;
            float v2 = v1 + (1f / 6f);
            byte randIdx = RANDOM_INDEX[index];

            if ((randIdx & 1) == 0) {
                u1 = 1.0f;
                u2 = 0.0f;
            }
            if (randIdx > 1) {
                float s = v1;
                v1 = v2;
                v2 = s;
            }

            // Liten förskjutning av quaden i de yttre ringarna.
            float jitterX = farPass ? (((index & 3) - 1.5f) * 0.08f) : 0.0f;
            float jitterZ = farPass ? ((((index >> 2) & 3) - 1.5f) * 0.08f) : 0.0f;

            tess.setColorRGBA_F(light, light, light, alpha);
            // The quad sits 0.01 above y = height and the extra one at 0.012, so the two never
            // share a plane.
            double yy = height + 0.01;
            tess.addVertexWithUV(x + jitterX, yy, z + jitterZ, u1, v1);
            tess.addVertexWithUV(x + jitterX, yy, z + 1 + jitterZ, u1, v2);
            tess.addVertexWithUV(x + 1 + jitterX, yy, z + 1 + jitterZ, u2, v2);
            tess.addVertexWithUV(x + 1 + jitterX, yy, z + jitterZ, u2, v1);

            // Vid starkt regn nära spelaren läggs en mindre extra circle ovanpå.
            if (!farPass && strength > 0.95f && (index & 3) == 0) {
                float alpha2 = alpha * 0.42f;
                tess.setColorRGBA_F(light, light, light, alpha2);
                double yy2 = height + 0.012;
                tess.addVertexWithUV(x + 0.12, yy2, z + 0.12, u1, v1);
                tess.addVertexWithUV(x + 0.12, yy2, z + 0.88, u1, v2);
                tess.addVertexWithUV(x + 0.88, yy2, z + 0.88, u2, v2);
                tess.addVertexWithUV(x + 0.88, yy2, z + 0.12, u2, v1);
            }

            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static long hash(int x, int z, int step) {
        long h = x * 341873128712L ^ z * 132897987541L ^ step * 42317861L;
        return mix(h);
    }

    private static long mix(long x) {
        x ^= (x >>> 33);
        x *= 0xff51afd7ed558ccdL;
        x ^= (x >>> 33);
        x *= 0xc4ceb9fe1a85ec53L;
        x ^= (x >>> 33);
        // The final mask clears the sign bit, so hashes are never negative.
        return x & Long.MAX_VALUE;
    }

    private static float random01(long h) {
        // Keeps the low 24 bits and divides by 2^24, giving [0, 1): 0x800000 maps to 0.5.
        return (h & 0xFFFFFFL) / 16777216.0f;
    }

    private static int alignDown(int value, int step) {
        // Java's % keeps the dividend's sign, so -5 with step 4 gives r = -1, corrected to 3,
        // returning -8.
        int r = value % step;
        if (r < 0) r += step;
        return value - r;
    }

    private static int floor(double value) {
        // The cast truncates toward zero, so values below the truncated result step down one: 2.7
        // gives 2, -0.5 gives -1.
        int i = (int) value;
        return value < i ? i - 1 : i;
    }
}
