/*
 * Draws translucent, untextured storm walls on the horizon from the cells of FarWeatherField. The
 * render method first checks its preconditions: a player and world, the localWeather flag,
 * dimension id 0, photo mode and a camera. It then makes sure a wind scroll exists, ticks the
 * field at the player's block position, and returns early when every weather signal is near zero.
 * Otherwise it sets blend state, opens one quad batch offset by the camera and turns each active
 * rain or storm cell into a shelf, walls and a haze quad. Its finally block draws the batch and
 * puts the GL state back.
 */
package talvoto.btaweather.client.render;

import talvoto.btaweather.WeatherConfig;
import talvoto.btaweather.util.CloudData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.render.camera.ICamera;
import net.minecraft.client.render.tessellator.Tessellator;
import net.minecraft.core.world.World;

import org.lwjgl.opengl.GL11;

/**
 * Renders wall-like distant storm masses from the separate far-weather field.
 *
 * They read active FarWeatherField cells and turn rain/storm/darkness state into
 * large cloud-like masses elsewhere on the horizon.
 */
public final class DistantStormMassRenderer {

    /**
     * Horizontal distances in blocks. Cells nearer than 28 are skipped, and visibility ramps
     * linearly to full at 72; at 50 blocks, nearFade = (50-28)/44 = 0.5.
     */
    private static final float NEAR_FADE_START = 28.0f;
    private static final float NEAR_FADE_END = 72.0f;

    private DistantStormMassRenderer() {
    }

