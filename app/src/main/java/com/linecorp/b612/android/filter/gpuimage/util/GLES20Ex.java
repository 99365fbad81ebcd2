/*
 * Wraps the GLES20 calls that create and delete programs, textures and framebuffers so that each
 * one also reports a signed count to LeakDebug, keyed by the caller's class and the object kind.
 * Each method makes the GL call first, then adds +1 or +n on creation and -1 or -n on deletion.
 */
package com.linecorp.b612.android.filter.gpuimage.util;

import android.opengl.GLES20;

/**
 * GLES20 calls that create or delete GL objects, taking the object that owns them so LeakDebug can
 * count what each owner still holds.
 */
public class GLES20Ex {

    public static int glCreateProgram(Object caller) {
        int program = GLES20.glCreateProgram();
        LeakDebug.add(caller, "program", 1);
        return program;
    }

    public static void glDeleteProgram(Object caller, int program) {
        GLES20.glDeleteProgram(program);
        LeakDebug.add(caller, "program", -1);
    }

    public static void glGenTextures(Object caller, int n, int[] textures, int offset) {
        GLES20.glGenTextures(n, textures, offset);
        // The tally rises by the requested n, e.g. 2 for two names, whether or not GL filled the
        // array.
        LeakDebug.add(caller, "texture", n);
    }

    public static void glDeleteTextures(Object caller, int n, int[] textures, int offset) {
        GLES20.glDeleteTextures(n, textures, offset);
        LeakDebug.add(caller, "texture", -n);
    }

    public static void glGenFramebuffers(Object caller, int n, int[] framebuffers, int offset) {
        GLES20.glGenFramebuffers(n, framebuffers, offset);
        LeakDebug.add(caller, "framebuffer", n);
    }

    public static void glDeleteFramebuffers(Object caller, int n, int[] framebuffers, int offset) {
        GLES20.glDeleteFramebuffers(n, framebuffers, offset);
        LeakDebug.add(caller, "framebuffer", -n);
    }
}
