/*
 * Makes sure the mod's options page is registered whenever the options screen initialises.
 */
package talvoto.btaweather.mixin.client;

import talvoto.btaweather.client.options.BTAWeatherOptionsPage;

import net.minecraft.client.gui.options.ScreenOptions;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ScreenOptions.class, remap = false)
public class ScreenOptionsMixin {

    /**
     * Injected at HEAD, so the call runs on every init, before the screen builds its own content.
     */
    @Inject(method = "init", at = @At("HEAD"))
    private void btaweather_registerPage(CallbackInfo ci) {
        BTAWeatherOptionsPage.ensureRegistered();
    }
}
