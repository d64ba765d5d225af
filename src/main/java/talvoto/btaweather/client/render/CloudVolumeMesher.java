/*
 * Builds a blocky surface mesh from a 3D scalar field: each cell whose value is at or above the
 * iso level counts as solid, and each of its six faces becomes a quad only when the neighbour
 * across that face is not solid or lies outside the grid. Each face is slid a clamped fraction of
 * a cell along its axis, using the inside and outside values. Per-vertex normals blend the face
 * direction with field gradients at the face's corner nodes. Brightness depends on height and on
 * whether the face points up, down or sideways.
 */
package talvoto.btaweather.client.render;

public final class CloudVolumeMesher {
    /**
     * A cell with a value of 0 or more is solid, so a value of exactly 0 counts as solid. The same
     * test decides both whether a cell emits faces and whether a neighbour hides one.
     */
    private static final float ISO_LEVEL = 0.0F;

    private CloudVolumeMesher() {}

    /**
     * A null field or mesh returns without touching the mesh. Otherwise the mesh is cleared first,
     * so every call replaces its contents. Cells are scanned with x innermost and z outermost,
     * which is the order in which faces are appended.
     */
    public static void buildMesh(CloudVolumeField field, CloudVolumeMeshData mesh) {
        if (field == null || mesh == null) return;
        mesh.clear();

        int cellsX = field.getCellsX();
        int cellsY = field.getCellsY();
        int cellsZ = field.getCellsZ();

        // Four scratch buffers are shared by all six emitters, one for each corner node of a face.
        // addFace reads them at once, before the next emitter overwrites them, so they are never
        // allocated per cell.
        float[] gradA = new float[3];
        float[] gradB = new float[3];
        float[] gradC = new float[3];
        float[] gradD = new float[3];

        for (int z = 0; z < cellsZ; ++z) {
            for (int y = 0; y < cellsY; ++y) {
                for (int x = 0; x < cellsX; ++x) {
                    float cellValue = field.getCellValue(x, y, z);
                    boolean solid = cellValue >= ISO_LEVEL;
                    if (!solid) continue;

                    // Each emitter checks its own neighbour and skips interior faces
                    emitFaceIfBoundaryXNeg(field, mesh, x, y, z, gradA, gradB, gradC, gradD);
                    emitFaceIfBoundaryXPos(field, mesh, x, y, z, gradA, gradB, gradC, gradD);
                    emitFaceIfBoundaryYNeg(field, mesh, x, y, z, gradA, gradB, gradC, gradD);
                    emitFaceIfBoundaryYPos(field, mesh, x, y, z, gradA, gradB, gradC, gradD);
                    emitFaceIfBoundaryZNeg(field, mesh, x, y, z, gradA, gradB, gradC, gradD);
                    emitFaceIfBoundaryZPos(field, mesh, x, y, z, gradA, gradB, gradC, gradD);
                }
            }
        }
    }

    private static void emitFaceIfBoundaryXNeg(CloudVolumeField field, CloudVolumeMeshData mesh, int x, int y, int z,
                                               float[] gradA, float[] gradB, float[] gradC, float[] gradD) {
        // A face is hidden only by a solid neighbour inside the grid. At x == 0 the low-x face is
        // always emitted.
        if (x > 0 && field.getCellValue(x - 1, y, z) >= ISO_LEVEL) return;
        float inside = field.getCellValue(x, y, z);
        // Off the grid the outside value is a fixed negative constant, so faceShift still has a
        // real span. For example, inside 0.2 and outside -0.4 give t = 0.2 / 0.6 ≈ 0.333, which
        // puts the face a third of a cell above x.
        float outside = x > 0 ? field.getCellValue(x - 1, y, z) : -0.4F;
        float t = faceShift(inside, outside);
        float fx = (x + t) * field.getStepX();
        float y1 = y * field.getStepY();
        float y2 = (y + 1) * field.getStepY();
        float z1 = z * field.getStepZ();
        float z2 = (z + 1) * field.getStepZ();

        // The gradient nodes are sampled in the same corner order as the vertices below, so each
        // normal matches its vertex.
        field.sampleGradientAtNode(x, y, z, gradA);
        field.sampleGradientAtNode(x, y, z + 1, gradB);
        field.sampleGradientAtNode(x, y + 1, z + 1, gradC);
        field.sampleGradientAtNode(x, y + 1, z, gradD);

        // Vertex order differs per face so each quad winds counter-clockwise seen from outside,
        // like the Y and Z faces.
        addFace(mesh,
                fx, y1, z1,
                fx, y1, z2,
                fx, y2, z2,
                fx, y2, z1,
                -1.0F, 0.0F, 0.0F,
                gradA, gradB, gradC, gradD,
                brightnessForY(field, y1),
                brightnessForY(field, y1),
                brightnessForY(field, y2),
                brightnessForY(field, y2));
    }

