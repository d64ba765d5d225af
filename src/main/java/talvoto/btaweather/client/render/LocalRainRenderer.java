/*
 * Draws falling rain, storm, snow and blood-rain sheets around the camera, only in dimension 0.
 * `render` resolves the wind scroll and picks radii from the graphics setting and config. It skips
 * all GL work when a coarse probe finds no precipitation, then runs four passes in a fixed order.
 * Each pass binds one texture and builds one tessellator batch from concentric rings, sampled more
 * coarsely the farther out they lie. `renderRing` turns each matching column into a vertical span,
 * and `addColumn` turns that span into one or more billboard quads. A shared static `Random` is
 * reseeded from column coordinates, so each column looks the same from frame to frame.
 */
package talvoto.btaweather.client.render;

import talvoto.btaweather.WeatherConfig;
import talvoto.btaweather.util.CloudData;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.tessellator.Tessellator;
import net.minecraft.core.world.World;
import net.minecraft.core.world.weather.Weather;
import net.minecraft.core.world.weather.Weathers;

import org.lwjgl.opengl.GL11;

public class LocalRainRenderer {
    /**
     * Each method that draws numbers from this generator reseeds it first, so the values depend
     * only on the seed passed in and not on earlier calls.
     */
    private static final Random RAND = new Random();

    /**
     * Pass ids select both the column weather a pass accepts (`matchesPass`) and the texture it
     * binds.
     */
    private static final int PASS_STORM = 0;
    private static final int PASS_RAIN = 1;
    private static final int PASS_SNOW = 2;
    private static final int PASS_BLOOD_RAIN = 3;

    /**
     * `tickCount` plus `partialTicks` drive every texture scroll, so sheets animate smoothly
     * between ticks.
     */
    public static void render(float partialTicks, Minecraft mc, int tickCount) {
        if (mc == null || mc.thePlayer == null || mc.thePlayer.world == null) return;
        World world = mc.thePlayer.world;
        // A null dimension, or an id that cannot be read, lets rendering go on; only a readable
        // non-zero id stops it.
        if (world.dimension != null) {
            try {
                if (world.dimension.id != 0) return;
            } catch (Throwable ignored) {}
        }

        ICamera camera = mc.activeCamera;
        if (camera == null) return;

        float windScrollX = CloudData.currentCloudScrollX;
        float windScrollZ = CloudData.currentCloudScrollZ;
        // Both scroll values at zero are treated as not yet set. The values are then taken from
        // `CloudRenderer` and handed to `CloudData`, so every column this frame samples the same
        // wind offset.
        if (windScrollX == 0.0F && windScrollZ == 0.0F) {
            windScrollX = CloudRenderer.getScrollX(partialTicks);
            windScrollZ = CloudRenderer.getScrollZ(partialTicks);
            CloudData.setWindScroll(windScrollX, windScrollZ);
        }

        // Columns are chosen from the whole-block camera position. Vertices are placed later with
        // the interpolated position, so sampling stays steady while the quads still follow the
        // camera smoothly.
        int cx = floor(camera.getX());
        int cy = floor(camera.getY());
        int cz = floor(camera.getZ());

        boolean fancyGraphics = false;
        try {
            // If the setting cannot be read, fast graphics is assumed.
            fancyGraphics = mc.gameSettings.fancyGraphics.value == 1;
        } catch (Throwable ignored) {}

        // Fast graphics uses fixed radii of 5 and 10. Fancy graphics forces the outer radius at
        // least 8 past the near one; for example, a near radius of 12 with a far radius of 16
        // gives `max(16, 20) = 20`.
        int nearRadius = fancyGraphics ? WeatherConfig.rainRadiusNear : 5;
        int outerBase = fancyGraphics ? Math.max(WeatherConfig.rainRadiusFar, nearRadius + 8) : 10;
        int outerRadius = RenderDistanceUtil.getRainOuterRadius(mc, outerBase);
        // The render-distance helper may shrink the radius, so it is clamped back up to
        // `nearRadius` and the near ring is never cut off.
        if (outerRadius < nearRadius) outerRadius = nearRadius;

        // Returning here, before any GL state change, leaves the GL state untouched when nothing
        // is falling nearby.
        if (!hasAnyPrecipitationInRange(world, cx, cy, cz, windScrollX, windScrollZ, outerRadius)) {
            return;
        }

        double camX = camera.getX(partialTicks);
        double camY = camera.getY(partialTicks);
        double camZ = camera.getZ(partialTicks);

        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glNormal3f(0.0F, 1.0F, 0.0F);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glAlphaFunc(GL11.GL_GREATER, 0.01F);

        // Each pass is a separate batch with its own texture, so the order here is the draw order
        // of the four weather types.
        renderPass(mc, world, tickCount, partialTicks, windScrollX, windScrollZ, cx, cy, cz,
            camX, camY, camZ, nearRadius, outerRadius, PASS_STORM, Weathers.OVERWORLD_STORM);

        renderPass(mc, world, tickCount, partialTicks, windScrollX, windScrollZ, cx, cy, cz,
            camX, camY, camZ, nearRadius, outerRadius, PASS_RAIN, Weathers.OVERWORLD_RAIN);

        renderPass(mc, world, tickCount, partialTicks, windScrollX, windScrollZ, cx, cy, cz,
            camX, camY, camZ, nearRadius, outerRadius, PASS_SNOW, Weathers.OVERWORLD_SNOW);

        renderPass(mc, world, tickCount, partialTicks, windScrollX, windScrollZ, cx, cy, cz,
            camX, camY, camZ, nearRadius, outerRadius, PASS_BLOOD_RAIN, Weathers.OVERWORLD_RAIN_BLOOD);

        GL11.glEnable(GL11.GL_CULL_FACE);
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glAlphaFunc(GL11.GL_GREATER, 0.1F);
    }