    public static void render(float partialTicks, Minecraft mc, int tickCount) {
        if (mc == null || mc.thePlayer == null || mc.thePlayer.world == null) return;
        if (!WeatherConfig.localWeather) return;

        World world = mc.thePlayer.world;
        // Reading the dimension id is wrapped so that any Throwable falls through and rendering
        // goes on as if in dimension 0.
        if (world.dimension != null) {
            try {
                if (world.dimension.id != 0) return;
            } catch (Throwable ignored) {
            }
        }
        if (CloudRenderer.photoModeHideClouds) return;

        ICamera camera = mc.activeCamera;
        if (camera == null) return;

        float windScrollX = CloudData.currentCloudScrollX;
        float windScrollZ = CloudData.currentCloudScrollZ;
        // When both stored scroll values are exactly zero, the scroll is taken from CloudRenderer
        // for this partial tick and written back through CloudData.setWindScroll before the field
        // is ticked.
        if (windScrollX == 0.0f && windScrollZ == 0.0f) {
            windScrollX = CloudRenderer.getScrollX(partialTicks);
            windScrollZ = CloudRenderer.getScrollZ(partialTicks);
            CloudData.setWindScroll(windScrollX, windScrollZ);
        }

        // floor rounds negative coordinates down, which a plain cast would not: -0.5 gives -1, not
        // 0.
        int anchorX = floor(mc.thePlayer.x);
        int anchorY = floor(mc.thePlayer.y);
        int anchorZ = floor(mc.thePlayer.z);

        FarWeatherField field = FarWeatherField.get();
        // The field is ticked before its influences are read, so the getters below reflect this
        // anchor and scroll.
        field.tick(world, anchorX, anchorY, anchorZ, windScrollX, windScrollZ);

        float localIntensity = WeatherAtmosphere.getVisualIntensity();
        float farRain = field.getFarRainInfluence();
        float farStorm = field.getFarStormInfluence();
        float strongestDarkness = field.getStrongestDarkness();
        // All GL work is skipped only when the field has no data and every signal is at or below
        // its small threshold; any one signal above its threshold keeps rendering on.
        if (!field.hasData()
                && localIntensity <= 0.02f
                && farRain <= 0.03f
                && farStorm <= 0.02f
                && strongestDarkness <= 0.02f) {
            return;
        }

        double cameraX = camera.getX(partialTicks);
        double cameraY = camera.getY(partialTicks);
        double cameraZ = camera.getZ(partialTicks);
        int cloudHeight = CloudData.getCloudHeight(world);

        // With texturing and culling off, each quad is a flat colour seen from both sides. With
        // depth writes off, overlapping translucent quads do not hide one another. The alpha test
        // drops to 0.002 so faint vertices still draw; the finally block restores it to 0.1.
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glDisable(GL11.GL_CULL_FACE);
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        GL11.glAlphaFunc(GL11.GL_GREATER, 0.002f);
        GL11.glDepthMask(false);

        Tessellator tess = Tessellator.instance;
        // drawing becomes true only after startDrawingQuads returns, so the finally block resets
        // translation and draws only on a batch that was really opened.
        boolean drawing = false;
        try {
            tess.startDrawingQuads();
            drawing = true;
            // Vertices below are given in world coordinates; this translation moves them to be
            // camera-relative.
            tess.setTranslation(-cameraX, -cameraY, -cameraZ);

            // Computed once per frame and declared final so the anonymous consumer can read it.
            final float globalMul = computeGlobalStrength(localIntensity, farRain, farStorm, strongestDarkness);
            field.forEachActiveCell(new FarWeatherField.CellConsumer() {
                @Override
                public void accept(int worldX, int worldZ, int highestY, int step,
                                   byte weatherType, float rainInfluence, float stormInfluence,
                                   float currentDarkness, float distanceNorm) {
                    // Integer.MIN_VALUE marks a cell with no height, which would give no usable
                    // wall base. Clear and snow cells produce no mass; only storm cells count as
                    // thunder.
                    if (highestY == Integer.MIN_VALUE) return;
                    if (weatherType == FarWeatherField.WEATHER_NONE) return;
                    if (weatherType == FarWeatherField.WEATHER_SNOW) return;
                    boolean thunderActive = weatherType == FarWeatherField.WEATHER_STORM;
                    addMassForCell(tess, worldX, worldZ, highestY, step, cloudHeight,
                            (float) cameraX, (float) cameraY, (float) cameraZ,
                            rainInfluence, stormInfluence, currentDarkness, distanceNorm,
                            thunderActive, tickCount, partialTicks, globalMul);
                }
            });
        } finally {
            // Each cleanup call has its own try, so a failing draw still lets the GL state be
            // restored.
            if (drawing) {
                try { tess.setTranslation(0.0d, 0.0d, 0.0d); } catch (Throwable ignored) {}
                try { tess.draw(); } catch (Throwable ignored) {}
            }
            GL11.glDepthMask(true);
            GL11.glDisable(GL11.GL_BLEND);
            GL11.glEnable(GL11.GL_CULL_FACE);
            GL11.glEnable(GL11.GL_TEXTURE_2D);
            GL11.glAlphaFunc(GL11.GL_GREATER, 0.1f);
        }
    }

    /**
     * A weighted sum plus a 0.34 base, clamped to 0.30..1.45, so all-zero inputs give 0.34.
     * Example: local 0.5 with rain, storm and darkness at 1 gives 0.06+0.24+0.42+0.42+0.34 = 1.48,
     * clamped to 1.45.
     */
    private static float computeGlobalStrength(float localIntensity, float farRain, float farStorm, float strongestDarkness) {
        float value = 0.0f;
        value += localIntensity * 0.12f;
        value += farRain * 0.24f;
        value += farStorm * 0.42f;
        value += strongestDarkness * 0.42f;
        value += 0.34f;
        if (value < 0.30f) value = 0.30f;
        if (value > 1.45f) value = 1.45f;
        return value;
    }

