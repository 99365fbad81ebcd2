package com.linecorp.b612.android.filter.oasis;

import com.linecorp.b612.android.filter.gpuimage.GPUImageFilter;
import com.linecorp.b612.android.filter.gpuimage.OpenGlUtils;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs its filters one after another through its own framebuffers and returns the texture of the
 * last pass. Filters that answer needToDraw() false are skipped.
 */
public class FilterOasisGroup extends GPUImageFilter {
    protected List<GPUImageFilter> mFilters;
    /** Four in the ring: a pass's output stays readable for the next three passes of a frame. */
    protected GroupFrameBuffer groupFrameBuffer = new GroupFrameBuffer(4);

    public FilterOasisGroup() {
        this(null);
    }

    public FilterOasisGroup(List<GPUImageFilter> filters) {
        mFilters = filters == null ? new ArrayList<GPUImageFilter>() : filters;
    }

    public List<GPUImageFilter> getFilters() {
        return mFilters;
    }

    @Override
    public void onInit() {
        super.onInit();
        for (GPUImageFilter filter : mFilters) {
            filter.init();
        }
    }

    @Override
    public void onDestroy() {
        for (GPUImageFilter filter : mFilters) {
            filter.destroy();
        }
        groupFrameBuffer.destroyFrameBuffers();
        super.onDestroy();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        groupFrameBuffer.onOutputSizeChanged(width, height);
        for (GPUImageFilter filter : mFilters) {
            filter.onOutputSizeChanged(width, height);
        }
    }

    @Override
    public boolean needToDraw() {
        for (GPUImageFilter filter : mFilters) {
            if (filter.needToDraw()) {
                return true;
            }
        }
        return false;
    }

    /** Each frame starts the framebuffer ring again. */
    @Override
    public int draw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        groupFrameBuffer.rewind();
        return super.draw(textureId, cubeBuffer, textureBuffer);
    }

    /**
     * Returns the texture holding the result, the input texture when no filter drew, or
     * NO_TEXTURE while the group is not ready.
     */
    @Override
    protected int onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        runPendingOnDrawTasks();
        if (!isInitialized() || !groupFrameBuffer.isReady()) {
            return OpenGlUtils.NO_TEXTURE;
        }
        int previousTexture = textureId;
        for (GPUImageFilter filter : mFilters) {
            if (!filter.needToDraw()) {
                continue;
            }
            groupFrameBuffer.bind();
            int ret = filter.draw(previousTexture, cubeBuffer, textureBuffer);
            int drawn = groupFrameBuffer.unbind();
            // A nested group or a filter with its own target returns that texture.
            previousTexture = ret > 0 ? ret : drawn;
        }
        return previousTexture;
    }
}
