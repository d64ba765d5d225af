/*
 * Draws translucent rain and storm curtains over the active cells of the far weather field, in one
 * batched Tessellator pass per frame. render gates on the config, the dimension, photo mode and
 * the camera, then ticks FarWeatherField with the player's block position and the cloud scroll
 * before reading its influence values. Each rain or storm cell goes through addCurtainForCell,
 * which sizes and fades the cell and spreads one to six anchors around its centre.
 * addCurtainCluster then emits up to six textured quads per anchor. Per-anchor jitter comes from
 * hashing the cell coordinates, so curtains stay put between frames and move only by the
 * time-based drift and wobble.
 */
package talvoto.btaweather.client.render;

import talvoto.btaweather.WeatherConfig;
import talvoto.btaweather.util.CloudData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.tessellator.Tessellator;
import net.minecraft.core.world.World;

import org.lwjgl.opengl.GL11;

public class LocalStormFogRenderer {

    /**
     * Drift texture bound for every curtain quad; render switches it to linear filtering each time
     * it binds it.
     */
    private static final String TEX_DRIFT = "/assets/btaweather/textures/rain_drift.png";

    /**
     * Horizontal camera distance over which a curtain fades in. Below 16 blocks nearFade is 0,
     * which leaves 0.30 of the strength and 0.32 of the alpha. Beyond 44 blocks it is 1. At 30
     * blocks it is (30-16)/28 = 0.5.
     */
    private static final float NEAR_FADE_START = 16.0f;
    private static final float NEAR_FADE_END = 44.0f;

    /**
     * partialTicks interpolates the camera and the texture drift between ticks, and tickCount
     * supplies the whole-tick part of that drift time.
     */
    public static void render(float partialTicks, Minecraft mc, int tickCount) {
        if (mc == null || mc.thePlayer == null || mc.thePlayer.world == null) {
            return;
        }
        if (!WeatherConfig.localWeather || !WeatherConfig.stormFog) {
            return;
        }

        World world = mc.thePlayer.world;
        // Only dimension id 0 gets curtains. If reading the id throws, rendering carries on as if
        // it were 0.
        if (world.dimension != null) {
            try {
                if (world.dimension.id != 0) {
                    return;
                }
            } catch (Throwable ignored) {
            }
        }

        if (CloudRenderer.photoModeHideClouds) {
            return;
        }

        final ICamera camera = mc.activeCamera;
        if (camera == null) {
            return;
        }

        // A zero scroll in both axes falls back to CloudRenderer's own scroll, which is also
        // passed to CloudData.setWindScroll.
        float scrollX = CloudData.currentCloudScrollX;
        float scrollZ = CloudData.currentCloudScrollZ;
        if (scrollX == 0.0f && scrollZ == 0.0f) {
            scrollX = CloudRenderer.getScrollX(partialTicks);
            scrollZ = CloudRenderer.getScrollZ(partialTicks);
            CloudData.setWindScroll(scrollX, scrollZ);
        }
        // floor rounds toward negative infinity, so the player at x = -2.5 maps to block -3
        // instead of -2.
        int playerX = floor(mc.thePlayer.x);
        int playerY = floor(mc.thePlayer.y);
        int playerZ = floor(mc.thePlayer.z);

        // The field is ticked before any influence is read, so the getters below reflect this
        // frame's position and scroll.
        FarWeatherField field = FarWeatherField.get();
        field.tick(world, playerX, playerY, playerZ, scrollX, scrollZ);

        final float localIntensity = WeatherAtmosphere.getVisualIntensity();
        final float farRain = field.getFarRainInfluence();
        final float farStorm = field.getFarStormInfluence();
        final float strongDarkness = field.getStrongestDarkness();
        // Nothing is drawn when the field has no data and every influence is below its small
        // threshold.
        if (!field.hasData() && localIntensity <= 0.02f && farRain <= 0.04f && farStorm <= 0.03f && strongDarkness <= 0.03f) {
            return;
        }

        // If the texture cannot be bound, the method returns before any GL state changes, so there
        // is nothing to restore.
        try {
            mc.textureManager.loadTexture(TEX_DRIFT).bind();
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);
        } catch (Throwable t) {
            return;
        }

        // The interpolated camera position later becomes a negative tessellator translation, so
        // vertices can be given in world coordinates.
        final double camX = camera.getX(partialTicks);
        final double camY = camera.getY(partialTicks);
        final double camZ = camera.getZ(partialTicks);
        final int cloudBase = CloudData.getCloudHeight(world);
        final float nightDarken = computeNightDarken(world, partialTicks);

