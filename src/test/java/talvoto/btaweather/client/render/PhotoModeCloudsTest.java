/*
 * Checks that photo mode adds a cloud toggle below its second button and that switching it off
 * draws no clouds. Leaving photo mode must bring back the same settled vertex count. Hiding the
 * GUI scales the cloud alpha by the photo-mode factor, and showing it again restores it. The test
 * reuses VoxelCloudsTest's season change, settled and frame helpers.
 */
package talvoto.btaweather.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;

import net.minecraft.client.gui.ButtonElement;
import net.minecraft.client.gui.ScreenPhotoMode;
import net.minecraft.client.render.RenderGlobal;
import net.minecraft.core.world.Dimension;
import net.minecraft.core.world.season.Seasons;
import org.junit.jupiter.api.Test;
import talvoto.btaweather.GameScene;

/** The photo mode overlay's cloud toggle, and the photo-mode cloud opacity. */
class PhotoModeCloudsTest {
    @Test
    void photoModeTogglesCloudsAndLeavingItRestoresThem() throws Exception {
        GameScene scene = new GameScene(Dimension.OVERWORLD, Seasons.OVERWORLD_SUMMER, null, 2250.5, 0.5);
        RenderGlobal clouds = new RenderGlobal(scene.mc);
        VoxelCloudsTest.changeSeason(scene, clouds);
        // The vertex count once the retint pass has ended is the baseline that leaving photo mode
        // must restore.
        long drawn = VoxelCloudsTest.settled(clouds);
        ScreenPhotoMode screen = new ScreenPhotoMode();
        scene.mc.displayScreen(screen);
        ButtonElement slider = screen.buttons.get(1);
        ButtonElement toggle = screen.buttons.get(screen.buttons.size() - 1);
        assertEquals("Clouds: ON", toggle.displayString);
        // The toggle sits one pixel below the slider, with the same x, width and height.
        assertEquals(slider.yPosition + slider.height + 1, toggle.yPosition);
        assertEquals(slider.xPosition, toggle.xPosition);
        assertEquals(slider.width, toggle.width);
        assertEquals(slider.height, toggle.height);

        screen.buttonClicked(toggle);
        assertEquals("Clouds: OFF", toggle.displayString);
        assertEquals(0, VoxelCloudsTest.frame(clouds));
        // Displaying no screen leaves photo mode.
        scene.mc.displayScreen(null);
        assertEquals(drawn, VoxelCloudsTest.frame(clouds), "clouds are back after photo mode");

        Field alpha = CloudVoxelChunk.class.getDeclaredField("cloudAlpha");
        alpha.setAccessible(true);
        scene.mc.gameSettings.hideGUI = true;
        scene.mc.runTick();
        VoxelCloudsTest.frame(clouds);
        // A day alpha of 0.9 times a photo-mode factor of 0.5 gives 0.45.
        assertEquals(0.9f * 0.5f, alpha.getFloat(null), 1e-6f, "day alpha times cloudPhotoModeAlpha");
        scene.mc.gameSettings.hideGUI = false;
        scene.mc.runTick();
        VoxelCloudsTest.frame(clouds);
        assertEquals(0.9f, alpha.getFloat(null), 1e-6f);
    }
}