    private static void addMassForCell(
            Tessellator tess,
            int worldX,
            int worldZ,
            int highestY,
            int step,
            int cloudHeight,
            float cameraX,
            float cameraY,
            float cameraZ,
            float rainInfluence,
            float stormInfluence,
            float currentDarkness,
            float distanceNorm,
            boolean thunderActive,
            int tickCount,
            float partialTicks,
            float globalMul) {
        // worldX/worldZ are the cell's minimum corner, so the center lies half a step in on each
        // axis.
        float cellCenterX = worldX + step * 0.5f;
        float cellCenterZ = worldZ + step * 0.5f;

        float dxToCamera = cameraX - cellCenterX;
        float dzToCamera = cameraZ - cellCenterZ;
        float distToCamera = (float) Math.sqrt(dxToCamera * dxToCamera + dzToCamera * dzToCamera);
        // The distance is horizontal only and is measured to the center before drift and sway move
        // it.
        if (distToCamera <= NEAR_FADE_START) return;

        float nearFade = (distToCamera - NEAR_FADE_START) / (NEAR_FADE_END - NEAR_FADE_START);
        if (nearFade < 0.0f) nearFade = 0.0f;
        if (nearFade > 1.0f) nearFade = 1.0f;

        // distanceNorm is expected in 0..1, so farther cells look lighter. Values above 1 clamp
        // this factor to 0, and it is never clamped at the top.
        float darknessFactor = 1.0f - distanceNorm;
        if (darknessFactor < 0.0f) darknessFactor = 0.0f;

        // activity only gates the cell and sizes nothing. Example without thunder, with darkness
        // 0.5, rain 0.5, globalMul 0.34 and distanceNorm 0.5: (0.36+0.09)*0.86 = 0.387, *0.34 =
        // 0.132, *(0.44+0.43) = 0.115, then times nearFade.
        float activity = 0.0f;
        activity += currentDarkness * 0.72f;
        activity += rainInfluence * 0.18f;
        if (thunderActive) {
            activity += stormInfluence * 0.60f;
        } else {
            activity *= 0.86f;
        }
        activity *= globalMul;
        activity *= 0.44f + darknessFactor * 0.86f;
        activity *= nearFade;
        if (activity <= 0.012f) return;

        // Alpha is built apart from activity but scaled by the same globalMul and nearFade, with
        // its own cutoff of 0.004.
        float alpha = computeAlpha(thunderActive, rainInfluence, stormInfluence,
                currentDarkness, darknessFactor);
        alpha *= globalMul;
        alpha *= nearFade;
        if (alpha <= 0.004f) return;

        float width = computeWidth(thunderActive, step, rainInfluence, stormInfluence, darknessFactor);
        float topY = computeTopY(cloudHeight, highestY, thunderActive, rainInfluence, stormInfluence, darknessFactor);
        // The base sits slightly below the cell's highest block, lower for thunder cells.
        float bottomY = highestY - (thunderActive ? 0.24f : 0.10f);

        float windX = CloudWindManager.getWindDirX();
        float windZ = CloudWindManager.getWindDirZ();
        float windStrength = CloudWindManager.getWindStrength();
        float time = tickCount + partialTicks;
        // The field samples its cells at the scrolled cloud positions, so a cell already follows
        // the wind; the drift only slides the mass downwind across its own cell and starts over.
        float drift = time * (thunderActive ? 0.012f : 0.008f) * (0.20f + windStrength * 0.58f) % step;
        cellCenterX += windX * drift;
        cellCenterZ += windZ * drift;

        // The sway phases mix in world position, so neighbouring cells sway out of step. The
        // amplitude is 0.40 blocks for thunder and 0.18 otherwise.
        float swayPhase = worldX * 0.09f + worldZ * 0.06f + time * 0.010f;
        cellCenterX += (float) Math.sin(swayPhase) * (thunderActive ? 0.40f : 0.18f);
        cellCenterZ += (float) Math.cos(worldX * 0.07f + worldZ * 0.10f + time * 0.008f) * (thunderActive ? 0.40f : 0.18f);

        // The view direction is recomputed after drift and sway, giving a horizontal unit vector
        // from the shifted center toward the camera.
        float viewX = cameraX - cellCenterX;
        float viewZ = cameraZ - cellCenterZ;
        float viewLen = (float) Math.sqrt(viewX * viewX + viewZ * viewZ);
        if (viewLen < 0.0001f) {
            // Camera sits on the center: lay the wall along +X
            viewX = 0.0f;
            viewZ = -1.0f;
        } else {
            viewX /= viewLen;
            viewZ /= viewLen;
        }

        // side is perpendicular to the view direction and scaled by width, so the main wall always
        // faces the camera about the Y axis and spans 2*width.
        float sideX = -viewZ * width;
        float sideZ = viewX * width;

        // Thunder cells get a darker, bluer grey.
        float colorR = thunderActive ? 0.18f : 0.24f;
        float colorG = thunderActive ? 0.21f : 0.27f;
        float colorB = thunderActive ? 0.28f : 0.34f;

        // Every helper adds four vertices to the same open quad batch. Order: shelf, main wall,
        // one or two skewed walls, then haze. The second skewed wall appears only for thunder or
        // darkness of at least 0.12.
        addTopShelf(tess, cellCenterX, cellCenterZ, topY, width * 0.96f,
                colorR, colorG, colorB, alpha * (thunderActive ? 0.98f : 0.72f));
        addMainWall(tess, cellCenterX, cellCenterZ, bottomY, topY, sideX, sideZ,
                colorR, colorG, colorB, alpha, thunderActive);
        // The skewed walls use fixed world directions, (0.38, 0.92) and (0.86, 0.50), each of
        // length close to 1. Their orientation therefore does not follow the camera, and each
        // half-span is about the width passed in.
        addSkewedWall(tess, cellCenterX, cellCenterZ, bottomY, topY, width * 0.80f,
                0.38f, 0.92f,
                colorR, colorG, colorB, alpha * (thunderActive ? 0.82f : 0.60f), thunderActive);
        if (thunderActive || currentDarkness >= 0.12f) {
            addSkewedWall(tess, cellCenterX, cellCenterZ, bottomY, topY, width * 0.62f,
                    0.86f, 0.50f,
                    colorR, colorG, colorB, alpha * (thunderActive ? 0.58f : 0.36f), thunderActive);
        }
        addBaseHaze(tess, cellCenterX, cellCenterZ, bottomY + 1.8f, width * 0.96f,
                colorR, colorG, colorB, alpha * (thunderActive ? 0.38f : 0.22f));
    }

