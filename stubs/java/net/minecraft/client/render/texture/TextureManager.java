// Stand-in for the game's texture manager: loadTexture reads the image from the classpath once and
// gives null when it is absent.
package net.minecraft.client.render.texture;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TextureManager {
    private final Map<String, Texture> loaded = new HashMap<>();

    public Texture loadTexture(String path) {
        if (path == null) return null;
        Texture cached = loaded.get(path);
        if (cached != null) return cached;
        String name = path.startsWith("/") ? path.substring(1) : path;
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name)) {
            if (in == null) return null;
            if (ImageIO.read(in) == null) return null;
            Texture texture = new Texture(path);
            loaded.put(path, texture);
            return texture;
        } catch (IOException e) {
            return null;
        }
    }

    public void bindTexture(Texture texture) {
        texture.bind();
    }
}