    private static void emitFaceIfBoundaryXPos(CloudVolumeField field, CloudVolumeMeshData mesh, int x, int y, int z,
                                               float[] gradA, float[] gradB, float[] gradC, float[] gradD) {
        // This is the mirror of the low-x test. The last column, x == cellsX - 1, always emits its
        // high-x face.
        if (x < field.getCellsX() - 1 && field.getCellValue(x + 1, y, z) >= ISO_LEVEL) return;
        float inside = field.getCellValue(x, y, z);
        float outside = x < field.getCellsX() - 1 ? field.getCellValue(x + 1, y, z) : -0.4F;
        // Subtracting from 1 measures the shift from the high side. A shift of 0.3 gives t = 0.7,
        // so the face sits at x + 0.7 cells.
        float t = 1.0F - faceShift(inside, outside);
        float fx = (x + t) * field.getStepX();
        float y1 = y * field.getStepY();
        float y2 = (y + 1) * field.getStepY();
        float z1 = z * field.getStepZ();
        float z2 = (z + 1) * field.getStepZ();

        field.sampleGradientAtNode(x + 1, y, z, gradA);
        field.sampleGradientAtNode(x + 1, y + 1, z, gradB);
        field.sampleGradientAtNode(x + 1, y + 1, z + 1, gradC);
        field.sampleGradientAtNode(x + 1, y, z + 1, gradD);

        // The vertices run y1z1, y2z1, y2z2, y1z2, which reverses the low-x order so that opposite
        // faces wind in opposite directions. Each vertex's brightness follows its own y.
        addFace(mesh,
                fx, y1, z1,
                fx, y2, z1,
                fx, y2, z2,
                fx, y1, z2,
                1.0F, 0.0F, 0.0F,
                gradA, gradB, gradC, gradD,
                brightnessForY(field, y1),
                brightnessForY(field, y2),
                brightnessForY(field, y2),
                brightnessForY(field, y1));
    }

    private static void emitFaceIfBoundaryYNeg(CloudVolumeField field, CloudVolumeMeshData mesh, int x, int y, int z,
                                               float[] gradA, float[] gradB, float[] gradC, float[] gradD) {
        if (y > 0 && field.getCellValue(x, y - 1, z) >= ISO_LEVEL) return;
        float inside = field.getCellValue(x, y, z);
        // The off-grid constants differ by direction: -0.45 below, -0.35 above and -0.4 at the
        // sides. With inside 0.15, a bottom face gets t = 0.25, a side face about 0.27, and a top
        // face sits 0.3 cells in from the top.
        float outside = y > 0 ? field.getCellValue(x, y - 1, z) : -0.45F;
        float t = faceShift(inside, outside);
        float fy = (y + t) * field.getStepY();
        float x1 = x * field.getStepX();
        float x2 = (x + 1) * field.getStepX();
        float z1 = z * field.getStepZ();
        float z2 = (z + 1) * field.getStepZ();

        field.sampleGradientAtNode(x, y, z, gradA);
        field.sampleGradientAtNode(x + 1, y, z, gradB);
        field.sampleGradientAtNode(x + 1, y, z + 1, gradC);
        field.sampleGradientAtNode(x, y, z + 1, gradD);

        // A bottom face is flat, so all four vertices share one brightness taken at the face's own
        // height fy.
        addFace(mesh,
                x1, fy, z1,
                x2, fy, z1,
                x2, fy, z2,
                x1, fy, z2,
                0.0F, -1.0F, 0.0F,
                gradA, gradB, gradC, gradD,
                brightnessForBottom(field, fy),
                brightnessForBottom(field, fy),
                brightnessForBottom(field, fy),
                brightnessForBottom(field, fy));
    }

