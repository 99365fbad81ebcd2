/*
 * Wraps common OpenGL ES 2.0 chores: compiling and linking shader programs, draining GL and EGL
 * error flags, creating texture objects and bitmap textures, building native-order vertex buffers
 * and matrices, and logging GL, EGL and device details. Each method that calls GLES20 or GLES20Ex
 * needs a GL context current on the calling thread, and logGlesInfo creates its own. Errors are
 * logged under a tag, and unless Const.IGNORE_GL_ERROR is set the check methods throw on the first
 * error they read.
 */
package jp.quatenex.linecamera.android.shooting.record.resampler;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.Build;
import android.util.Log;

import com.linecorp.b612.android.filter.gpuimage.util.GLES20Ex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

import jp.quatenex.linecamera.android.shooting.record.model.Const;
import jp.quatenex.linecamera.android.shooting.record.video.encoder.EglCore;
import jp.quatenex.linecamera.android.shooting.record.video.encoder.OffscreenSurface;

/**
 * OpenGL ES utility functions.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class GlesUtils {
	public static final String TAG = "GlesUtils";

	private GlesUtils() {}// Do not allow instantiation.

	/**
	 * Compiles both stages through loadShader, links them into a program created through GLES20Ex
	 * with the caller as owner, and returns its handle, or 0 when linking fails after logging the
	 * linker's message. The shaders are deleted either way, because once attached GL only flags
	 * them and frees them together with the program.
	 */
	public static int createProgram(Object caller, String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20Ex.glCreateProgram(caller);
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "Could not link program:");
            Log.e(TAG, GLES20.glGetProgramInfoLog(program));
            GLES20Ex.glDeleteProgram(caller, program);
            program = 0;
        }
        // Can be deleted after glAttachShader().
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }
	
    /**
     * Returns the compiled shader handle, or 0 when compilation fails; on failure it logs the
     * shader type and the compiler's info log and deletes the shader first.
     */
    public static int loadShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, "Could not compile shader(TYPE=" + shaderType + "):");
            Log.e(TAG, GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

    /**
     * glGetError returns one stored flag per call, so the loop reads until GL_NO_ERROR to clear
     * every pending flag. Each flag is logged with the caller's tag and the line value, which
     * callers here take from the top frame of a new Throwable's stack trace.
     */
    public static void checkGlError(String tag, int line) {
        for (;;) {
            int error = GLES20.glGetError();
            if (error == GLES20.GL_NO_ERROR)
                break;
            Log.e(tag, "LINE[" + line + "] - glGetError: 0x" + Integer.toHexString(error));
            if (!Const.IGNORE_GL_ERROR)
                throw new RuntimeException("glGetError encountered (see log)");
        }
    }

    /**
     * Uses the same draining loop as the GL check, reading eglGetError until it returns
     * EGL_SUCCESS.
     */
    public static void checkEglError(String tag, int line) {
        int error;
        for (;;) {
            error = EGL14.eglGetError();
            if (error == EGL14.EGL_SUCCESS)
                break;
            Log.e(tag, "LINE[" + line + "] - eglGetError: 0x" + Integer.toHexString(error));
            if (!Const.IGNORE_GL_ERROR)
                throw new RuntimeException("eglGetError encountered (see log)");
        }
    }

    /**
     * Checks for OpenGL errors and logs them.
     */
    public static boolean checkGlError(String op) {
        // This is true only when at least one error was read; if Const.IGNORE_GL_ERROR is false,
        // the first error throws before true can be returned.
        boolean hasError = false;
        for (;;) {
            int error = GLES20.glGetError();
            if (error == GLES20.GL_NO_ERROR) {
                break;
            }
            Log.e(TAG, op + ": glGetError: 0x" + Integer.toHexString(error));
            hasError = true;
            if (!Const.IGNORE_GL_ERROR)
                throw new RuntimeException("glGetError encountered (see log)");
        }
        return hasError;
    }

    /**
     * Checks for EGL errors and logs them.
     */
    public static void checkEglError(String op) {
        int error;
        for (;;) {
            error = EGL14.eglGetError();
            if (error == EGL14.EGL_SUCCESS) {
                break;
            }
            Log.e(TAG, op + ": eglGetError: 0x" + Integer.toHexString(error));
            if (!Const.IGNORE_GL_ERROR)
                throw new RuntimeException("eglGetError encountered (see log)");
        }
    }

    /**
     * Asserts that the location is a valid uniform. If not, throws a RuntimeException.
     */
    public static void checkLocation(int location, String label) {
        // Lookups such as glGetUniformLocation return -1 for a name that is not active in the
        // program, so any negative value counts as missing.
        if (location < 0) {
            throw new RuntimeException("Unable to locate '" + label + "' in program");
        }
    }

    /**
     * Creates a texture object for the given target with nearest/linear filtering
     * and clamp-to-edge wrapping.
     * 
     * @return The texture handle.
     */
    public static int createTextureObject(Object caller, int textureTarget) {
    	// Checking first makes an error left by earlier code show up here, so it is not charged to
    	// this texture's setup.
    	checkGlError(TAG, new Throwable().getStackTrace()[0].getLineNumber());
        int[] textures = new int[1];
        GLES20Ex.glGenTextures(caller, 1, textures, 0);
        int texId = textures[0];
        
        GLES20.glBindTexture(textureTarget, texId);
        // Uses nearest filtering for minification and linear for magnification, with clamp-to-edge
        // on both axes. That wrap mode is the one GL_TEXTURE_EXTERNAL_OES accepts, and
        // MovieCollager passes that target.
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Leaves the target bound to 0, so the returned handle is the only reference kept.
        GLES20.glBindTexture(textureTarget, 0);
        checkGlError(TAG, new Throwable().getStackTrace()[0].getLineNumber());
        return texId;
    }
    
	/**
	   * Creates a GL_TEXTURE_2D texture from a bitmap.
	   * 
	   * @param bitmap
	   *          The bitmap to create a texture for.
	   * @return The OpenGL ES texture handle.
	   */
	public static int createImageTexture(Object caller, Bitmap bitmap) {
    	checkGlError(TAG, new Throwable().getStackTrace()[0].getLineNumber());
		
	    int[] textureHandles = new int[1];
	    GLES20Ex.glGenTextures(caller, 1, textureHandles, 0);
	    int textureHandle = textureHandles[0];

	    // No wrap mode is set here, so this texture keeps GL's default repeat wrapping.
	    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle);

	    // Parameters can be various depending on use case.
	    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
	        GLES20.GL_NEAREST);
	    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
	        GLES20.GL_LINEAR);

	    // Load the bitmap into the bound texture.
	    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
	    
	    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
	    // glFinish blocks until every GL command issued so far has run, including this upload,
	    // before the error check and the return.
	    GLES20.glFinish();
	    
    	checkGlError(TAG, new Throwable().getStackTrace()[0].getLineNumber());
	    
	    return textureHandle;
	}

    private static final int SIZE_OF_FLOAT = 4;

    public static FloatBuffer createFloatBuffer(float[] coords) {
        // Allocate a direct ByteBuffer, using 4 bytes per float, and copy coords into it.
        ByteBuffer bb = ByteBuffer.allocateDirect(coords.length * SIZE_OF_FLOAT);
        // A direct buffer in native byte order lets GL read the floats without conversion; for
        // example, the 20 floats of the square take 80 bytes. The position is reset to 0 because
        // put() left it at the end.
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(coords);
        fb.position(0);
        return fb;
    }

    /** Full drawing / texture coordinates of a quad. */
    public static FloatBuffer createSquareVertexAttrBuf() {
        // Each vertex has five floats: x, y, z in clip space, then the s, t texture coordinates.
        // That gives a 20-byte stride, with texture data starting at float offset 3. The order
        // bottom-left, bottom-right, top-left, top-right forms two triangles covering the quad
        // when drawn as GL_TRIANGLE_STRIP.
        float[] vertex_attr = new float[] {
                // SCREEN COORD FULL WORLD//TEXTURE
                // @formatter:off
                -1.0f, -1.0f, 0.0f, 0.0f, 0.0f, // BOTTOM LEFT
                +1.0f, -1.0f, 0.0f, 1.0f, 0.0f, // BOTTOM RIGHT
                -1.0f, +1.0f, 0.0f, 0.0f, 1.0f, // TOP LEFT
                +1.0f, +1.0f, 0.0f, 1.0f, 1.0f  // TOP RIGHT
                // @formatter:on
        };
    	return createFloatBuffer(vertex_attr);
    }
    /** Identity transformation matrix . */
    public static float[] createIdentityMatrix() {
        // Builds a column-major 4x4 matrix in the layout android.opengl.Matrix and
        // glUniformMatrix4fv use.
        float[] m = new float[16];
		Matrix.setIdentityM(m, 0);
		return m;
    }

    public static void logGlesVersion() {
        // glGetString needs a current context; without one these calls return null.
        Log.i(TAG, "vendor  : " + GLES20.glGetString(GLES20.GL_VENDOR));
        Log.i(TAG, "renderer: " + GLES20.glGetString(GLES20.GL_RENDERER));
        Log.i(TAG, "version : " + GLES20.glGetString(GLES20.GL_VERSION));
        
    }
    
    public static void logGlesInfo() {
    	// Builds a GLES 2 context through EglCore with a 1x1 offscreen surface and makes it
    	// current, because the GL queries below need one; the EGL queries go through eglCore
    	// itself.
    	EglCore eglCore = new EglCore(null, 2);
    	OffscreenSurface offscreenSurface = new OffscreenSurface(eglCore, 1, 1);
    	offscreenSurface.makeCurrent();
    	
        String info = "===== GL Information =====\n"
        		+ "vendor    : " + GLES20.glGetString(GLES20.GL_VENDOR) + "\n"
        		+ "version   : " + GLES20.glGetString(GLES20.GL_VERSION) + "\n"
        		+ "renderer  : " + GLES20.glGetString(GLES20.GL_RENDERER) + "\n"
        		+ "extensions:\n" + formatExtensions(GLES20.glGetString(GLES20.GL_EXTENSIONS)) + "\n"
        		+ "===== EGL Information =====\n"
                + "vendor    : " + eglCore.queryString(EGL14.EGL_VENDOR) + "\n"
                + "version   : " + eglCore.queryString(EGL14.EGL_VERSION) + "\n"
                + "client API: " + eglCore.queryString(EGL14.EGL_CLIENT_APIS) + "\n"
                + "extensions:\n" + formatExtensions(eglCore.queryString(EGL14.EGL_EXTENSIONS)) + "\n"
                + "===== System Information =====\n"
                + "manufacture: " + Build.MANUFACTURER + "\n"
                + "brand      : " + Build.BRAND + "\n"
                + "model      : " + Build.MODEL + "\n"
                + "release    : " + Build.VERSION.RELEASE + "\n"
                + "build      : " + Build.DISPLAY + "\n"
                + "\n==============================\n";
        
        Log.i(TAG, " ");
        Log.i(TAG, info);
    }
    public static String formatExtensions(String ext) {
    	// Splits on single spaces, sorts alphabetically and puts each name on its own line
    	// indented by two spaces; for example, "GL_B GL_A" becomes "  GL_A\n  GL_B\n".
    	String[] values = ext.split(" ");
    	Arrays.sort(values);
    	StringBuilder sb = new StringBuilder();
    	for(int i = 0; i < values.length; i++) {
    		sb.append("  ");
    		sb.append(values[i]);
    		sb.append("\n");
    	}
    	return sb.toString();
    }
}
