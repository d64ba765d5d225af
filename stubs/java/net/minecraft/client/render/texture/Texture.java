// Stand-in for a loaded game texture; binding it is a no-op without GL.
package net.minecraft.client.render.texture;

public class Texture {
    public final String path;
    public final int width;
    public final int height;

    public Texture(String path, int width, int height) {
        this.path = path;
        this.width = width;
        this.height = height;
    }

    public void bind() {
    }
}
