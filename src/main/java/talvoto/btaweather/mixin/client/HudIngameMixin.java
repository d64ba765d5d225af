/*
 * Rewrites the wind line on the in-game debug screen while dynamic wind is enabled. Every string
 * passed to drawDebugScreenLine inside renderGameOverlay is checked. Only a line starting with
 * "Wind:" is replaced, using the angle and strength from CloudWindManager, and any failure leaves
 * the game's own line unchanged.
 */
package talvoto.btaweather.mixin.client;

import talvoto.btaweather.WeatherConfig;
import talvoto.btaweather.client.render.CloudWindManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.hud.HudIngame;
import net.minecraft.core.world.World;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Mixin(value = HudIngame.class, remap = false)
public class HudIngameMixin {

	@ModifyArg(
		method = "renderGameOverlay(FZII)V",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/hud/HudIngame;drawDebugScreenLine(Ljava/lang/String;)V"),
		index = 0
	)
	private String btaweather_replaceWindDebugLine(String original) {
		if (original == null) {
			return null;
		}
		if (!WeatherConfig.dynamicWind) {
			return original;
		}

		if (!original.startsWith("Wind:")) {
			return original;
		}

		try {
			Minecraft mc = Minecraft.getMinecraft();
			if (mc == null || mc.currentWorld == null) {
				return original;
			}
			World world = mc.currentWorld;

			// The manager is ticked with the current world before its values are read, so the line
			// shows the wind state after this update.
			CloudWindManager.tick(world);

			int angle = floor(CloudWindManager.getWindAngleDegrees());
			float strength = CloudWindManager.getWindStrength();

			float shown = floor100(strength);

			return "Wind: " + angle + "\u00b0, " + shown;
		} catch (Throwable ignored) {
			return original;
		}
	}

	/**
	 * Rounds toward negative infinity, unlike the int cast. For example, -2.5 casts to -2, which
	 * is greater than -2.5, so -3 is returned.
	 */
	private static int floor(float v) {
		int i = (int) v;
		return (v < i) ? (i - 1) : i;
	}

	/**
	 * Cuts the value down to two decimals; for example, 0.678 becomes 0.67.
	 */
	private static float floor100(float v) {
		return (float) (Math.floor(v * 100.0) / 100.0);
	}
}
