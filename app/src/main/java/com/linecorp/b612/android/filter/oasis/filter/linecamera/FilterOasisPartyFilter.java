/*
 * Turns each camera frame into a party look. The fragment shader divides the image by a rainbow
 * mask, then adds a bubble layer, capping each channel at 1. The shader source goes to
 * FilterOasisRandomMaskFilter, and getTopLayerResourceId maps an index to one of three bubble
 * resources. Setup runs in order: onInit looks up the rainbow sampler, and onInitialized queues
 * the texture load. After that, the draw hooks bind the mask to unit 4 once it exists, and
 * onDestroy deletes it.
 */
package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.linecorp.b612.android.filter.gpuimage.OpenGlUtils;
import com.linecorp.b612.android.filter.gpuimage.util.GLES20Ex;

import jp.quatenex.linecamera.android.CameraApplication;
import jp.quatenex.linecamera.android.R;

/**
 * Each pixel is divided by the rainbow mask, then the bubble layer is added with a cap of 1. Under
 * a mask of 0.8, a value of 0.4 becomes 0.5; adding a bubble of 0.3 gives 0.8, while 0.9 + 0.3 is
 * capped at 1.0. Output alpha is always 1.
 */
public class FilterOasisPartyFilter extends FilterOasisRandomMaskFilter {
    /**
     * Set in onInit and read in onDrawArraysPre; it holds Java's default 0 until onInit has run,
     * so the sampler binding is only meaningful after initialization.
     */
    private int mMaskRainbowUniformLocation;
    /**
     * Holds NO_TEXTURE before the queued load runs and again after onDestroy; both draw hooks test
     * against that value, so the mask is bound only while a real texture exists.
     */
    private int mMaskRainbowTextureId = OpenGlUtils.NO_TEXTURE;

    /**
     * The rainbow mask is sampled with textureCoordinate, the same coordinate as the camera image,
     * so it lines up pixel for pixel with the frame; only the bubble layer reads
     * textureCoordinate2.
     */
    public FilterOasisPartyFilter() {
        super(
                "  varying mediump vec2 textureCoordinate; \n" +
                        "    varying mediump vec2 textureCoordinate2; \n" +
                        "     \n" +
                        "    precision mediump float; \n" +
                        "     \n" +
                        "    uniform sampler2D inputImageTexture; \n" +
                        "    uniform sampler2D maskRainbow; \n" +
                        "    uniform sampler2D inputImageTexture2; \n" +
                        "     \n" +
                        "    void main() \n" +
                        "   { \n" +
                        "       vec4 textureColor; \n" +
                        "    \n" +
                        "       vec4 maskRainbowColor; \n" +
                        "       vec4 maskBubbleColor; \n" +
                        "        \n" +
                        "       lowp float redCurveValue; \n" +
                        "       lowp float greenCurveValue; \n" +
                        "       lowp float blueCurveValue; \n" +
                        "        \n" +
                        "       textureColor = texture2D(inputImageTexture, textureCoordinate); \n" +
                        "        \n" +
                        "       maskRainbowColor = texture2D(maskRainbow, textureCoordinate); \n" +
                        "       maskBubbleColor = texture2D(inputImageTexture2, textureCoordinate2);     \n" +
                        "    \n" +
                        "       // step 1. mask 1 devide blending \n" +
                        "       textureColor = vec4(textureColor.r / maskRainbowColor.r, \n" +
                        "                           textureColor.g / maskRainbowColor.g, \n" +
                        "                           textureColor.b / maskRainbowColor.b, 1.0); \n" +
                        "        \n" +
                        "   //    // step 2. grey mask 1 \n" +
                        "   //    redCurveValue = texture2D(curve, vec2(textureColor.r, 0.0)).r; \n" +
                        "   //    greenCurveValue = texture2D(curve, vec2(textureColor.g, 0.0)).r; \n" +
                        "   //    blueCurveValue = texture2D(curve, vec2(textureColor.b, 0.0)).r; \n" +
                        "   //    lowp vec4 overlayer = vec4(redCurveValue, greenCurveValue, blueCurveValue, 1.0); \n" +
                        "   //     \n" +
                        "   //    textureColor = (textureColor - overlayer) * (1.0 - maskBokehGreyColor.r) + overlayer; \n" +
                        "   //     \n" +
                        "   //    // step 3. grey mask 2 \n" +
                        "   //    redCurveValue = texture2D(curve, vec2(textureColor.r, 0.0)).g; \n" +
                        "   //    greenCurveValue = texture2D(curve, vec2(textureColor.g, 0.0)).g; \n" +
                        "   //    blueCurveValue = texture2D(curve, vec2(textureColor.b, 0.0)).g; \n" +
                        "   //    overlayer = vec4(redCurveValue, greenCurveValue, blueCurveValue, 1.0); \n" +
                        "   //     \n" +
                        "   //    //    textureColor = (textureColor - overlayer) * (1.0 - maskBokehGrey2Color.r) + overlayer; \n" +
                        "   //    textureColor = (textureColor - overlayer) * (1.0 - maskBokehGreyColor.g) + overlayer; \n" +
                        "   //     \n" +
                        "   //     \n" +
                        "   //    // step 4. - rgb color pattern \n" +
                        "   //    textureColor = 1.0 - (1.0 - textureColor) * (1.0 - maskBokColorColor); \n" +
                        "        \n" +
                        "       // step 5. - bubble mask linear dodge blending with 100% \n" +
                        "       textureColor = vec4(min(textureColor.r + maskBubbleColor.r, 1.0), \n" +
                        "                           min(textureColor.g + maskBubbleColor.g, 1.0), \n" +
                        "                           min(textureColor.b + maskBubbleColor.b, 1.0), 1.0); \n" +
                        "        \n" +
                        "       gl_FragColor = vec4(textureColor.r, textureColor.g, textureColor.b, 1.0); \n" +
                        "   } "
        );
    }