        // Culling is off so quads show from both sides. The 0.002 alpha cutoff keeps faint curtain
        // edges that the 0.1 cutoff restored below would discard. Depth writes are off so
        // overlapping translucent quads do not hide one another.
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glEnable(GL11.GL_TEXTURE_2D);
        GL11.glAlphaFunc(GL11.GL_GREATER, 0.002f);
        GL11.glDepthMask(false);

        final Tessellator tess = Tessellator.instance;
        // The flag makes the finally block call draw only when startDrawingQuads has succeeded.
        boolean drawing = false;
        try {
            tess.startDrawingQuads();
            drawing = true;
            tess.setTranslation(-camX, -camY, -camZ);

            // Computed once per frame and shared by every cell's strength and alpha.
            final float curtainGlobalMul =
                    computeGlobalCurtainScale(localIntensity, farRain, farStorm, strongDarkness);

            field.forEachActiveCell(new FarWeatherField.CellConsumer() {
                @Override
                public void accept(int worldX, int worldZ, int terrainY, int cellStep, byte weatherType,
                                   float rainWeight, float stormWeight, float darknessWeight, float distanceNorm) {
                    // Integer.MIN_VALUE marks a cell whose terrain height is unknown, and snow and
                    // clear cells are skipped, so only rain and storm cells draw curtains.
                    if (terrainY == Integer.MIN_VALUE) {
                        return;
                    }
                    if (weatherType == FarWeatherField.WEATHER_SNOW) {
                        return;
                    }
                    if (weatherType == FarWeatherField.WEATHER_NONE) {
                        return;
                    }
                    boolean storm = weatherType == FarWeatherField.WEATHER_STORM;
                    addCurtainForCell(tess, worldX, worldZ, terrainY, cellStep, cloudBase,
                            (float) camX, (float) camY, (float) camZ,
                            tickCount, partialTicks,
                            rainWeight, stormWeight, darknessWeight, distanceNorm, storm, curtainGlobalMul, nightDarken);
                }
            });
        } finally {
            // Resetting the translation and drawing happen even if a cell throws. Errors from
            // either are swallowed so the GL restore below still runs.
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
            GL11.glDepthMask(true);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glEnable(GL11.GL_CULL_FACE);
            GL11.glAlphaFunc(GL11.GL_GREATER, 0.1f);
        }
    }

    /**
     * Weighted sum of the four influences plus a 0.42 floor term, clamped to [0.35, 1.50]. All
     * zero gives 0.42. All at 1 gives 0.18+0.34+0.46+0.30+0.42 = 1.70, which clamps to 1.50.
     */
    private static float computeGlobalCurtainScale(float localIntensity,
                                                   float farRain,
                                                   float farStorm,
                                                   float strongestDarkness) {
        float value = 0.0f;
        value += localIntensity * 0.18f;
        value += farRain * 0.34f;
        value += farStorm * 0.46f;
        value += strongestDarkness * 0.30f;
        value += 0.42f;
        if (value < 0.35f) value = 0.35f;
        if (value > 1.50f) value = 1.50f;
        return value;
    }

    /**
     * Maps the celestial angle through cos(2π·angle) into a daylight value in [0,1]. Angle 0 gives
     * daylight 1 and darken 1. Angle 0.5 gives daylight 0, night 1 and darken 1-0.82 = 0.18. A
     * null world or any exception yields 1, meaning no darkening.
     */
    private static float computeNightDarken(World world, float partialTicks) {
        if (world == null) return 1.0f;
        try {
            float angle = world.getCelestialAngle(partialTicks);
            float cycle = (float) Math.cos(angle * 3.14159265f * 2.0f);
            float daylight = cycle * 0.5f + 0.5f;
            if (daylight < 0.0f) daylight = 0.0f;
            if (daylight > 1.0f) daylight = 1.0f;
            float night = 1.0f - daylight;
            float darken = 1.0f - night * 0.82f;
            if (darken < 0.12f) darken = 0.12f;
            if (darken > 1.0f) darken = 1.0f;
            return darken;
        } catch (Throwable ignored) {
            return 1.0f;
        }
    }

    /**
     * Decides whether one cell draws, then sets its width, vertical extent, alpha and anchor
     * count, and places each anchor around the cell centre.
     */
    private static void addCurtainForCell(Tessellator tess,
                                          int worldX, int worldZ, int terrainY, int cellStep,
                                          int cloudBase,
                                          float camX, float camY, float camZ,
                                          int tickCount, float partialTicks,
                                          float rainWeight, float stormWeight, float darknessWeight,
                                          float distanceNorm,
                                          boolean storm,
                                          float globalMul,
                                          float nightDarken) {
        // Centre of the cell square, which is cellStep blocks wide starting at worldX and worldZ.
        float baseCenterX = worldX + cellStep * 0.5f;
        float baseCenterZ = worldZ + cellStep * 0.5f;

        float toCamXFlat = camX - baseCenterX;
        float toCamZFlat = camZ - baseCenterZ;
        float camDistFlat = (float) Math.sqrt(toCamXFlat * toCamXFlat + toCamZFlat * toCamZFlat);

        float nearFade = (camDistFlat - NEAR_FADE_START) / (NEAR_FADE_END - NEAR_FADE_START);
        if (nearFade < 0.0f) nearFade = 0.0f;
        if (nearFade > 1.0f) nearFade = 1.0f;

        // 1 for the nearest cells (distanceNorm 0), falling to 0 at distanceNorm 1 and staying
        // there beyond.
        float distFactor = 1.0f - distanceNorm;
        if (distFactor < 0.0f) distFactor = 0.0f;

        // baseStrength only gates the cell against the 0.012 cutoff and is not used afterwards.
        // For a rain cell with rain 0.5, darkness 0, globalMul 1, distFactor 0.5 and nearFade 1:
        // 0.21 × 0.87 × 1 × 0.9 ≈ 0.164, so it draws.
        float baseStrength = darknessWeight * 0.56f + rainWeight * 0.42f;
        if (storm) {
            baseStrength += stormWeight * 0.50f;
        }
        baseStrength *= globalMul;
        baseStrength *= (0.42f + distFactor * 0.90f);
        baseStrength *= (0.30f + nearFade * 0.70f);
        if (!storm) {
            baseStrength *= 0.90f;
        }

        if (baseStrength <= 0.012f) {
            return;
        }

        // Same rain example: (0.07 + 0.05) × (0.48 + 0.38) ≈ 0.103, which is under the 0.22 rain
        // cap.
        float alphaBase;
        if (storm) {
            alphaBase = 0.15f + darknessWeight * 0.17f + rainWeight * 0.08f + stormWeight * 0.12f;
        } else {
            alphaBase = 0.07f + darknessWeight * 0.09f + rainWeight * 0.10f;
        }
        alphaBase *= (0.48f + distFactor * 0.76f);
        alphaBase *= globalMul;
        alphaBase *= (0.32f + nearFade * 0.68f);

        // The cap applies before the per-anchor alphaMul. That factor reaches 1.20 for storms and
        // 1.04 for rain, so an anchor's alpha can end up slightly above the cap.
        float maxAlpha = storm ? 0.42f : 0.22f;
        if (alphaBase > maxAlpha) {
            alphaBase = maxAlpha;
        }
        if (alphaBase <= 0.003f) {
            return;
        }

        // Wind is read once per cell and shared by all of the cell's anchors.
        float windStrength = CloudWindManager.getWindStrength();
        float windX = CloudWindManager.getWindDirX();
        float windZ = CloudWindManager.getWindDirZ();

        float baseWidth = computeWidth(cellStep, rainWeight, stormWeight, storm, distFactor);
        float top = computeTop(cloudBase, terrainY, rainWeight, stormWeight, storm);
        float bottom = computeBottom(terrainY, storm);

        float driftTime = tickCount + partialTicks;

        // The cell-wide offset is bounded by scale × cellStep × 0.32, because the three sinusoid
        // weights in domainWarp sum to 1. For X that is at most 0.128·cellStep. The Z call uses
        // shifted coordinates so the two axes do not move together.
        float domainWarpX = domainWarp(worldX, worldZ, 0.081f, 0.037f, 0.051f, 0.40f) * cellStep * 0.32f;
        float domainWarpZ = domainWarp(worldX + 91, worldZ - 47, 0.073f, 0.029f, 0.063f, 0.38f) * cellStep * 0.32f;

        int anchors = computeAnchorCount(storm, rainWeight, stormWeight, distanceNorm);

        // Each anchor's offset hashes worldX, worldZ, the anchor index and a distinct salt.
        // Anchors therefore differ from one another but stay the same for a given cell on every
        // frame.
        for (int anchor = 0; anchor < anchors; anchor++) {
            float anchorSpread = cellStep * (storm ? 0.68f : 0.54f);
            float anchorOffsetX = domainWarpX
                    + pseudo(worldX, worldZ, anchor, 17) * anchorSpread
                    + pseudo(worldX, worldZ, anchor, 33) * cellStep * 0.16f;
            float anchorOffsetZ = domainWarpZ
                    + pseudo(worldX, worldZ, anchor, 53) * anchorSpread
                    + pseudo(worldX, worldZ, anchor, 79) * cellStep * 0.16f;

            float centerX = baseCenterX + anchorOffsetX;
            float centerZ = baseCenterZ + anchorOffsetZ;

            // Drift grows linearly with driftTime along the wind direction. Stronger wind and
            // storm cells move faster.
            float worldDrift = driftTime * (storm ? 0.016f : 0.010f) * (0.24f + windStrength * 0.66f);
            centerX += windX * worldDrift;
            centerZ += windZ * worldDrift;
            // The sin and cos terms keep the wobble within ±wobbleMul of the drifted centre.
            float wobbleMul = storm ? (0.52f + stormWeight * 0.62f) : (0.24f + rainWeight * 0.20f);
            centerX += (float) Math.sin(worldX * 0.12f + worldZ * 0.07f + driftTime * 0.022f + anchor * 0.71f) * wobbleMul;
            centerZ += (float) Math.cos(worldX * 0.09f + worldZ * 0.13f + driftTime * 0.019f + anchor * 0.87f) * wobbleMul;

            float widthMul = 0.78f + pseudo01(worldX, worldZ, anchor, 101) * (storm ? 0.58f : 0.42f);
            float alphaMul = 0.76f + pseudo01(worldX, worldZ, anchor, 131) * (storm ? 0.44f : 0.28f);
            float anchorWidth = baseWidth * widthMul;
            float anchorAlpha = alphaBase * alphaMul;
            // The top is jittered by up to ±2.4 (storm) or ±1.6 (rain) and lifted by the weight.
            // The bottom is only ever pushed lower.
            float anchorTop = top + pseudo(worldX, worldZ, anchor, 151) * (storm ? 2.4f : 1.6f) + (storm ? stormWeight * 2.0f : rainWeight * 0.8f);
            float anchorBottom = bottom - pseudo01(worldX, worldZ, anchor, 181) * (storm ? 0.30f : 0.14f);

            addCurtainCluster(tess, centerX, centerZ,
                    anchorBottom, anchorTop, anchorWidth,
                    camX, camZ,
                    anchorAlpha, driftTime,
                    windX, windZ, windStrength,
                    storm, anchor, nightDarken);
        }
    }

    /**
     * Storm cells get 2 to 6 anchors and rain cells 1 to 4. For example, a storm with rain 0.4,
     * storm 0.5 and distanceNorm 0.2 gets 2+1+1+1+1 = 6.
     */
    private static int computeAnchorCount(boolean storm, float rainWeight, float stormWeight, float distanceNorm) {
        if (storm) {
            int anchors = 2;
            if (rainWeight >= 0.35f) anchors++;
            if (stormWeight >= 0.20f) anchors++;
            if (stormWeight >= 0.45f) anchors++;
            if (distanceNorm < 0.35f) anchors++;
            if (anchors > 6) anchors = 6;
            return anchors;
        }

        int anchors = 1;
        if (rainWeight >= 0.32f) anchors++;
        if (rainWeight >= 0.58f) anchors++;
        if (distanceNorm < 0.42f) anchors++;
        if (anchors > 4) anchors = 4;
        return anchors;
    }

    /**
     * The result is used as a half-width by the quads. For a rain cell with cellStep 16, rain 0.5
     * and distFactor 0.5: 2 + 3.52 + 0.475 + 0.54 ≈ 6.54.
     */
    private static float computeWidth(int cellStep, float rainWeight, float stormWeight, boolean storm, float distFactor) {
        float width;
        if (storm) {
            width = 2.8f + cellStep * 0.30f + rainWeight * 1.00f + stormWeight * 2.20f + distFactor * 1.40f;
        } else {
            width = 2.0f + cellStep * 0.22f + rainWeight * 0.95f + distFactor * 1.08f;
        }
        if (width < 1.6f) {
            width = 1.6f;
        }
        return width;
    }

    /**
     * The top sits 3 blocks above the cloud base plus a weight-driven lift. A storm with both
     * weights at 1 and cloud base 128 tops out at 131 + 4.2 + 1 = 136.2.
     */
    private static float computeTop(int cloudBase, int terrainY, float rainWeight, float stormWeight, boolean storm) {
        float base = cloudBase + 3.0f;
        if (storm) {
            return base + stormWeight * 4.2f + rainWeight * 1.0f;
        }
        return base + rainWeight * 1.8f;
    }

    /**
     * Sinks the curtain base 0.28 (storm) or 0.10 (rain) below the terrain height.
     */
    private static float computeBottom(int terrainY, boolean storm) {
        return terrainY - (storm ? 0.28f : 0.10f);
    }

    /**
     * Layers three quads over the mid band, yBottom to rootBottom, and two over the root band near
     * the top, plus one wind-blown strip at 34% of the height. Each layer gets seed+n so its
     * texture scroll is offset from the others. Each gradient's bottom alpha is lower than its top
     * alpha.
     */
    private static void addCurtainCluster(Tessellator tess,
                                          float centerX,
                                          float centerZ,
                                          float yBottom,
                                          float yTop,
                                          float halfWidth,
                                          float camX,
                                          float camZ,
                                          float alpha,
                                          float driftTime,
                                          float windX,
                                          float windZ,
                                          float windStrength,
                                          boolean storm,
                                          int seed,
                                          float nightDarken) {
        if (alpha <= 0.002f) {
            return;
        }

        if (yTop <= yBottom) {
            return;
        }

        // The root band covers at most the top 9.5 (storm) or 6.8 (rain) blocks and extends a
        // little above yTop. With yTop 136 and yBottom 64 in a storm, rootBottom is 126.5. If the
        // curtain is shorter than that span, rootBottom equals yBottom and the mid quads have zero
        // height.
        float rootBottom = Math.max(yBottom, yTop - (storm ? 9.5f : 6.8f));
        float rootTop = yTop + (storm ? 0.8f : 0.45f);
        float midBottom = yBottom;
        float midTop = rootBottom;
        float lowBandY = yBottom + (yTop - yBottom) * 0.34f;

        addCameraFacingCurtainGradient(tess, centerX, centerZ,
                midBottom,
                midTop,
                halfWidth,
                camX, camZ,
                alpha * (storm ? 0.44f : 0.34f),
                alpha * (storm ? 0.70f : 0.54f),
                driftTime, storm, seed, nightDarken);

        // The fixed directions (0.36, 0.93) and (0.84, 0.54) have lengths close to 1, so halfWidth
        // is roughly preserved. These quads give the curtain volume from angles where the
        // camera-facing one is thin.
        addSkewedCurtainGradient(tess, centerX, centerZ,
                midBottom,
                midTop,
                halfWidth * 0.92f,
                0.36f, 0.93f,
                alpha * (storm ? 0.34f : 0.24f),
                alpha * (storm ? 0.58f : 0.42f),
                driftTime, storm, seed + 1, nightDarken);

        addSkewedCurtainGradient(tess, centerX, centerZ,
                midBottom,
                midTop,
                halfWidth * 0.74f,
                0.84f, 0.54f,
                alpha * (storm ? 0.24f : 0.16f),
                alpha * (storm ? 0.44f : 0.28f),
                driftTime, storm, seed + 2, nightDarken);

        addCameraFacingCurtainGradient(tess, centerX, centerZ,
                rootBottom,
                rootTop,
                halfWidth * 1.05f,
                camX, camZ,
                alpha * (storm ? 0.70f : 0.52f),
                alpha * (storm ? 1.00f : 0.82f),
                driftTime, storm, seed + 3, nightDarken);

        addSkewedCurtainGradient(tess, centerX, centerZ,
                rootBottom,
                rootTop,
                halfWidth * 0.88f,
                0.42f, 0.90f,
                alpha * (storm ? 0.48f : 0.34f),
                alpha * (storm ? 0.78f : 0.58f),
                driftTime, storm, seed + 4, nightDarken);

        addLowBlownCurtain(tess, centerX, centerZ,
                lowBandY,
                halfWidth * 1.08f,
                alpha * (storm ? 0.24f : 0.16f),
                driftTime,
                windX, windZ, windStrength,
                seed + 5,
                nightDarken);
    }

    /**
     * Billboards the quad around the vertical axis by running it perpendicular to the horizontal
     * direction to the camera. With toCam (3, 4), the view direction is (0.6, 0.8) and perp is
     * (-0.8, 0.6) × halfWidth. A camera within 0.0001 of the centre falls back to the X axis to
     * avoid dividing by zero.
     */
    private static void addCameraFacingCurtainGradient(Tessellator tess,
                                                       float centerX,
                                                       float centerZ,
                                                       float yBottom,
                                                       float yTop,
                                                       float halfWidth,
                                                       float camX,
                                                       float camZ,
                                                       float alphaBottom,
                                                       float alphaTop,
                                                       float driftTime,
                                                       boolean storm,
                                                       int seed,
                                                       float nightDarken) {
        float toCamX = camX - centerX;
        float toCamZ = camZ - centerZ;
        float len = (float) Math.sqrt(toCamX * toCamX + toCamZ * toCamZ);

        float perpX;
        float perpZ;
        if (len < 0.0001f) {
            perpX = halfWidth;
            perpZ = 0.0f;
        } else {
            float viewX = toCamX / len;
            float viewZ = toCamZ / len;
            perpX = -viewZ * halfWidth;
            perpZ = viewX * halfWidth;
        }

        // V shifts with time so the texture streams along the curtain's height. Storm curtains
        // scroll faster, and the seed term keeps stacked layers from moving in step.
        float uvScroll = -(driftTime * (storm ? 0.040f : 0.026f) + seed * 0.11f);
        float u1 = 0.06f;
        float u2 = 0.94f;
        float v1 = uvScroll;
        float v2 = 1.0f + uvScroll;

        // Base tint is scaled by nightDarken. The bottom vertices are made slightly less red and
        // green than the top ones.
        float r = (storm ? 0.78f : 0.86f) * nightDarken;
        float g = (storm ? 0.82f : 0.90f) * nightDarken;
        float b = (storm ? 0.92f : 0.97f) * nightDarken;

        // Vertices run bottom-left, bottom-right, top-right, top-left. Culling is off, so the
        // winding does not matter.
        tess.setColorRGBA_F(r * 0.96f, g * 0.97f, b, alphaBottom);
        tess.addVertexWithUV(centerX - perpX, yBottom, centerZ - perpZ, u1, v2);
        tess.addVertexWithUV(centerX + perpX, yBottom, centerZ + perpZ, u2, v2);
        tess.setColorRGBA_F(r, g, b, alphaTop);
        tess.addVertexWithUV(centerX + perpX, yTop, centerZ + perpZ, u2, v1);
        tess.addVertexWithUV(centerX - perpX, yTop, centerZ - perpZ, u1, v1);
    }

    /**
     * Oriented along a fixed world direction rather than toward the camera, so from some view
     * angles the quad is seen edge-on.
     */
    private static void addSkewedCurtainGradient(Tessellator tess,
                                                 float centerX,
                                                 float centerZ,
                                                 float yBottom,
                                                 float yTop,
                                                 float halfWidth,
                                                 float dirX,
                                                 float dirZ,
                                                 float alphaBottom,
                                                 float alphaTop,
                                                 float driftTime,
                                                 boolean storm,
                                                 int seed,
                                                 float nightDarken) {
        float x1 = centerX - dirX * halfWidth;
        float z1 = centerZ - dirZ * halfWidth;
        float x2 = centerX + dirX * halfWidth;
        float z2 = centerZ + dirZ * halfWidth;

        float uvScroll = -(driftTime * (storm ? 0.034f : 0.022f) + seed * 0.09f);
        float u1 = 0.08f;
        float u2 = 0.92f;
        float v1 = uvScroll;
        float v2 = 1.0f + uvScroll;

        float r = (storm ? 0.76f : 0.84f) * nightDarken;
        float g = (storm ? 0.80f : 0.88f) * nightDarken;
        float b = (storm ? 0.90f : 0.95f) * nightDarken;

        tess.setColorRGBA_F(r * 0.96f, g * 0.97f, b, alphaBottom);
        tess.addVertexWithUV(x1, yBottom, z1, u1, v2);
        tess.addVertexWithUV(x2, yBottom, z2, u2, v2);
        tess.setColorRGBA_F(r, g, b, alphaTop);
        tess.addVertexWithUV(x2, yTop, z2, u2, v1);
        tess.addVertexWithUV(x1, yTop, z1, u1, v1);
    }

    /**
     * Horizontal-ish strip set perpendicular to the wind. Its lower edge has full alpha at y, and
     * its upper edge sits 0.95 higher with 18% alpha, shifted downwind. With halfWidth 6, wind
     * (1,0) and strength 1, the shift is 6 × 0.66 = 3.96 blocks in X. A near-zero wind direction
     * falls back to the X axis.
     */
    private static void addLowBlownCurtain(Tessellator tess,
                                           float centerX,
                                           float centerZ,
                                           float y,
                                           float halfWidth,
                                           float alpha,
                                           float driftTime,
                                           float windX,
                                           float windZ,
                                           float windStrength,
                                           int seed,
                                           float nightDarken) {
        float perpX = -windZ * halfWidth;
        float perpZ = windX * halfWidth;

        if (Math.abs(perpX) < 0.0001f && Math.abs(perpZ) < 0.0001f) {
            perpX = halfWidth;
            perpZ = 0.0f;
        }

        float skewX = windX * halfWidth * (0.48f + windStrength * 0.18f);
        float skewZ = windZ * halfWidth * (0.48f + windStrength * 0.18f);
        float uvScroll = -(driftTime * 0.030f + seed * 0.07f);
        float u1 = 0.10f;
        float u2 = 0.90f;
        float v1 = uvScroll;
        float v2 = 1.0f + uvScroll;

        float r = 0.80f * nightDarken;
        float g = 0.85f * nightDarken;
        float b = 0.94f * nightDarken;

        tess.setColorRGBA_F(r, g, b, alpha);
        tess.addVertexWithUV(centerX - perpX, y, centerZ - perpZ, u1, v2);
        tess.addVertexWithUV(centerX + perpX, y, centerZ + perpZ, u2, v2);
        tess.setColorRGBA_F(r, g, b, alpha * 0.18f);
        tess.addVertexWithUV(centerX + perpX + skewX, y + 0.95f, centerZ + perpZ + skewZ, u2, v1);
        tess.addVertexWithUV(centerX - perpX + skewX, y + 0.95f, centerZ - perpZ + skewZ, u1, v1);
    }

    /**
     * Blends three sinusoids with weights 0.5, 0.32 and 0.18, which sum to 1, so the result always
     * lies within ±scale.
     */
    private static float domainWarp(int x, int z, float sx, float sz, float mix, float scale) {
        float a = (float) Math.sin(x * sx + z * sz);
        float b = (float) Math.cos(x * sz * 1.13f - z * sx * 0.91f);
        float c = (float) Math.sin((x + z) * mix);
        return (a * 0.5f + b * 0.32f + c * 0.18f) * scale;
    }

    /**
     * Each int coordinate is multiplied by a long constant in 64-bit arithmetic, the products are
     * XORed and mixed, and the low 16 bits are divided by 65535 to give a value in [0,1]. The same
     * inputs always give the same value.
     */
    private static float pseudo01(int x, int z, int index, int salt) {
        long h = mix(x * 341873128712L ^ z * 132897987541L ^ index * 918273645L ^ salt * 42317861L);
        return (h & 0xFFFFL) / 65535.0f;
    }

    /**
     * Maps pseudo01 from [0,1] to [-1,1] for symmetric offsets.
     */
    private static float pseudo(int x, int z, int index, int salt) {
        return pseudo01(x, z, index, salt) * 2.0f - 1.0f;
    }

    // Bit mixer for the per-cell pseudo random values; result is kept non-negative.
    private static long mix(long x) {
        // The xor-shifts fold high bits downward and the multiplies spread low bits upward, so the
        // low 16 bits that pseudo01 keeps are also influenced by the high input bits.
        x ^= x >>> 33;
        x *= 0xff51afd7ed558ccdL;
        x ^= x >>> 33;
        x *= 0xc4ceb9fe1a85ec53L;
        x ^= x >>> 33;
        return x & Long.MAX_VALUE;
    }

    /**
     * The cast truncates toward zero, so negative non-integers need one subtracted. -2.5 casts to
     * -2, and since -2.5 < -2 the result is -3. 3.7 gives 3, and exact integers are unchanged.
     */
    private static int floor(double v) {
        int i = (int) v;
        return v < i ? i - 1 : i;
    }
}
