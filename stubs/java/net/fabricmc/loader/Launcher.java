// Stand-in for the mod loader: it reads fabric.mod.json, starts Mixin with the mod's mixin configs,
// loads the game and the mod through a class loader that applies the mixins, calls every "main"
// entry point, then runs the game's main class.
package net.fabricmc.loader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ModInitializer;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public class Launcher {
    public static final String GAME_MAIN = "net.minecraft.client.Main";

    static ModClassLoader loader;
    static IMixinTransformer transformer;

    /** Starts Mixin and the mod once, and returns the class loader the game runs in. */
    public static synchronized ClassLoader boot() throws Exception {
        if (loader != null) return loader;
        loader = new ModClassLoader(Launcher.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);

        JsonObject mod;
        try (InputStream in = loader.getResourceAsStream("fabric.mod.json")) {
            if (in == null) throw new IOException("fabric.mod.json is not on the class path");
            mod = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }

        MixinBootstrap.init();
        for (JsonElement config : mod.getAsJsonArray("mixins")) {
            Mixins.addConfiguration(config.getAsString());
        }
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        // Mixin moves through its phases only when a launcher tells it to; the method is not public.
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        for (JsonElement entry : mod.getAsJsonObject("entrypoints").getAsJsonArray("main")) {
            Class<?> type = Class.forName(entry.getAsString(), true, loader);
            ((ModInitializer) type.getDeclaredConstructor().newInstance()).onInitialize();
        }
        // Load every class a mixin targets now, so a mixin that cannot apply fails the start.
        transformer.audit(MixinEnvironment.getCurrentEnvironment());
        return loader;
    }

    /** Arguments: the game's main class (default: the stand-in game's), then its own arguments. */
    public static void main(String[] args) throws Exception {
        String mainClass = args.length > 0 ? args[0] : GAME_MAIN;
        String[] gameArgs = args.length > 0 ? java.util.Arrays.copyOfRange(args, 1, args.length) : args;
        Class.forName(mainClass, true, boot()).getMethod("main", String[].class).invoke(null, (Object) gameArgs);
    }
}