    private static float computeAlpha(boolean thunderActive, float rainInfluence, float stormInfluence,
                                      float currentDarkness, float darknessFactor) {
        // Thunder example with darkness, rain and storm at 1: 0.44 at the player becomes 0.44*1.26
        // = 0.554, clamped to 0.34. At darknessFactor 0 it is 0.44*0.40 = 0.176.
        float alpha;
        if (thunderActive) {
            alpha = 0.12f + currentDarkness * 0.14f + rainInfluence * 0.06f + stormInfluence * 0.12f;
        } else {
            alpha = 0.04f + currentDarkness * 0.08f + rainInfluence * 0.08f;
        }
        // The result is clamped to 0.34 for thunder and 0.16 otherwise. With no thunder, darkness
        // 1, rain 1 and a cell at the player: (0.04+0.08+0.08)*1.26 = 0.252, clamped to 0.16.
        alpha *= 0.40f + darknessFactor * 0.86f;
        float max = thunderActive ? 0.34f : 0.16f;
        if (alpha > max) alpha = max;
        return alpha;
    }

    /**
     * The result is a half-extent, applied as plus and minus around the center. Example without
     * thunder, with step 16 and other inputs 0: 2.8+3.52 = 6.32. The 2.2 floor only binds when
     * some input is negative.
     */
    private static float computeWidth(boolean thunderActive, int step, float rainInfluence,
                                      float stormInfluence, float darknessFactor) {
        float width;
        if (thunderActive) {
            width = 3.9f + step * 0.28f + rainInfluence * 0.72f + stormInfluence * 1.70f + darknessFactor * 0.96f;
        } else {
            width = 2.8f + step * 0.22f + rainInfluence * 0.54f + darknessFactor * 0.72f;
        }
        if (width < 2.2f) width = 2.2f;
        return width;
    }

