// Stand-in for the game's vertex batcher: it collects quads and hands their vertices to GL on
// draw(), so the GL stand-in counts them.
package net.minecraft.client.render.tessellator;

import org.lwjgl.opengl.GL11;

public class Tessellator {
    public static final Tessellator instance = new Tessellator();

    private float[] vertices = new float[3 * 1024];
    private int count;
    private double offsetX;
    private double offsetY;
    private double offsetZ;

    public void startDrawingQuads() {
        count = 0;
    }

    public void setTranslation(double x, double y, double z) {
        offsetX = x;
        offsetY = y;
        offsetZ = z;
    }

    /** Colour is not kept: GL draws nothing here. */
    public void setColorRGBA_F(float r, float g, float b, float a) {
    }

    public void addVertex(double x, double y, double z) {
        if (count * 3 == vertices.length) vertices = java.util.Arrays.copyOf(vertices, vertices.length * 2);
        vertices[count * 3] = (float) (x + offsetX);
        vertices[count * 3 + 1] = (float) (y + offsetY);
        vertices[count * 3 + 2] = (float) (z + offsetZ);
        count++;
    }

    public void addVertexWithUV(double x, double y, double z, double u, double v) {
        addVertex(x, y, z);
    }

    public void draw() {
        GL11.glBegin(GL11.GL_QUADS);
        for (int i = 0; i < count; i++) {
            GL11.glVertex3f(vertices[i * 3], vertices[i * 3 + 1], vertices[i * 3 + 2]);
        }
        GL11.glEnd();
        count = 0;
    }
}
