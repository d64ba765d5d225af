// Stand-in for the OpenGL 1.1 binding. No GL context can be had here, so every call is a no-op
// except what lets a run see what was drawn: a running count of vertices (display lists record
// theirs and add them again on each glCallList) and the last fog start and end.
package org.lwjgl.opengl;

import java.util.HashMap;
import java.util.Map;

public final class GL11 {
    public static final int GL_QUADS = 7;
    public static final int GL_GREATER = 516;
    public static final int GL_SRC_ALPHA = 770;
    public static final int GL_ONE_MINUS_SRC_ALPHA = 771;
    public static final int GL_CULL_FACE = 2884;
    public static final int GL_FOG_START = 2915;
    public static final int GL_FOG_END = 2916;
    public static final int GL_FOG_MODE = 2917;
    public static final int GL_BLEND = 3042;
    public static final int GL_TEXTURE_2D = 3553;
    public static final int GL_COMPILE = 4864;
    public static final int GL_LINEAR = 9729;
    public static final int GL_TEXTURE_MAG_FILTER = 10240;
    public static final int GL_TEXTURE_MIN_FILTER = 10241;

    /** Vertices drawn since start, display list replays included. */
    public static long vertexCount;
    public static float fogStart;
    public static float fogEnd;

    private static final Map<Integer, Integer> LIST_VERTICES = new HashMap<>();
    private static int nextList = 1;
    private static int compiling;

    private GL11() {}

    /**
     * Real OpenGL returns 0 for range 0; this stub returns a fresh number anyway.
     */
    public static int glGenLists(int range) {
        int first = nextList;
        nextList += range;
        return first;
    }

    /**
     * Mode is ignored, so unlike OpenGL, compile-and-execute draws nothing until glCallList.
     */
    public static void glNewList(int list, int mode) {
        compiling = list;
        LIST_VERTICES.put(list, 0);
    }

    public static void glEndList() {
        compiling = 0;
    }

    public static void glCallList(int list) {
        vertexCount += LIST_VERTICES.getOrDefault(list, 0);
    }

    public static void glVertex3f(float x, float y, float z) {
        if (compiling != 0) {
            LIST_VERTICES.merge(compiling, 1, Integer::sum);
        } else {
            vertexCount++;
        }
    }

    public static void glFogf(int pname, float param) {
        if (pname == GL_FOG_START) fogStart = param;
        if (pname == GL_FOG_END) fogEnd = param;
    }

    public static void glFogi(int pname, int param) {}
    public static void glBegin(int mode) {}
    public static void glEnd() {}
    public static void glEnable(int cap) {}
    public static void glDisable(int cap) {}
    public static void glBlendFunc(int sfactor, int dfactor) {}
    public static void glAlphaFunc(int func, float ref) {}
    public static void glDepthMask(boolean flag) {}
    public static void glColor4f(float r, float g, float b, float a) {}
    public static void glNormal3f(float x, float y, float z) {}
    public static void glTexCoord2f(float s, float t) {}
    public static void glTexParameteri(int target, int pname, int param) {}
    public static void glPushMatrix() {}
    public static void glPopMatrix() {}
    public static void glTranslatef(float x, float y, float z) {}
    public static void glScalef(float x, float y, float z) {}
}
