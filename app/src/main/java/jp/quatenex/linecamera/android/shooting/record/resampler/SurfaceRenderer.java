/*
 * Runs an OpenGL ES 2.0 render loop on its own thread. It draws into a window surface built from
 * the given SurfaceTexture, or into an offscreen pbuffer of the given size when the texture is
 * null. startSurfaceRenderer launches run(), which sets up EGL, calls the subclass's initGl and
 * then releases waitForInit callers. It then calls draw repeatedly, paced to mRenderFps, until
 * stop clears the running flag or draw throws IllegalStateException, which triggers onError.
 * Afterwards it tears down GL, then EGL, and releases waitForQuit callers; every subclass hook
 * runs on the render thread with the context current.
 */
package jp.quatenex.linecamera.android.shooting.record.resampler;

import android.graphics.SurfaceTexture;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import jp.quatenex.linecamera.android.shooting.record.utils.ThreadUtil;

public abstract class SurfaceRenderer implements Runnable {

    /**
     * EGL standard value of the ES 2.0 renderable bit, requested through EGL_RENDERABLE_TYPE in
     * the config spec.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;
    /**
     * EGL standard attribute key for the client API version, used in the context attribute list.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    /**
     * Sentinel for mRenderFps that turns off the sleep between frames.
     */
    public static final int UNLIMITED_FPS = -1;

    private static final String TAG = "SurfaceRenderer";

    /**
     * Target frames per second; 1000 divided by it gives the per-frame budget in milliseconds.
     */
    protected float mRenderFps = 60;

    private EGL10 mEgl;
    private EGLDisplay mEglDisplay;
    protected final SurfaceTexture mSurfaceTexture;
    private EGLContext mEglContext;
    private EGLSurface mEglSurface;
    /**
     * Volatile because stop() writes it from another thread while the render loop reads it on each
     * iteration.
     */
    private volatile boolean mThreadRunning;
    private long mLastFpsOutput = 0;
    private int mFrames = 0;
    protected int mSurfaceWidth;
    protected int mSurfaceHeight;
    private final String taskName;

    private final Object mInitLock = new Object();
    /**
     * Set by run after initGl and guarded by mInitLock; waitForInit blocks until it is true.
     */
    private boolean mInited = false;

    private final Object mQuitLock = new Object();
    /**
     * Set by run after teardown and guarded by mQuitLock; waitForQuit blocks until it is true.
     */
    private boolean mQuited = false;

    /**
     * Only stores parameters; no thread or EGL object exists until startSurfaceRenderer is called.
     */
    public SurfaceRenderer(SurfaceTexture surface, int width, int height, float fps, String taskName) {
        mSurfaceTexture = surface;
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        mRenderFps = fps;

        mThreadRunning = true;
        this.taskName = taskName;
    }

    public void startSurfaceRenderer() {
        ThreadUtil.startThread(taskName, this);
    }

    @Override
    public void run() {
        initEgl();
        initGl();
        // The flag is set and notifyAll is called under the lock, so a waitForInit caller that
        // found it false is sure to be woken.
        synchronized (mInitLock) {
            mInited = true;
            mInitLock.notifyAll();
        }

        for (;;) {
            if (!mThreadRunning) {
                break;
            }

            long begin = System.currentTimeMillis();
            try {
                // An IllegalStateException from draw ends the loop after onError, and teardown
                // still follows.
                draw();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                onError();
                break;
            }
            long diff = System.currentTimeMillis() - begin;

            // Throttle drawing to the configured frame rate.
            if (UNLIMITED_FPS != mRenderFps) {
                // begin is reused to hold the frame budget. Example: at 30 fps the budget is
                // (long)(1000 / 30f) = 33 ms, so a 12 ms draw leaves 21 ms of sleep, and a draw
                // over 33 ms is followed at once by the next frame.
                begin = (long)(1000 / mRenderFps);
                diff = begin - diff;
                if(diff > 0) {
                    SystemClock.sleep(diff);
                }
            }
        }

        // GL cleanup runs while the context is still current, before EGL teardown. Each step
        // swallows its exceptions so the quit signal below is reached.
        try {
            deinitGl();
        } catch (Throwable t) {
        }

        try {
            deinitEgl();
        } catch (Throwable t) {
        }

        synchronized (mQuitLock) {
            mQuited = true;
            mQuitLock.notifyAll();
        }
    }

    protected abstract void initGl();

    protected abstract void deinitGl();

    protected abstract boolean draw();

    protected abstract void onError();

