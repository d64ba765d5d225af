/*
 * Growable vertex buffer with one array each for positions and normals at three floats per vertex
 * and one brightness value per vertex. clear only resets the count and keeps the arrays for reuse.
 * The getters hand out the backing arrays directly; they can be longer than the data, so readers
 * must stop at getVertexCount, and growth replaces the arrays, so references need fetching again
 * after adding.
 */
package talvoto.btaweather.client.render;

import java.util.Arrays;

public final class CloudVolumeMeshData {

    private float[] positions;
    private float[] normals;
    private float[] brightness;
    private int vertexCount;

    public CloudVolumeMeshData() {
        this(1024);
    }

    public CloudVolumeMeshData(int initialVertices) {
        // The floor of 4 keeps room for one quad and a non-zero capacity for doubling.
        if (initialVertices < 4) initialVertices = 4;
        positions = new float[initialVertices * 3];
        normals = new float[initialVertices * 3];
        brightness = new float[initialVertices];
        vertexCount = 0;
    }

    public void clear() {
        vertexCount = 0;
    }

    public int getVertexCount() {
        return vertexCount;
    }

    public int getQuadCount() {
        // Integer division, so a trailing partial quad is not counted.
        return vertexCount / 4;
    }

    public float[] getPositions() {
        return positions;
    }

    public float[] getNormals() {
        return normals;
    }

    public float[] getBrightness() {
        return brightness;
    }

    /**
     * Grows the arrays before writing, so callers never need to check capacity.
     */
    public void addVertex(float x, float y, float z, float nx, float ny, float nz, float light) {
        ensureCapacity(vertexCount + 1);

        int p = vertexCount * 3;
        positions[p] = x;
        positions[p + 1] = y;
        positions[p + 2] = z;

        normals[p] = nx;
        normals[p + 1] = ny;
        normals[p + 2] = nz;

        brightness[vertexCount] = light;
        vertexCount++;
    }

    /**
     * The four corners share one face normal but each keeps its own brightness.
     */
    public void addQuad(
            float x1, float y1, float z1,
            float x2, float y2, float z2,
            float x3, float y3, float z3,
            float x4, float y4, float z4,
            float nx, float ny, float nz,
            float l1, float l2, float l3, float l4
    ) {
        addVertex(x1, y1, z1, nx, ny, nz, l1);
        addVertex(x2, y2, z2, nx, ny, nz, l2);
        addVertex(x3, y3, z3, nx, ny, nz, l3);
        addVertex(x4, y4, z4, nx, ny, nz, l4);
    }

    private void ensureCapacity(int requiredVertices) {
        if (requiredVertices <= brightness.length) {
            return;
        }
        // Capacity doubles until it fits, e.g. 4096 with 4097 required becomes 8192; all three
        // arrays are resized together, so their lengths stay consistent.
        int newVertices = brightness.length;
        while (newVertices < requiredVertices) {
            newVertices *= 2;
        }

        positions = Arrays.copyOf(positions, newVertices * 3);
        normals = Arrays.copyOf(normals, newVertices * 3);
        brightness = Arrays.copyOf(brightness, newVertices);
    }
}
