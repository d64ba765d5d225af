/*
 * Feeds the game's GUI-hidden state into CloudRenderer once per tick, so that cloud rendering can
 * tell when photo mode is active.
 */
package talvoto.btaweather.mixin.client;

import talvoto.btaweather.client.render.CloudRenderer;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;
import net.minecraft.client.option.GameSettings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = Minecraft.class, remap = false)
public class MinecraftMixin {

    @Shadow public GameSettings gameSettings;

    /**
     * Copies the settings' hideGUI flag into CloudRenderer's photo mode state at the start of each tick.
     */
    @Inject(method = "runTick()V", at = @At("HEAD"))
    private void btaweather_updatePhotoMode(CallbackInfo ci) {
        if (this.gameSettings != null) {
            try {
                // The field is looked up by reflection on the runtime class on every tick. If it
                // is missing, cannot be read or is not a Boolean, the photo mode flag keeps its
                // previous value.
                Field field = this.gameSettings.getClass().getDeclaredField("hideGUI");
                field.setAccessible(true);
                Object val = field.get(this.gameSettings);
                if (val instanceof Boolean) {
                    CloudRenderer.isPhotoMode = (boolean) val;
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