    private static void emitFaceIfBoundaryYPos(CloudVolumeField field, CloudVolumeMeshData mesh, int x, int y, int z,
                                               float[] gradA, float[] gradB, float[] gradC, float[] gradD) {
        if (y < field.getCellsY() - 1 && field.getCellValue(x, y + 1, z) >= ISO_LEVEL) return;
        float inside = field.getCellValue(x, y, z);
        // The top row, y == cellsY - 1, always emits its top face against the -0.35 constant.
        float outside = y < field.getCellsY() - 1 ? field.getCellValue(x, y + 1, z) : -0.35F;
        float t = 1.0F - faceShift(inside, outside);
        float fy = (y + t) * field.getStepY();
        float x1 = x * field.getStepX();
        float x2 = (x + 1) * field.getStepX();
        float z1 = z * field.getStepZ();
        float z2 = (z + 1) * field.getStepZ();

        field.sampleGradientAtNode(x, y + 1, z, gradA);
        field.sampleGradientAtNode(x, y + 1, z + 1, gradB);
        field.sampleGradientAtNode(x + 1, y + 1, z + 1, gradC);
        field.sampleGradientAtNode(x + 1, y + 1, z, gradD);

        // Top faces also use a single brightness at fy, but the brighter top curve.
        addFace(mesh,
                x1, fy, z1,
                x1, fy, z2,
                x2, fy, z2,
                x2, fy, z1,
                0.0F, 1.0F, 0.0F,
                gradA, gradB, gradC, gradD,
                brightnessForTop(field, fy),
                brightnessForTop(field, fy),
                brightnessForTop(field, fy),
                brightnessForTop(field, fy));
    }

    private static void emitFaceIfBoundaryZNeg(CloudVolumeField field, CloudVolumeMeshData mesh, int x, int y, int z,
                                               float[] gradA, float[] gradB, float[] gradC, float[] gradD) {
        // The low-z test matches the low-x one. At z == 0 the face is always emitted.
        if (z > 0 && field.getCellValue(x, y, z - 1) >= ISO_LEVEL) return;
        float inside = field.getCellValue(x, y, z);
        float outside = z > 0 ? field.getCellValue(x, y, z - 1) : -0.4F;
        float t = faceShift(inside, outside);
        float fz = (z + t) * field.getStepZ();
        float x1 = x * field.getStepX();
        float x2 = (x + 1) * field.getStepX();
        float y1 = y * field.getStepY();
        float y2 = (y + 1) * field.getStepY();

        field.sampleGradientAtNode(x, y, z, gradA);
        field.sampleGradientAtNode(x, y + 1, z, gradB);
        field.sampleGradientAtNode(x + 1, y + 1, z, gradC);
        field.sampleGradientAtNode(x + 1, y, z, gradD);

        // Side faces in z shade each vertex by its own y, so the quad grades from darker at y1 to
        // lighter at y2.
        addFace(mesh,
                x1, y1, fz,
                x1, y2, fz,
                x2, y2, fz,
                x2, y1, fz,
                0.0F, 0.0F, -1.0F,
                gradA, gradB, gradC, gradD,
                brightnessForY(field, y1),
                brightnessForY(field, y2),
                brightnessForY(field, y2),
                brightnessForY(field, y1));
    }

    private static void emitFaceIfBoundaryZPos(CloudVolumeField field, CloudVolumeMeshData mesh, int x, int y, int z,
                                               float[] gradA, float[] gradB, float[] gradC, float[] gradD) {
        // The last slice, z == cellsZ - 1, always emits its high-z face.
        if (z < field.getCellsZ() - 1 && field.getCellValue(x, y, z + 1) >= ISO_LEVEL) return;
        float inside = field.getCellValue(x, y, z);
        float outside = z < field.getCellsZ() - 1 ? field.getCellValue(x, y, z + 1) : -0.4F;
        float t = 1.0F - faceShift(inside, outside);
        float fz = (z + t) * field.getStepZ();
        float x1 = x * field.getStepX();
        float x2 = (x + 1) * field.getStepX();
        float y1 = y * field.getStepY();
        float y2 = (y + 1) * field.getStepY();

        field.sampleGradientAtNode(x, y, z + 1, gradA);
        field.sampleGradientAtNode(x + 1, y, z + 1, gradB);
        field.sampleGradientAtNode(x + 1, y + 1, z + 1, gradC);
        field.sampleGradientAtNode(x, y + 1, z + 1, gradD);

        addFace(mesh,
                x1, y1, fz,
                x2, y1, fz,
                x2, y2, fz,
                x1, y2, fz,
                0.0F, 0.0F, 1.0F,
                gradA, gradB, gradC, gradD,
                brightnessForY(field, y1),
                brightnessForY(field, y1),
                brightnessForY(field, y2),
                brightnessForY(field, y2));
    }

