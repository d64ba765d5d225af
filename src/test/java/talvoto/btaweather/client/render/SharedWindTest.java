/*
 * Checks that the F3 wind line, leaf particles, flags and oak leaf shedding all read the angle and
 * strength from CloudWindManager. The test sweeps the world time while rendering the HUD, then
 * reads the shared wind. It compares each reader with that wind. It finally turns dynamic wind
 * off, and the HUD line must then show the game's WindProvider again. restore turns dynamic wind
 * back on after the test.
 */
package talvoto.btaweather.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.entity.particle.ParticleLeaf;
import net.minecraft.client.gui.hud.HudIngame;
import net.minecraft.client.render.tileentity.TileEntityRendererFlag;
import net.minecraft.core.block.BlockLogicLeavesOak;
import net.minecraft.core.block.entity.TileEntityFlag;
import net.minecraft.core.world.Dimension;
import net.minecraft.core.world.season.Seasons;
import net.minecraft.core.world.wind.WindProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import talvoto.btaweather.GameScene;
import talvoto.btaweather.WeatherConfig;

/** The F3 wind line, leaves, oak leaf ticks and flags all take the shared wind. */
class SharedWindTest {
    @AfterEach
    void restore() {
        // WeatherConfig is static, so dynamic wind is switched back on for any test that runs
        // after this one.
        WeatherConfig.dynamicWind = true;
    }

    @Test
    void theGamesWindReadersTakeTheSharedWind() {
        GameScene scene = new GameScene(Dimension.OVERWORLD, Seasons.OVERWORLD_FALL, null, 0.5, 0.5);
        HudIngame hud = new HudIngame(scene.mc);
        // At this time the game's wind is at its weakest, 0.1.
        for (long t = 5000; t <= 5655; t++) {
            // Each of the 656 times is set before one overlay render.
            scene.world.setWorldTime(t);
            hud.renderGameOverlay(0.5f, false, 0, 0);
        }
        float angle = CloudWindManager.getWindAngleDegrees();
        float strength = CloudWindManager.getWindStrength();
        // The line's first group is whole degrees; the second is the strength with one or two
        // decimals.
        Matcher line = Pattern.compile("Wind: (\\d+)\u00b0, (\\d\\.\\d{1,2})").matcher(hud.debugLines.get(1));
        assertTrue(line.matches(), hud.debugLines.get(1));
        assertEquals((int) angle, Integer.parseInt(line.group(1)));
        float shown = Float.parseFloat(line.group(2));
        // The shown strength is cut down, never rounded up: a strength of 0.347 must show as 0.34.
        assertTrue(shown <= strength && strength < shown + 0.01f, shown + " for " + strength);

        ParticleLeaf leaf = new ParticleLeaf(scene.world, 0.5, 80, 0.5);
        leaf.tick();
        // The angle in degrees is turned into radians; a strength of 0.5 gives a leaf push of
        // (0.18 + 0.41) * 0.01 = 0.0059.
        double turn = angle / 360.0 * Math.PI * 2.0;
        float leafIntensity = (0.18f + strength * 0.82f) * 0.01f;
        assertEquals(Math.cos(turn) * leafIntensity, leaf.xd, 1e-6);
        assertEquals(Math.sin(turn) * leafIntensity, leaf.zd, 1e-6);

        TileEntityRendererFlag flag = new TileEntityRendererFlag();
        flag.doRender(null, new TileEntityFlag(scene.world, 0, 70, 0), 0, 0, 0, 0.5f);
        assertEquals(angle, flag.lastWindDirection, 1e-4f);
        // The flag takes the same 0.18 + 0.82 * strength intensity as the leaf, without the 0.01
        // factor.
        assertEquals(0.18f + strength * 0.82f, flag.lastWindIntensity, 1e-6f);

        // The game sheds a leaf when the roll is under a tenth of the wind: 0.012 is over the
        // game's 0.1 and under any shared wind (at least 0.15), and the mod's own shedding rolls 0.
        Random rolls = new Random() {
            @Override
            public float nextFloat() {
                return 0.012f;
            }

            @Override
            public int nextInt(int bound) {
                return 0;
            }
        };
        // Every nextFloat returns 0.012 and every nextInt returns 0 for this one tick.
        new BlockLogicLeavesOak().updateTick(scene.world, 3, 70, 3, rolls);
        // Two falling leaves mean the game's roll and the mod's own roll both shed a leaf.
        assertEquals(2, Collections.frequency(scene.world.particles, "fallingleaf"));

        WeatherConfig.dynamicWind = false;
        hud.renderGameOverlay(0.5f, false, 0, 0);
        WindProvider wind = scene.world.worldType.getWindManager();
        // The game gives direction as a fraction of a turn, so it is scaled by 360 and truncated
        // to whole degrees.
        int gameDegrees = (int) (wind.getWindDirection(scene.world, 0.5f, 64, 0.5f) * 360.0f);
        assertEquals(String.format("Wind: %d\u00b0, %.2f", gameDegrees, wind.getWindIntensity(scene.world, 0.5f, 64, 0.5f)),
                hud.debugLines.get(1));
    }
}
