/*
 * Follows a value from WeatherConfig into the option, from the option back to the config and its
 * file on optionChanged, and through the game's own save and load, where the config wins. It then
 * counts the vertices a cloud frame draws to tell which option changes rebuild the cloud chunks.
 * The second test checks the labels of each kind of mod option.
 */
package talvoto.btaweather.client.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.option.GameSettings;
import net.minecraft.client.render.RenderGlobal;
import net.minecraft.core.world.Dimension;
import net.minecraft.core.world.season.Seasons;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import talvoto.btaweather.GameScene;
import talvoto.btaweather.WeatherConfig;

/** The mod's options and the config file kept in step, and their labels. */
class OptionsConfigTest {
    /**
     * WeatherConfig's fields are static and shared with every later test in the session, so each
     * field these tests change is put back.
     */
    @AfterEach
    void restore() {
        WeatherConfig.rainRadiusNear = 6;
        WeatherConfig.rainRadiusFar = 10;
        WeatherConfig.cloudTintThreshold = 0.1f;
        WeatherConfig.debugOptionNames = false;
    }

    /**
     * The number of vertices a single renderClouds call adds to the running GL11 counter, which
     * measures one frame on its own.
     */
    private static long cloudFrame(RenderGlobal renderGlobal) {
        long before = GL11.vertexCount;
        renderGlobal.renderClouds(0.5f);
        return GL11.vertexCount - before;
    }

    @Test
    void changedOptionsReachTheConfigFileAndLoadingKeepsTheConfig() throws Exception {
        WeatherConfig.rainRadiusNear = 12;
        GameScene scene = new GameScene(Dimension.OVERWORLD, Seasons.OVERWORLD_SUMMER, null, 0.5, 0.5);
        GameSettings settings = scene.mc.gameSettings;
        IBTAWeatherOptions options = (IBTAWeatherOptions) settings;
        assertEquals(12, options.btaweather$getRainRadiusNear().value);

        // Only rainRadiusFar is passed to optionChanged, yet rainRadiusNear reaches both the
        // config and the file, so one change writes back the near value as well as the changed
        // one.
        options.btaweather$getRainRadiusNear().value = 20;
        options.btaweather$getRainRadiusFar().value = 100;
        settings.optionChanged(options.btaweather$getRainRadiusFar());
        assertEquals(20, WeatherConfig.rainRadiusNear);
        String saved = Files.readString(Path.of("config", "btaweather.properties"));
        assertTrue(saved.contains("rainRadiusNear=20") && saved.contains("rainRadiusFar=100"), saved);

        // saveOptions puts 20 in the game's options file; changing the config to 15 before
        // loadOptions shows the option ends up with the config's value.
        settings.saveOptions();
        WeatherConfig.rainRadiusNear = 15;
        settings.loadOptions();
        assertEquals(15, options.btaweather$getRainRadiusNear().value, "the game's file read 20, the config says 15");

        RenderGlobal renderGlobal = new RenderGlobal(scene.mc);
        long drawn = 0;
        // Forty frames let the cloud chunks finish building, so drawn is the count for a settled
        // frame.
        for (int frame = 0; frame < 40; frame++) drawn = cloudFrame(renderGlobal);
        settings.optionChanged(options.btaweather$getRainRadiusFar());
        assertEquals(drawn, cloudFrame(renderGlobal), "a rain option leaves the clouds alone");
        options.btaweather$getCloudTintThreshold().value = 0.2f;
        settings.optionChanged(options.btaweather$getCloudTintThreshold());
        // A change to the tint threshold drops the built cloud chunks, so the next frame draws
        // fewer vertices than the settled count.
        long afterChange = cloudFrame(renderGlobal);
        assertTrue(afterChange < drawn, drawn + " vertices before, " + afterChange + " while the chunks rebuild");
        // The flush rebuilds at the configured budget of 32 chunks a frame, not one a frame.
        long refilled = 0;
        // Twelve frames must bring the count back to exactly the settled figure.
        for (int frame = 0; frame < 12; frame++) refilled = cloudFrame(renderGlobal);
        assertEquals(drawn, refilled, "the clouds are back");
    }

    @Test
    void labelsFollowTheModsRulesAndOtherOptionsKeepTheGames() {
        GameSettings settings = GameScene.client().gameSettings;
        IBTAWeatherOptions options = (IBTAWeatherOptions) settings;
        options.btaweather$getRainDrifts().value = false;
        assertEquals("OFF", settings.getDisplayString(options.btaweather$getRainDrifts()));
        // 0.455 shows as 46%, a rounded percentage.
        options.btaweather$getCloudTintThreshold().value = 0.455f;
        assertEquals("46%", settings.getDisplayString(options.btaweather$getCloudTintThreshold()));
        // The labels 1.2 for 0.3 and 2.0 for 0.5 fit four times the slider value, shown with one
        // decimal.
        options.btaweather$getRainBillboardWidth().value = 0.3f;
        assertEquals("1.2", settings.getDisplayString(options.btaweather$getRainBillboardWidth()));
        options.btaweather$getRainBillboardWidth().value = 0.5f;
        assertEquals("2.0", settings.getDisplayString(options.btaweather$getRainBillboardWidth()));
        // A value of 0 shows "No Limit", as WeatherConfig treats 0 or less as no cap; other values
        // show in blocks.
        options.btaweather$getRainMaxRadius().value = 0;
        assertEquals("No Limit", settings.getDisplayString(options.btaweather$getRainMaxRadius()));
        options.btaweather$getWaterCircleMaxRadius().value = 48;
        assertEquals("48 blocks", settings.getDisplayString(options.btaweather$getWaterCircleMaxRadius()));
        String[] quality = {"Low", "Medium", "High", "PC KILLER (Not Implemented Yet)"};
        for (int q = 0; q < quality.length; q++) {
            options.btaweather$getCloudQuality().value = q;
            assertEquals(quality[q], settings.getDisplayString(options.btaweather$getCloudQuality()));
        }

        // With debugOptionNames on, a mod option's label shows its key and value. The debug option
        // keeps its own ON label, and renderDistance, a game option, keeps the game's plain
        // number.
        WeatherConfig.debugOptionNames = true;
        options.btaweather$getRainRadiusNear().value = 7;
        assertEquals("[DEBUG] btw_near_rain = 7", settings.getDisplayString(options.btaweather$getRainRadiusNear()));
        options.btaweather$getDebugOptionNames().value = true;
        assertEquals("ON", settings.getDisplayString(options.btaweather$getDebugOptionNames()));
        settings.renderDistance.value = 12;
        assertEquals("12", settings.getDisplayString(settings.renderDistance));
    }
}
