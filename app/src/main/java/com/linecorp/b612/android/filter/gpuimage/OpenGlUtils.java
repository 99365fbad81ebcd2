package com.linecorp.b612.android.filter.gpuimage;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.linecorp.b612.android.filter.gpuimage.util.GLES20Ex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;

/**
 * Texture and program helpers. Every created GL object is made through GLES20Ex with its owner,
 * so leaks can be traced to the object that made them.
 */
public class OpenGlUtils {
    public static final int NO_TEXTURE = -1;

    /** Full-screen quad in clip space as a triangle strip: bottom-left, bottom-right, top-left, top-right. */
    public static final float CUBE[] = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    /** The same quad as CUBE, 8 floats (2 per vertex). */
    public static final float CUBE8[] = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    public static int loadTexture(final Object caller, final Bitmap img, final int usedTexId) {
        return loadTexture(caller, img, usedTexId, true);
    }

    /** Uploads the bitmap into usedTexId, or a new texture when usedTexId is NO_TEXTURE. */
    public static int loadTexture(final Object caller, final Bitmap img, final int usedTexId, final boolean recycle) {
        int textures[] = new int[1];
        if (usedTexId == NO_TEXTURE) {
            GLES20Ex.glGenTextures(caller, 1, textures, 0);
            setTextureParams(textures[0]);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, img, 0);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, usedTexId);
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, img);
            textures[0] = usedTexId;
        }
        if (recycle && img != null) {
            img.recycle();
        }
        return textures[0];
    }

    /** Uploads raw pixels of the given GL format (GL_RGB, GL_RGBA, GL_ALPHA...). */
    public static int loadTexture(final Object caller, final Buffer data, final int width, final int height,
                                  final int format, final int usedTexId) {
        int textures[] = new int[1];
        if (usedTexId == NO_TEXTURE) {
            GLES20Ex.glGenTextures(caller, 1, textures, 0);
            setTextureParams(textures[0]);
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format,
                    GLES20.GL_UNSIGNED_BYTE, data);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, usedTexId);
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, format,
                    GLES20.GL_UNSIGNED_BYTE, data);
            textures[0] = usedTexId;
        }
        return textures[0];
    }

    private static void setTextureParams(int texture) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    public static int loadShader(final String strSource, final int iType) {
        int[] compiled = new int[1];
        int iShader = GLES20.glCreateShader(iType);
        GLES20.glShaderSource(iShader, strSource);
        GLES20.glCompileShader(iShader);
        GLES20.glGetShaderiv(iShader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.d("Load Shader Failed", "Compilation\n" + GLES20.glGetShaderInfoLog(iShader));
            return 0;
        }
        return iShader;
    }

    public static int loadProgram(final Object caller, final String strVSource, final String strFSource) {
        int iVShader = loadShader(strVSource, GLES20.GL_VERTEX_SHADER);
        int iFShader = loadShader(strFSource, GLES20.GL_FRAGMENT_SHADER);
        int iProgId = GLES20Ex.glCreateProgram(caller);
        GLES20.glAttachShader(iProgId, iVShader);
        GLES20.glAttachShader(iProgId, iFShader);
        GLES20.glLinkProgram(iProgId);
        GLES20.glDeleteShader(iVShader);
        GLES20.glDeleteShader(iFShader);
        return iProgId;
    }

    /**
     * Reads the whole stream as it is and closes it. A colour table is stored as an image file,
     * so these bytes are what BitmapFactory decodes.
     */
    public static byte[] getColorByteArray(InputStream is) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            int n;
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
        return out.toByteArray();
    }

    /** Writes the values into dst from index 0. */
    public static void put(float[] dst, float... values) {
        System.arraycopy(values, 0, dst, 0, values.length);
    }
}