    /**
     * Initializes the default display and picks an RGBA8888, ES2-renderable config with no depth
     * or stencil. It creates a version 2 context and a surface, then binds both to the calling
     * thread, which is the render thread when called from run. It throws RuntimeException if
     * surface creation or binding fails.
     */
    private void initEgl() {
        mEgl = (EGL10) EGLContext.getEGL();
        mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        mEgl.eglInitialize(mEglDisplay, version);

        EGLConfig eglConfig = chooseEglConfig();

        mEglContext = createEglContext(mEgl, mEglDisplay, eglConfig);

        // With no SurfaceTexture, output goes to an offscreen pbuffer of mSurfaceWidth by
        // mSurfaceHeight.
        if (null == mSurfaceTexture) {
            int[] surfaceAttribs = { EGL10.EGL_WIDTH, mSurfaceWidth, EGL10.EGL_HEIGHT, mSurfaceHeight, EGL10.EGL_NONE };

            mEglSurface = mEgl.eglCreatePbufferSurface(mEglDisplay, eglConfig, surfaceAttribs);
        } else {
            mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, eglConfig, mSurfaceTexture, null);
        }

        if (mEglSurface == null || mEglSurface == EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("Egl Error: " + GLUtils.getEGLErrorString(mEgl.eglGetError()));
        }

        if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
            throw new RuntimeException("Egl Make current error: " + GLUtils.getEGLErrorString(mEgl.eglGetError()));
        }
    }

    /**
     * Rebinds this renderer's context and surface to the calling thread, for use after other code
     * changed the current context; it throws like initEgl on failure.
     */
    public void makeCurrent() {
        if (!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext)) {
            throw new RuntimeException("Egl Make current error: " + GLUtils.getEGLErrorString(mEgl.eglGetError()));
        }
    }

    private void deinitEgl() {
        // Unbinds first so the surface and context are no longer current when they are destroyed;
        // the display is terminated last.
        mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
        mEgl.eglDestroyContext(mEglDisplay, mEglContext);
        mEgl.eglTerminate(mEglDisplay);
    }

    private EGLContext createEglContext(EGL10 _egl, EGLDisplay eglDisplay, EGLConfig eglConfig) {
        int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
        return _egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
    }

    private EGLConfig chooseEglConfig() {
        int[] configsCount = new int[1];
        EGLConfig[] configs = new EGLConfig[1];
        int[] configSpec = getEglConfig();

        // Asks for at most one matching config; configsCount receives how many were written.
        if (!mEgl.eglChooseConfig(mEglDisplay, configSpec, configs, 1, configsCount)) {
            throw new IllegalArgumentException("Failed to choose egl config: " + GLUtils.getEGLErrorString(mEgl.eglGetError()));
        }
        // When nothing matches, null is returned and passed on to context and surface creation.
        if (configsCount[0] <= 0) {
            return null;
        }

        return configs[0];
    }

    /**
     * Key-value pairs ending with EGL_NONE: 8 bits for each of red, green, blue and alpha, zero
     * depth and zero stencil.
     */
    private int[] getEglConfig() {
        return new int[] {
            EGL10.EGL_RENDERABLE_TYPE,
            EGL_OPENGL_ES2_BIT,
            EGL10.EGL_RED_SIZE,
            8,
            EGL10.EGL_GREEN_SIZE,
            8,
            EGL10.EGL_BLUE_SIZE,
            8,
            EGL10.EGL_ALPHA_SIZE,
            8,
            EGL10.EGL_DEPTH_SIZE,
            0,
            EGL10.EGL_STENCIL_SIZE,
            0,
            EGL10.EGL_NONE
        };
    }

    @SuppressWarnings("unused")
    private void pingFps() {
        if (0 == mLastFpsOutput) {
            mLastFpsOutput = System.currentTimeMillis();
        }

        ++mFrames;

        if ((System.currentTimeMillis() - mLastFpsOutput) > 1000) {
            Log.d(TAG, "FPS: " + mFrames);
            mLastFpsOutput = System.currentTimeMillis();
            mFrames = 0;
        }
    }

    /**
     * Only clears the flag, so the loop exits after its current frame and sleep. Call waitForQuit
     * to block until GL and EGL are released.
     */
    public void stop() {
        mThreadRunning = false;
        Log.e(TAG, "stop");
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            super.finalize();
            Log.d(TAG, "finalize");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Blocks until run has finished initGl; interrupts are swallowed and the wait continues.
     */
    public void waitForInit() {
        synchronized (mInitLock) {
            while (!mInited) {
                try {
                    mInitLock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Blocks until run has finished teardown; interrupts are swallowed and the wait continues.
     */
    public void waitForQuit() {
        synchronized (mQuitLock) {
            while (!mQuited) {
                try {
                    mQuitLock.wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

}
