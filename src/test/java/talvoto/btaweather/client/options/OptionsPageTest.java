/*
 * Opens the options screen and inspects the page it registers under gui.options.page.btaweather:
 * there must be exactly one such page, with the water bucket as its icon and five categories with
 * fixed component counts. Its components must hold the very option objects that GameSettings
 * exposes through IBTAWeatherOptions.
 */
package talvoto.btaweather.client.options;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.client.gui.options.ScreenOptions;
import net.minecraft.client.gui.options.components.BooleanOptionComponent;
import net.minecraft.client.gui.options.components.OptionsCategory;
import net.minecraft.client.gui.options.components.ToggleableOptionComponent;
import net.minecraft.client.gui.options.data.OptionsPage;
import net.minecraft.core.item.Items;
import org.junit.jupiter.api.Test;
import talvoto.btaweather.GameScene;

/** The options screen shows one weather page built from the live options. */
class OptionsPageTest {
    @Test
    void optionsScreenRegistersOneWeatherPageOverTheLiveOptions() {
        IBTAWeatherOptions options = (IBTAWeatherOptions) GameScene.client().gameSettings;
        ScreenOptions screen = new ScreenOptions();
        // init runs twice, so a page added on every call would appear here as two pages.
        screen.init();
        screen.init();

        List<OptionsPage> pages = screen.pages.stream()
                .filter(p -> p.translationKey.equals("gui.options.page.btaweather")).collect(Collectors.toList());
        assertEquals(1, pages.size());
        OptionsPage page = pages.get(0);
        assertSame(Items.BUCKET_WATER, page.icon.item);
        // Each entry is the last segment of a category's key followed by its component count, so
        // this fixes both the order and the size of each category.
        assertEquals(List.of("clouds 8", "rain 6", "distance 5", "ripples 4", "advanced 1"), page.categories.stream()
                .map(c -> c.translationKey.substring(c.translationKey.lastIndexOf('.') + 1) + " " + c.components.size())
                .collect(Collectors.toList()));
        OptionsCategory clouds = page.categories.get(0);
        // assertSame checks that the components wrap the live option instances rather than copies:
        // sky tinting comes first among the clouds options, and quality is the eighth.
        assertSame(options.btaweather$getCloudSkyTinting(), ((BooleanOptionComponent) clouds.components.get(0)).option);
        assertSame(options.btaweather$getCloudQuality(), ((ToggleableOptionComponent) clouds.components.get(7)).option);
        assertSame(options.btaweather$getDebugOptionNames(),
                ((BooleanOptionComponent) page.categories.get(4).components.get(0)).option);
    }
}