    @Override
    public void onInit() {
        // The base setup must run first so that getProgram() returns the linked program the
        // uniform lookup needs.
        super.onInit();
        // Location of the rainbow mask sampler; the bubble layer uses inputImageTexture2.
        mMaskRainbowUniformLocation = GLES20.glGetUniformLocation(getProgram(), "maskRainbow");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The rainbow texture is deleted after the base cleanup, and its id is reset so the draw
        // hooks skip it.
        GLES20Ex.glDeleteTextures(this, 1, new int[]{mMaskRainbowTextureId}, 0);
        mMaskRainbowTextureId = OpenGlUtils.NO_TEXTURE;
    }

    @Override
    public void onInitialized() {
        // The base initialization completes before the mask load is queued.
        super.onInitialized();

        // Runs as one queued draw task: the rainbow mask loads first, then updateTopLayerImage
        // runs.
        runOnDraw(new Runnable() {

            @Override
            public void run() {
                // inScaled = false decodes the resource at its stored pixel size instead of
                // rescaling it for screen density. ARGB_8888 keeps 8 bits per channel, so the
                // divisor the shader reads is not reduced to a coarser format.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inDither = true;
                options.inScaled = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // Decoding happens inside the queued task, so the bitmap is ready just before its
                // upload on the next line rather than at construction.
                Bitmap maskRainbowBitmap = BitmapFactory.decodeResource(CameraApplication.getContext().getResources(), R.raw.bokeh_layer1, options);
                // The current id goes in and the returned id is stored; once this assignment
                // leaves NO_TEXTURE, onDrawArraysPre starts binding the mask on the following
                // draws.
                mMaskRainbowTextureId = OpenGlUtils.loadTexture(this, maskRainbowBitmap, mMaskRainbowTextureId, false); // should recycle private bitmap later.
                // Called in the same task, after the rainbow mask has been assigned, so the two
                // layers are set up one after the other in a single queued step.
                updateTopLayerImage();
            }
        });
    }

    /**
     * Indexes 0, 1 and 2 choose a bubble variant; any other index falls back to the first one.
     */
    @Override
    protected int getTopLayerResourceId(int currentRandomIndex) {
        // The initial value is what makes the fallback work: index 1 picks bokeh_layer5b and index
        // 2 picks bokeh_layer5c. Index 5 or -1 matches no branch and keeps bokeh_layer5a.
        int resourceId = R.raw.bokeh_layer5a;

        if (currentRandomIndex == 0) {
            resourceId = R.raw.bokeh_layer5a;
        } else if (currentRandomIndex == 1) {
            resourceId = R.raw.bokeh_layer5b;
        } else if (currentRandomIndex == 2) {
            resourceId = R.raw.bokeh_layer5c;
        }

        // Exactly one of three resources is returned for any int, so the caller never receives an
        // unset id.
        return resourceId;
    }

    @Override
    protected void onDrawArraysPre() {
        // The base binding runs before unit 4 is touched, so the rainbow mask is added on top of
        // whatever the base class has bound.
        super.onDrawArraysPre();
        // The rainbow mask goes on unit 4, and is skipped until the queued load has produced a
        // texture.
        if (mMaskRainbowTextureId != OpenGlUtils.NO_TEXTURE) {
            // The unit selected here and the 4 passed to glUniform1i below must stay in step;
            // changing one without the other points maskRainbow at the wrong texture.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskRainbowTextureId);
            // The sampler takes the unit index 4, not the GL_TEXTURE4 enum constant used for
            // glActiveTexture.
            GLES20.glUniform1i(mMaskRainbowUniformLocation, 4);
        }
    }

    @Override
    protected void onDrawArraysAfter() {
        // The base cleanup runs first; unit 4 is then unbound only when a mask was actually bound
        // in onDrawArraysPre, which keeps the two hooks symmetric.
        super.onDrawArraysAfter();
        // Unit 4 is cleared and unit 0 made active again for the filters that follow.
        if (mMaskRainbowTextureId != OpenGlUtils.NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }
    }
}
