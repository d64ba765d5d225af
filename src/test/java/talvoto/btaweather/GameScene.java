package talvoto.btaweather;

import java.io.IOException;
import java.nio.file.Files;

import net.minecraft.client.Minecraft;
import net.minecraft.client.render.camera.EntityCamera;
import net.minecraft.client.world.WorldClient;
import net.minecraft.core.entity.Entity;
import net.minecraft.core.world.Dimension;
import net.minecraft.core.world.season.Season;
import net.minecraft.core.world.type.WorldType;
import net.minecraft.core.world.weather.Weather;
import net.minecraft.core.world.wind.WindProvider;

/** The game as the tests find it: a client with a flat world (clear for a null weather) and the player and camera in it. */
public final class GameScene {
    /**
     * Field initializers run before the constructor body, so mc exists when the world is hooked
     * in.
     */
    public final Minecraft mc = client();
    public final WorldClient world;
    public final Entity player;

    public GameScene(Dimension dimension, Season season, Weather weather, double x, double z) {
        world = new WorldClient(dimension, new WorldType(64, new WindProvider()), 64);
        world.seasonManager.setCurrentSeason(season);
        // A null weather leaves the new world's own weather in place.
        if (weather != null) world.weatherManager.setWeather(weather, 1.0f, 1.0f);
        // The player stands at height 64 at the given x and z.
        player = new Entity(world, x, 64, z);
        mc.thePlayer = player;
        mc.currentWorld = world;
        mc.activeCamera = new EntityCamera(player);
    }

    /** A started client with its own game folder and no world. */
    public static Minecraft client() {
        try {
            // Each client gets a fresh temporary folder, so game settings saved by one scene never
            // reach another.
            return new Minecraft(Files.createTempDirectory("game").toFile());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
