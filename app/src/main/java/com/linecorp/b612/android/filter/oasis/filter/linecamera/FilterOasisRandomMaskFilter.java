/*
 * Two-input filter whose second texture is a pattern bitmap chosen by the shared
 * FilterOasisParam.patternId. Before each draw, onDrawArraysPre does three things in order. It
 * reloads the pattern texture when the id has changed. It rebuilds the second texture's
 * coordinates when the orientation, pattern id or pattern size has changed. Only then does it
 * record the id, so both checks see the same change within one frame. The reload must come first
 * because decoding the pattern sets mPatternRotation, which the coordinate rebuild reads.
 */
package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.linecorp.b612.android.filter.gpuimage.GPUImageTwoInputFilter;
import com.linecorp.b612.android.filter.gpuimage.OpenGlUtils;
import com.linecorp.b612.android.filter.gpuimage.Rotation;
import com.linecorp.b612.android.filter.gpuimage.util.GLES20Ex;
import com.linecorp.b612.android.filter.gpuimage.util.TextureRotationUtil;
import com.linecorp.b612.android.filter.oasis.FilterOasisParam;
import com.linecorp.b612.android.filter.oasis.utils.Size;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.quatenex.linecamera.android.CameraApplication;
import jp.quatenex.linecamera.android.R;

public class FilterOasisRandomMaskFilter extends GPUImageTwoInputFilter{
    /**
     * Rotation applied to the pattern's texture coordinates; it is set from patternId%8 each time
     * a pattern bitmap is decoded.
     */
    protected Rotation mPatternRotation = Rotation.NORMAL;
    private Rotation mPreviousScreenRotation = Rotation.NORMAL;
    private Size previousPatternSize = new Size(0,0);
    private int previousPatternId = -1;

    public FilterOasisRandomMaskFilter(String fragmentShader) {
        super(fragmentShader);
    }

    public FilterOasisRandomMaskFilter(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    @Override
    public void onInit() {
        super.onInit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
    }


    public void updateTopLayerImage(){

        // previousPatternId starts at -1, so the first draw always loads a pattern unless
        // patternId is itself -1.
        if(previousPatternId != FilterOasisParam.patternId){
            setBitmap(getTopLayerBitamp());
        }

    }

    private void updateCoordinateBuffer(){

        // A null buffer forces the first build. previousPatternId is not updated here;
        // onDrawArraysPre sets it after this call returns.
        if(mTexture2CoordinatesBuffer == null || !FilterOasisParam.getScreenOrientation().equals(mPreviousScreenRotation) || previousPatternId != FilterOasisParam.patternId || !previousPatternSize.equals(FilterOasisParam.patternSize)){

            float[] coordinateArr = TextureRotationUtil.getCurrentRotatedTextureCoordinate(mPatternRotation, true);
            // The 32 bytes hold eight floats, the u,v pairs for four corners. Calling flip on the
            // float view leaves the byte buffer's own position at 0.
            ByteBuffer bBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder());
            FloatBuffer fb = bBuffer.asFloatBuffer();
            fb.put(coordinateArr);
            fb.flip();
            mTexture2CoordinatesBuffer = bBuffer;
            mPreviousScreenRotation = FilterOasisParam.getScreenOrientation();
            previousPatternSize = FilterOasisParam.patternSize;

        }

    }

    protected Bitmap getTopLayerBitamp(){

        // patternId splits into a resource batch (id/8) and a rotation index (id%8); for example,
        // id 19 gives batch 2 and Rotation.values()[3]. A negative id, or a rotation index past
        // the end of the enum, throws.
        int batchId = FilterOasisParam.patternId/8;

        mPatternRotation = Rotation.values()[FilterOasisParam.patternId%8];

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = true;
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeResource(CameraApplication.getContext().getResources(), getTopLayerResourceId(batchId), options);

    }

    @Override
    public void setBitmap(final Bitmap bitmap) {

        // Frees the previous pattern texture before loading a new one, so switching patterns
        // doesn't pile up textures. NO_TEXTURE marks that there is none.
        if(filterSourceTexture2 != OpenGlUtils.NO_TEXTURE){
            GLES20Ex.glDeleteTextures(this, 1, new int[] { filterSourceTexture2 }, 0);
            filterSourceTexture2 = OpenGlUtils.NO_TEXTURE;
        }

        // Unit 3 is made active before loading, so the new pattern texture is created while that
        // unit is active.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        filterSourceTexture2 = OpenGlUtils.loadTexture(this, bitmap, OpenGlUtils.NO_TEXTURE, false);
    }

    /**
     * Ignores batchId and returns the same raw resource every time; because it is protected, it
     * can be overridden to choose a resource per batch.
     */
    protected int getTopLayerResourceId(int batchId){
        return R.raw.line_layer_b;
    }

    @Override
    protected void onDrawArraysPre() {
        updateTopLayerImage();
        updateCoordinateBuffer();
        previousPatternId = FilterOasisParam.patternId;

        super.onDrawArraysPre();
    }
}