    /**
     * The top is measured from the cloud layer, not the terrain. Thunder example with every
     * influence at 1: cloudHeight+4+1.6+1+3.8+1 = cloudHeight+11.4.
     */
    private static float computeTopY(int cloudHeight, int highestY, boolean thunderActive,
                                     float rainInfluence, float stormInfluence, float darknessFactor) {
        float topY = cloudHeight + 4.0f;
        if (thunderActive) {
            topY = topY + 1.60f + rainInfluence * 1.00f + stormInfluence * 3.80f + darknessFactor * 1.00f;
        } else {
            topY = topY + 0.80f + rainInfluence * 1.00f + darknessFactor * 0.50f;
        }
        return topY;
    }

    /**
     * A flat square at height y, spanning halfWidth each way. It has full alpha on its -Z edge and
     * 42% on its +Z edge.
     */
    private static void addTopShelf(Tessellator tess, float cx, float cz, float y, float halfWidth,
                                    float r, float g, float b, float alpha) {
        tess.setColorRGBA_F(r, g, b, alpha);
        tess.addVertex(cx - halfWidth, y, cz - halfWidth);
        tess.addVertex(cx + halfWidth, y, cz - halfWidth);
        tess.setColorRGBA_F(r, g, b, alpha * 0.42f);
        tess.addVertex(cx + halfWidth, y, cz + halfWidth);
        tess.addVertex(cx - halfWidth, y, cz + halfWidth);
    }

    /**
     * The bottom is more transparent than the top: 64% against 100% for thunder, 50% against 84%
     * otherwise.
     */
    private static void addMainWall(Tessellator tess, float cx, float cz, float bottomY, float topY,
                                    float sideX, float sideZ, float r, float g, float b,
                                    float alpha, boolean thunderActive) {
        float topAlpha = thunderActive ? alpha : alpha * 0.84f;
        float bottomAlpha = thunderActive ? alpha * 0.64f : alpha * 0.50f;

        tess.setColorRGBA_F(r, g, b, bottomAlpha);
        tess.addVertex(cx - sideX, bottomY, cz - sideZ);
        tess.addVertex(cx + sideX, bottomY, cz + sideZ);
        tess.setColorRGBA_F(r, g, b, topAlpha);
        tess.addVertex(cx + sideX, topY, cz + sideZ);
        tess.addVertex(cx - sideX, topY, cz - sideZ);
    }

    /**
     * The ends sit at center plus and minus dir*width; the bottom fades to 60% of alpha for
     * thunder and 48% otherwise.
     */
    private static void addSkewedWall(Tessellator tess, float cx, float cz, float bottomY, float topY,
                                      float width, float dirX, float dirZ,
                                      float r, float g, float b, float alpha, boolean thunderActive) {
        float x1 = cx - dirX * width;
        float z1 = cz - dirZ * width;
        float x2 = cx + dirX * width;
        float z2 = cz + dirZ * width;

        tess.setColorRGBA_F(r, g, b, alpha * (thunderActive ? 0.60f : 0.48f));
        tess.addVertex(x1, bottomY, z1);
        tess.addVertex(x2, bottomY, z2);
        tess.setColorRGBA_F(r, g, b, alpha);
        tess.addVertex(x2, topY, z2);
        tess.addVertex(x1, topY, z1);
    }

    /**
     * A sloped quad rising 1.3 blocks from its -Z edge to its +Z edge while fading to 22% of
     * alpha.
     */
    private static void addBaseHaze(Tessellator tess, float cx, float cz, float y, float width,
                                    float r, float g, float b, float alpha) {
        tess.setColorRGBA_F(r, g, b, alpha);
        tess.addVertex(cx - width, y, cz - width);
        tess.addVertex(cx + width, y, cz - width);
        tess.setColorRGBA_F(r, g, b, alpha * 0.22f);
        tess.addVertex(cx + width, y + 1.3f, cz + width);
        tess.addVertex(cx - width, y + 1.3f, cz + width);
    }

    /**
     * The cast truncates toward zero, so negative non-integers get one subtracted: -2.3 casts to
     * -2, is below it, and yields -3, while -2.0 stays -2.
     */
    private static int floor(double value) {
        int i = (int) value;
        return value < i ? i - 1 : i;
    }
}