    /**
     * Four vertices are appended in the given order, each with its position, blended normal and
     * brightness. blendNormal returns a new array for each vertex.
     */
    private static void addFace(CloudVolumeMeshData mesh,
                                float x1, float y1, float z1,
                                float x2, float y2, float z2,
                                float x3, float y3, float z3,
                                float x4, float y4, float z4,
                                float faceNx, float faceNy, float faceNz,
                                float[] g1, float[] g2, float[] g3, float[] g4,
                                float l1, float l2, float l3, float l4) {
        float[] n1 = blendNormal(faceNx, faceNy, faceNz, g1[0], g1[1], g1[2]);
        float[] n2 = blendNormal(faceNx, faceNy, faceNz, g2[0], g2[1], g2[2]);
        float[] n3 = blendNormal(faceNx, faceNy, faceNz, g3[0], g3[1], g3[2]);
        float[] n4 = blendNormal(faceNx, faceNy, faceNz, g4[0], g4[1], g4[2]);

        mesh.addVertex(x1, y1, z1, n1[0], n1[1], n1[2], l1);
        mesh.addVertex(x2, y2, z2, n2[0], n2[1], n2[2], l2);
        mesh.addVertex(x3, y3, z3, n3[0], n3[1], n3[2], l3);
        mesh.addVertex(x4, y4, z4, n4[0], n4[1], n4[2], l4);
    }

    /**
     * The normal is 72% face direction plus 28% gradient, then normalized. For example, face
     * (0,1,0) with gradient (1,0,0) gives (0.28,0.72,0) with length ≈ 0.773, which becomes about
     * (0.362,0.932,0).
     */
    private static float[] blendNormal(float fx, float fy, float fz, float gx, float gy, float gz) {
        float nx = fx * 0.72F + gx * 0.28F;
        float ny = fy * 0.72F + gy * 0.28F;
        float nz = fz * 0.72F + gz * 0.28F;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A gradient that cancels the face normal, such as (0,-2.571,0) against (0,1,0), has
        // almost zero length, so the unblended face normal is used instead.
        if (len < 1.0e-4F) return new float[] {fx, fy, fz};
        return new float[] {nx / len, ny / len, nz / len};
    }

    // Fractional position of the surface between the inside and outside values, kept away from the cell edges
    private static float faceShift(float inside, float outside) {
        float span = inside - outside;
        // Almost equal values would make the division blow up, so the midpoint 0.5 is used.
        if (Math.abs(span) < 1.0e-4F) return 0.5F;
        // In the emitters inside ≥ 0 and outside < 0, so span > inside and t starts in [0,1). The
        // clamp then keeps it in [0.2,0.8], so inside 0.9 and outside -0.1 give 0.9, which becomes
        // 0.8.
        float t = inside / span;
        if (t < 0.2F) t = 0.2F;
        if (t > 0.8F) t = 0.8F;
        return t;
    }

    private static float brightnessForTop(CloudVolumeField field, float y) {
        // local is the height as a fraction of the field, 0 at the bottom and 1 at the top, so top
        // faces range from 0.92 to 1.06 over the grid.
        float local = y / (field.getCellsY() * field.getStepY());
        return clamp(0.92F + local * 0.14F, 0.0F, 1.15F);
    }

    private static float brightnessForBottom(CloudVolumeField field, float y) {
        // Bottom faces run from 0.56 to 0.72, darker than any side or top face at the same height.
        float local = y / (field.getCellsY() * field.getStepY());
        return clamp(0.56F + local * 0.16F, 0.0F, 1.0F);
    }

    private static float brightnessForY(CloudVolumeField field, float y) {
        // Side faces run from 0.72 at the bottom of the field to 0.92 at the top.
        float local = y / (field.getCellsY() * field.getStepY());
        return clamp(0.72F + local * 0.20F, 0.0F, 1.05F);
    }

    private static float clamp(float v, float min, float max) {
        return v < min ? min : (v > max ? max : v);
    }
}