    /**
     * Binds the pass texture, works out the ring radii and emits every matching column into one
     * quad batch drawn at the end.
     */
    private static void renderPass(Minecraft mc, World world, int tickCount, float partialTicks,
                                   float windScrollX, float windScrollZ, int cx, int cy, int cz,
                                   double camX, double camY, double camZ,
                                   int nearRadius, int outerRadius,
                                   int passType, Weather passWeather) {
        if (mc == null || world == null || passWeather == null) return;
        Weather textureWeather = passWeather;
        // Storms reuse the regular rain texture
        if (passType == PASS_STORM) {
            textureWeather = Weathers.OVERWORLD_RAIN;
        }

        // If the texture cannot be loaded or bound, the pass is skipped before any drawing starts.
        try {
            mc.textureManager.loadTexture(textureWeather.getPrecipitationTexture(world)).bind();
        } catch (Throwable ignored) {
            return;
        }

        // Worked example with fancy settings (near 12, far 16, outer 48): mid = `min(48, max(16,
        // 20))` = 20 and far = `min(48, max(36, 40))` = 40. The rings are then 0–12, 13–20, 21–40
        // and 41–48. With fast settings (near 5, outer 10), both mid and far collapse to 10, so
        // only the first two rings run.
        int midRadius = Math.min(outerRadius, Math.max(WeatherConfig.rainRadiusFar, nearRadius + 8));
        int farRadius = Math.min(outerRadius, Math.max(midRadius + 16, midRadius * 2));

        // The coarse steps are at least 2 and 4 blocks, and the far step doubles the mid step; for
        // example, an LOD block size of 3 gives 3 and 6.
        int midStep = Math.max(2, WeatherConfig.lodBlockSize);
        int farStep = Math.max(4, midStep * 2);

        Tessellator tessellator = Tessellator.instance;
        // The flag makes the `finally` block reset the translation and submit the batch only if
        // `startDrawingQuads` succeeded. Errors from ring building still propagate after the batch
        // is flushed.
        boolean drawing = false;
        try {
            tessellator.startDrawingQuads();
            drawing = true;
            // Vertices are given in world coordinates, and this offset makes them camera-relative
            // for the whole batch.
            tessellator.setTranslation(-camX, -camY, -camZ);

            // The last argument is the fade denominator: the near ring fades over `nearRadius`,
            // the mid ring over `midRadius`, and the two outer rings over `outerRadius`.
            renderRing(tessellator, world, cx, cy, cz, windScrollX, windScrollZ,
                0, nearRadius, 1, 1, nearRadius, tickCount, partialTicks, mc, passType, camX, camZ);

            if (midRadius > nearRadius) {
                renderRing(tessellator, world, cx, cy, cz, windScrollX, windScrollZ,
                    nearRadius + 1, midRadius, 2, 2, midRadius, tickCount, partialTicks, mc, passType, camX, camZ);
            }

            if (farRadius > midRadius) {
                renderRing(tessellator, world, cx, cy, cz, windScrollX, windScrollZ,
                    midRadius + 1, farRadius, midStep, midStep, outerRadius, tickCount, partialTicks, mc, passType, camX, camZ);
            }

            if (outerRadius > farRadius) {
                renderRing(tessellator, world, cx, cy, cz, windScrollX, windScrollZ,
                    farRadius + 1, outerRadius, farStep, farStep, outerRadius, tickCount, partialTicks, mc, passType, camX, camZ);
            }
        } finally {
            if (drawing) {
                try {
                    tessellator.setTranslation(0.0D, 0.0D, 0.0D);
                } catch (Throwable ignored) {}
                try {
                    tessellator.draw();
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Walks a square grid of step `samplingStep` around the camera and keeps points whose squared
     * distance lies within [minRadius², maxRadius²]. It then filters each point by ground,
     * precipitation, weather type and height before adding its sheets. Every caller passes the
     * same value for `samplingStep` and `renderStep`.
     */
    private static void renderRing(Tessellator tessellator, World world,
                                   int cx, int cy, int cz,
                                   float scrollX, float scrollZ,
                                   int minRadius, int maxRadius,
                                   int samplingStep, int renderStep,
                                   int alphaRadiusDenominator,
                                   int tickCount, float partialTicks, Minecraft mc,
                                   int passType, double camX, double camZ) {
        if (maxRadius < minRadius) return;

        int minSq = minRadius * minRadius;
        int maxSq = maxRadius * maxRadius;

        // Aligning to world multiples of the step keeps coarse samples on fixed world columns as
        // the camera moves. For example, cx = 13, radius 20 and step 4 give x from -8 to 32.
        int startX = alignDown(cx - maxRadius, samplingStep);
        int endX = alignDown(cx + maxRadius, samplingStep);
        int startZ = alignDown(cz - maxRadius, samplingStep);
        int endZ = alignDown(cz + maxRadius, samplingStep);

        for (int x = startX; x <= endX; x += samplingStep) {
            int dx = x - cx;
            int dx2 = dx * dx;

            for (int z = startZ; z <= endZ; z += samplingStep) {
                int dz = z - cz;
                int distSq = dx2 + dz * dz;
                if (distSq > maxSq || distSq < minSq) continue;

                int topY = safeFindTopSolidBlock(world, x, z);
                if (topY == Integer.MIN_VALUE) continue;

                // Rings sampled coarser than every block ask for the relaxed precipitation test.
                boolean farPass = samplingStep > 1;
                if (!safeIsPrecipitatingColumn(world, x, topY, z, scrollX, scrollZ, farPass)) continue;

                Weather columnWeather = safeGetColumnWeather(world, x, topY, z, scrollX, scrollZ);
                if (columnWeather == null || !matchesPass(columnWeather, passType)) continue;

                // The span runs from the ground or `cy - maxRadius`, whichever is higher, up to
                // `cy + maxRadius`, and never past the cloud base. With cy = 70, radius 5, ground
                // 64 and cloud base 128 it is 65–75. With ground at 90 it collapses to 90–90 and
                // the column is skipped.
                int cloudBase = CloudData.getCloudHeight(world);
                int start = Math.max(cy - maxRadius, topY);
                int end = Math.min(Math.max(cy + maxRadius, topY), cloudBase);
                if (start >= cloudBase || start >= end) continue;

                float visualStrength = safeColumnVisualStrength(world, x, z, scrollX, scrollZ);
                float stormStrength = safeStormStrength(world, x, topY, z, scrollX, scrollZ);
                // Distance is normalized against the ring's fade radius and clamped to [0, 1], so
                // points beyond the denominator simply get full fade.
                float normalizedDistance = (float) Math.sqrt(distSq) / Math.max(1, alphaRadiusDenominator);
                if (normalizedDistance < 0.0F) normalizedDistance = 0.0F;
                if (normalizedDistance > 1.0F) normalizedDistance = 1.0F;

                boolean storm = columnWeather == Weathers.OVERWORLD_STORM;
                boolean snow = columnWeather == Weathers.OVERWORLD_SNOW;
                float alpha = computeAlpha(storm, snow, visualStrength, stormStrength, normalizedDistance, samplingStep);
                // The same 0.003 cutoff is repeated in the sheet methods; columns below it would
                // be invisible anyway.
                if (alpha <= 0.003F) continue;

                float brightness;
                try {
                    // Snow is lit from the top of the world and mapped into 0.12–1.0, so it never
                    // goes fully dark. Other weather uses the light at the bottom of the span. A
                    // failed light lookup drops the column.
                    if (snow) {
                        brightness = world.getLightBrightness(x, world.getHeightBlocks(), z) * 0.88F + 0.12F;
                    } else {
                        brightness = world.getLightBrightness(x, start, z);
                    }
                } catch (Throwable ignored) {
                    continue;
                }

                if (mc != null && mc.fullbright) {
                    brightness = 1.0F;
                }

                addColumn(tessellator, world, x, z, start, end, brightness, alpha,
                    tickCount, partialTicks, Math.max(1, renderStep), camX, camZ, visualStrength, stormStrength, columnWeather);
            }
        }
    }

    /**
     * Alpha is built as a distance-faded base, scaled by strength factors, reduced for coarse
     * rings and then capped per type. Example (rain, distance 0.5, visual 1.0, step 1): (0.24 +
     * 0.19) × 1.26 ≈ 0.54, under the 0.82 cap. A storm at distance 0 with both strengths at 1
     * gives 0.76 × 1.40 × 1.35 ≈ 1.44, which is capped to 0.92.
     */
    private static float computeAlpha(boolean storm, boolean snow, float visualStrength,
                                      float stormStrength, float normalizedDistance, int samplingStep) {
        float distanceFade = 1.0F - normalizedDistance;
        if (distanceFade < 0.0F) distanceFade = 0.0F;

        float alpha;
        if (storm) {
            alpha = 0.30F + distanceFade * 0.46F;
            alpha *= 0.82F + visualStrength * 0.58F;
            alpha *= 0.85F + stormStrength * 0.50F;
        } else if (snow) {
            alpha = 0.22F + distanceFade * 0.30F;
            alpha *= 0.72F + visualStrength * 0.40F;
        } else {
            alpha = 0.24F + distanceFade * 0.38F;
            alpha *= 0.74F + visualStrength * 0.52F;
        }

        // Coarser rings lose 5% of alpha per block of step, counted up to 8. Step 4 gives 0.8, and
        // step 8 or more gives 0.6.
        if (samplingStep > 1) {
            float lodFade = 1.0F - Math.min(samplingStep, 8) * 0.05F;
            if (lodFade < 0.60F) lodFade = 0.60F;
            alpha *= lodFade;
        }

        if (alpha > (storm ? 0.92F : snow ? 0.72F : 0.82F)) {
            alpha = storm ? 0.92F : snow ? 0.72F : 0.82F;
        }
        return alpha;
    }

    /**
     * Probes every 8 blocks on a grid offset from the camera, not aligned to the world, inside a
     * disc of `radius`. It uses the relaxed column test and stops at the first precipitating
     * column it finds.
     */
    private static boolean hasAnyPrecipitationInRange(World world, int cx, int cy, int cz,
                                                      float scrollX, float scrollZ, int radius) {
        int step = 8;
        for (int x = -radius; x <= radius; x += step) {
            for (int z = -radius; z <= radius; z += step) {
                if (x * x + z * z > radius * radius) continue;
                int px = cx + x;
                int pz = cz + z;
                int top = safeFindTopSolidBlock(world, px, pz);
                if (top == Integer.MIN_VALUE) continue;
                if (safeIsPrecipitatingColumn(world, px, top, pz, scrollX, scrollZ, true)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An unknown pass id matches nothing.
     */
    private static boolean matchesPass(Weather weather, int passType) {
        if (weather == null) return false;
        if (passType == PASS_STORM) return weather == Weathers.OVERWORLD_STORM;
        if (passType == PASS_RAIN) return weather == Weathers.OVERWORLD_RAIN;
        if (passType == PASS_SNOW) return weather == Weathers.OVERWORLD_SNOW;
        if (passType == PASS_BLOOD_RAIN) return weather == Weathers.OVERWORLD_RAIN_BLOOD;
        return false;
    }

    /**
     * Works out the billboard centre, width and facing for one sampled cell, then adds snow
     * layers, blood-rain layers, or a main rain sheet with optional depth layers and a storm cross
     * sheet.
     */
    private static void addColumn(Tessellator tessellator, World world, int worldX, int worldZ,
                                  int startY, int endY, float brightness, float alpha,
                                  int tickCount, float partialTicks, int renderStep,
                                  double camX, double camZ, float visualStrength, float stormStrength,
                                  Weather columnWeather) {
        boolean snow = columnWeather == Weathers.OVERWORLD_SNOW;
        boolean storm = columnWeather == Weathers.OVERWORLD_STORM;
        boolean bloodRain = columnWeather == Weathers.OVERWORLD_RAIN_BLOOD;
        // The seed is computed in `long` from the column coordinates alone, so a given column
        // always gets the same random speed and offsets.
        long seed = (long) worldX * (long) worldX * 3121L + (long) worldX * 45238971L
            + (long) worldZ * (long) worldZ * 418711L + (long) worldZ * 13761L;
        RAND.setSeed(seed);

        // The sheet sits at the centre of the cell the sample stands for; for example, x = 8 with
        // step 4 is centred at 10.
        float centerX = worldX + renderStep * 0.5F;
        float centerZ = worldZ + renderStep * 0.5F;

        float faceX = (float) (camX - centerX);
        float faceZ = (float) (camZ - centerZ);
        float faceLen = (float) Math.sqrt(faceX * faceX + faceZ * faceZ);

        float seasonWidthScale = 1.0F;
        try {
            seasonWidthScale = LocalPrecipitation.getSeasonSheetWidthScale(world);
        } catch (Throwable ignored) {}

        // Half-width is floored at half the step so coarse-ring sheets span their whole cell; a
        // step of 4 gives at least 2 blocks per side.
        float halfWidth;
        if (snow) {
            halfWidth = WeatherConfig.rainBillboardWidth * seasonWidthScale * (1.0F + visualStrength * 0.20F);
            halfWidth = Math.max(halfWidth, renderStep * 0.5F);
        } else {
            float weatherWidthScale = 0.86F + visualStrength * 0.34F + (storm ? stormStrength * 0.22F : 0.0F);
            halfWidth = WeatherConfig.rainBillboardWidth * seasonWidthScale * weatherWidthScale;
            halfWidth = Math.max(halfWidth, renderStep * 0.5F);
        }

        float sideX;
        float sideZ;
        float toCamX;
        float toCamZ;
        // With the camera straight above the centre there is no facing direction, so the sheet
        // falls back to lying along X with depth along Z.
        if (faceLen < 0.0001F) {
            sideX = halfWidth;
            sideZ = 0.0F;
            toCamX = 0.0F;
            toCamZ = 1.0F;
        } else {
            toCamX = faceX / faceLen;
            toCamZ = faceZ / faceLen;
            sideX = -toCamZ * halfWidth;
            sideZ = toCamX * halfWidth;
        }
        // With camera-facing turned off, sheets lie along X, but layer depth offsets still follow
        // the direction to the camera.
        if (!WeatherConfig.rainCameraFacingSheets) {
            sideX = halfWidth;
            sideZ = 0.0F;
        }

        float dirX = CloudWindManager.getWindDirX();
        float dirZ = CloudWindManager.getWindDirZ();
        float strength = CloudWindManager.getWindStrength();

        // Snow adds a second layer at visual strength 0.82 and a third at 1.04. Each extra layer
        // is fainter, narrower and pushed 18% of the half-width per layer away from the camera.
        // The seed is XORed per layer so layers get different texture offsets.
        if (snow) {
            int denseLayers = 1;
            if (visualStrength >= 0.82F) denseLayers++;
            if (visualStrength >= 1.04F) denseLayers++;
            for (int layer = 0; layer < denseLayers; layer++) {
                float layerAlpha = layer == 0 ? 1.0F : layer == 1 ? 0.68F : 0.48F;
                float layerWidth = layer == 0 ? 1.0F : layer == 1 ? 0.78F : 0.62F;
                float layerOffset = halfWidth * (layer * 0.18F);
                addSnowSheet(tessellator,
                    centerX - toCamX * layerOffset,
                    centerZ - toCamZ * layerOffset,
                    startY, endY,
                    sideX * layerWidth, sideZ * layerWidth,
                    brightness, alpha * layerAlpha,
                    seed ^ (2611923443488327891L + layer * 2003L),
                    tickCount, partialTicks, dirX, dirZ, strength, visualStrength);
            }
            return;
        }

        // Blood rain adds at most one extra layer, from visual strength 0.82, pushed back 20% of
        // the half-width.
        if (bloodRain) {
            int denseLayers = 1;
            if (visualStrength >= 0.82F) denseLayers++;
            for (int layer = 0; layer < denseLayers; layer++) {
                float layerAlpha = layer == 0 ? 1.0F : 0.62F;
                float layerWidth = layer == 0 ? 1.0F : 0.74F;
                float layerOffset = halfWidth * (layer * 0.20F);
                addBloodRainSheet(tessellator,
                    centerX - toCamX * layerOffset,
                    centerZ - toCamZ * layerOffset,
                    startY, endY,
                    sideX * layerWidth, sideZ * layerWidth,
                    brightness, alpha * layerAlpha,
                    seed ^ (6521908912478473672L + layer * 1009L),
                    tickCount, partialTicks, dirX, dirZ, strength, visualStrength);
            }
            return;
        }

        // Extra rain layers come only with extra density on and in the full-resolution ring. Each
        // threshold passed adds one, up to five. For example, a storm with visual 0.9 and storm
        // strength 0.5 gets 2 + 2 = 4 layers.
        int rainLayers = 0;
        if (WeatherConfig.rainExtraDensity && renderStep == 1) {
            if (visualStrength >= 0.62F) rainLayers++;
            if (visualStrength >= 0.86F) rainLayers++;
            if (visualStrength >= 1.04F) rainLayers++;
            if (storm && stormStrength >= 0.22F) rainLayers++;
            if (storm && stormStrength >= 0.48F) rainLayers++;
        }

        addRainSheet(tessellator, centerX, centerZ, startY, endY, sideX, sideZ,
            brightness, alpha, seed, tickCount, partialTicks, dirX, dirZ, strength,
            visualStrength, stormStrength, storm, 0);

        // Layer k sits (0.22 + 0.16k) × half-width behind the main sheet. From layer 2 on, it also
        // shifts 12% sideways so the layers do not line up exactly. Layers past index 3 reuse the
        // last alpha and width factors.
        for (int layer = 0; layer < rainLayers; layer++) {
            float layerAlpha = layer == 0 ? 0.68F : layer == 1 ? 0.48F : layer == 2 ? 0.34F : 0.24F;
            float layerWidth = layer == 0 ? 0.76F : layer == 1 ? 0.62F : layer == 2 ? 0.52F : 0.42F;
            float depth = halfWidth * (0.22F + layer * 0.16F);
            float cx = centerX - toCamX * depth;
            float cz = centerZ - toCamZ * depth;
            if (layer >= 2) {
                cx += sideX * 0.12F;
                cz += sideZ * 0.12F;
            }
            addRainSheet(tessellator, cx, cz, startY, endY,
                sideX * layerWidth, sideZ * layerWidth,
                brightness, alpha * layerAlpha,
                seed ^ (-7046029254386353131L + layer * 4099L),
                tickCount, partialTicks, dirX, dirZ, strength,
                visualStrength, stormStrength, storm, layer + 1);
        }

        // The storm cross sheet runs across the wind direction and falls back to the X axis when
        // the wind direction is zero. It passes layer 5, which only raises its scroll speed.
        if (storm && renderStep == 1 && WeatherConfig.rainExtraDensity) {
            float crossWidth = halfWidth * (0.64F + stormStrength * 0.10F);
            float perpX = -dirZ;
            float perpZ = dirX;
            if (Math.abs(perpX) < 0.0001F && Math.abs(perpZ) < 0.0001F) {
                perpX = 1.0F;
                perpZ = 0.0F;
            }
            addRainSheet(tessellator, centerX + sideX * 0.06F, centerZ + sideZ * 0.06F,
                startY, endY, perpX * crossWidth, perpZ * crossWidth,
                brightness, alpha * 0.30F,
                seed ^ 0xD1342543DE82EF95L, tickCount, partialTicks,
                dirX, dirZ, strength, visualStrength, stormStrength, true, 5);
        }
    }

    /**
     * Emits one quad: the top edge is at `endY` across the sheet, and the bottom edge at `startY`
     * is pushed downwind by a drift that grows with height. Texture V is scrolled by a per-seed
     * speed.
     */
    private static void addRainSheet(Tessellator tessellator, float centerX, float centerZ,
                                     int startY, int endY, float sideX, float sideZ,
                                     float brightness, float alpha, long seed,
                                     int tickCount, float partialTicks,
                                     float dirX, float dirZ, float windStrength,
                                     float visualStrength, float stormStrength,
                                     boolean storm, int layer) {
        if (alpha <= 0.003F) return;
        RAND.setSeed(seed);

        float x1 = centerX - sideX;
        float z1 = centerZ - sideZ;
        float x2 = centerX + sideX;
        float z2 = centerZ + sideZ;

        float height = endY - startY;
        float slopeScale = 0.008F + windStrength * 0.020F + visualStrength * 0.008F + stormStrength * 0.010F;
        if (storm) slopeScale *= 1.10F + stormStrength * 0.20F;

        // Example (rain, height 10, wind 0.5, visual 1.0, storm 0): slope 0.008 + 0.010 + 0.008 =
        // 0.026, so the bottom edge moves 0.26 blocks along the wind.
        float drift = height * slopeScale;
        float driftX = dirX * drift;
        float driftZ = dirZ * drift;
        float x3 = x1 + driftX;
        float z3 = z1 + driftZ;
        float x4 = x2 + driftX;
        float z4 = z2 + driftZ;

        // The low 5 bits of the seed give each column a phase offset of 0–31 ticks, so
        // neighbouring columns do not scroll in step.
        int t = (int) (seed & 0x7fffffffL);
        float speed = 2.5F + RAND.nextFloat() * 1.1F + visualStrength * 1.0F + stormStrength * 0.8F + layer * 0.18F;
        // V advances `speed` units every 32 ticks; with V = y / 4, the texture repeats every 4
        // blocks of height.
        float v = (tickCount + (t & 31) + partialTicks) / 32.0F * speed;
        float u1 = 0.0F;
        float u2 = 1.0F;
        float bottomV = startY / 4.0F + v;
        float topV = endY / 4.0F + v;

        float topAlpha = alpha;
        float bottomAlpha = alpha * (storm ? 0.82F : 0.90F);
        float tintR = brightness * (storm ? 0.66F : 0.74F);
        float tintG = brightness * (storm ? 0.76F : 0.84F);
        float tintB = brightness * 1.00F;

        // Vertices go bottom-left, bottom-right, top-right, top-left, with the bottom edge drawn
        // more transparent than the top.
        tessellator.setColorRGBA_F(tintR, tintG, tintB, bottomAlpha);
        tessellator.addVertexWithUV(x3, (float) startY, z3, u1, bottomV);
        tessellator.addVertexWithUV(x4, (float) startY, z4, u2, bottomV);
        tessellator.setColorRGBA_F(tintR, tintG, tintB, topAlpha);
        tessellator.addVertexWithUV(x2, (float) endY, z2, u2, topV);
        tessellator.addVertexWithUV(x1, (float) endY, z1, u1, topV);
    }

    /**
     * Emits one upright snow quad with no wind drift, one grey colour, a random horizontal texture
     * offset and a fixed vertical scroll. An empty or inverted span is skipped.
     */
    private static void addSnowSheet(Tessellator tessellator, float centerX, float centerZ,
                                     int startY, int endY, float sideX, float sideZ,
                                     float brightness, float alpha, long seed,
                                     int tickCount, float partialTicks,
                                     float dirX, float dirZ, float windStrength,
                                     float visualStrength) {
        if (alpha <= 0.003F) return;
        if (endY <= startY) return;
        RAND.setSeed(seed);

        float time = tickCount + partialTicks;
        // Reseeding gives the same Gaussian every frame, so `u` drifts linearly over time at a
        // fixed rate per sheet rather than jittering.
        float u = RAND.nextFloat() + time * 0.01F * (float) RAND.nextGaussian();
        float w = RAND.nextFloat() + time * (float) RAND.nextGaussian() * 0.001F;
        float u1 = 0.0F + u;
        float u2 = 1.0F + u;
        float vSpeed = 0.12F;
        // Vertical scroll is a fixed 0.12 units per tick for all snow, and `w` adds a random
        // per-sheet phase.
        float v = time * vSpeed;
        float vBot = startY / 4.0F + v + w;
        float vTop = endY / 4.0F + v + w;
        tessellator.setColorRGBA_F(brightness, brightness, brightness, alpha);

        float x1 = centerX - sideX;
        float z1 = centerZ - sideZ;
        float x2 = centerX + sideX;
        float z2 = centerZ + sideZ;

        tessellator.addVertexWithUV(x1, (float) startY, z1, u1, vBot);
        tessellator.addVertexWithUV(x2, (float) startY, z2, u2, vBot);
        tessellator.addVertexWithUV(x2, (float) endY, z2, u2, vTop);
        tessellator.addVertexWithUV(x1, (float) endY, z1, u1, vTop);
    }

    /**
     * Same quad layout as rain, but with gentler drift, no storm terms and a red tint. V runs
     * opposite to the rain mapping.
     */
    private static void addBloodRainSheet(Tessellator tessellator, float centerX, float centerZ,
                                          int startY, int endY, float sideX, float sideZ,
                                          float brightness, float alpha, long seed,
                                          int tickCount, float partialTicks,
                                          float dirX, float dirZ, float windStrength,
                                          float visualStrength) {
        if (alpha <= 0.003F) return;
        RAND.setSeed(seed);

        float x1 = centerX - sideX;
        float z1 = centerZ - sideZ;
        float x2 = centerX + sideX;
        float z2 = centerZ + sideZ;

        float height = endY - startY;
        float slopeScale = 0.006F + windStrength * 0.012F + visualStrength * 0.006F;
        float drift = height * slopeScale;
        float driftX = dirX * drift;
        float driftZ = dirZ * drift;
        float x3 = x1 + driftX;
        float z3 = z1 + driftZ;
        float x4 = x2 + driftX;
        float z4 = z2 + driftZ;

        int t = (int) (seed & 0x7fffffffL);
        float speed = 2.2F + RAND.nextFloat() * 0.9F + visualStrength * 0.8F;
        // The negated speed, together with `endY` mapped at the bottom and `startY` at the top,
        // reverses the scroll and flips the texture compared with `addRainSheet`.
        float v = (tickCount + (t & 31) + partialTicks) / 32.0F * (-speed);
        float u1 = 0.0F;
        float u2 = 1.0F;
        float bottomV = endY / 4.0F + v;
        float topV = startY / 4.0F + v;

        float topAlpha = alpha;
        float bottomAlpha = alpha * 0.86F;
        float tintR = brightness * 1.00F;
        float tintG = brightness * 0.52F;
        float tintB = brightness * 0.52F;

        tessellator.setColorRGBA_F(tintR, tintG, tintB, bottomAlpha);
        tessellator.addVertexWithUV(x3, (float) startY, z3, u1, bottomV);
        tessellator.addVertexWithUV(x4, (float) startY, z4, u2, bottomV);
        tessellator.setColorRGBA_F(tintR, tintG, tintB, topAlpha);
        tessellator.addVertexWithUV(x2, (float) endY, z2, u2, topV);
        tessellator.addVertexWithUV(x1, (float) endY, z1, u1, topV);
    }

    /**
     * If the world-aware lookup throws, the three-argument overload is used instead; that fallback
     * is not wrapped, so anything it throws reaches the caller.
     */
    private static float safeColumnVisualStrength(World world, int x, int z, float scrollX, float scrollZ) {
        try {
            return LocalPrecipitation.getColumnVisualStrength(world, x, z, scrollX, scrollZ);
        } catch (Throwable ignored) {}
        return LocalPrecipitation.getColumnVisualStrength(x, z, scrollZ);
    }

    private static float safeStormStrength(World world, int x, int y, int z, float scrollX, float scrollZ) {
        try {
            return LocalPrecipitation.getLocalStormStrength(world, x, y, z, scrollX, scrollZ);
        } catch (Throwable ignored) {
            return 0.0F;
        }
    }

    /**
     * `Integer.MIN_VALUE` marks a failed lookup, and every caller checks for it before using the
     * height.
     */
    private static int safeFindTopSolidBlock(World world, int x, int z) {
        try {
            return world.findTopSolidBlock(x, z);
        } catch (Throwable ignored) {
            return Integer.MIN_VALUE;
        }
    }

    private static boolean safeIsPrecipitatingColumn(World world, int x, int y, int z, float scrollX, float scrollZ, boolean farRingRelaxed) {
        try {
            return LocalPrecipitation.isPrecipitatingColumn(world, x, y, z, scrollX, scrollZ, farRingRelaxed);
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
     * Rounds down to a multiple of `step` for negative values too: -7 with step 4 gives r = -3,
     * then 1, so the result is -8. `step` must be positive.
     */
    private static int alignDown(int value, int step) {
        int r = value % step;
        if (r < 0) r += step;
        return value - r;
    }

    /**
     * The cast truncates toward zero, so negative non-integers are moved down one: -2.5 → -2 → -3,
     * while -3.0 stays -3.
     */
    private static int floor(double v) {
        int i = (int) v;
        return v < i ? i - 1 : i;
    }
}
