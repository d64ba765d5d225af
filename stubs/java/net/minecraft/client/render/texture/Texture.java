// Stand-in for a loaded game texture; binding it is a no-op without GL.
package net.minecraft.client.render.texture;

public class Texture {
    public final String path;

    public Texture(String path) {
        this.path = path;
    }

    public void bind() {
    }
}
