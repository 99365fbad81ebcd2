/*
 * Renders a multi-pass look: a color lookup, then a brightness and contrast adjusted copy blended
 * back through a mask image, then an unsharp step fed by a half-resolution Gaussian blur, then a
 * blend of that blur through a second mask. onInit and onDestroy own the half-size framebuffer,
 * and onOutputSizeChanged sizes the blur path and sets its radius. onDraw drives each member by
 * hand in a fixed order, passing textures through the group framebuffer. The two nested classes
 * share one masked-blend shader but use different mask images.
 */
package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.linecorp.b612.android.filter.gpuimage.GPUImageBrightnessFilter;
import com.linecorp.b612.android.filter.gpuimage.GPUImageContrastFilter;
import com.linecorp.b612.android.filter.gpuimage.GPUImageLookupFilter;
import com.linecorp.b612.android.filter.gpuimage.OpenGlUtils;
import com.linecorp.b612.android.filter.gpuimage.Rotation;
import com.linecorp.b612.android.filter.gpuimage.util.GLES20Ex;
import com.linecorp.b612.android.filter.gpuimage.util.TextureRotationUtil;
import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.FilterOasisParam;
import com.linecorp.b612.android.filter.oasis.GroupFrameBuffer;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisBlurFilter;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisTwoInputFilter;
import com.linecorp.b612.android.filter.oasis.filter.FilterOasisUnsharpFilter;
import com.linecorp.b612.android.utils.DeviceInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import jp.quatenex.linecamera.android.CameraApplication;
import jp.quatenex.linecamera.android.R;

public class FilterOasisLateNightFilter extends FilterOasisGroup {

    private GPUImageLookupFilter lookupFilter;
    private FilterOasisLateNightMaskFilter maskFilter;
    private GPUImageContrastFilter contrastFilter;
    private GPUImageBrightnessFilter brightnessFilter;
    private FilterOasisBlurFilter gaussianBlurFilter;
    private FilterOasisUnsharpFilter unsharpFilter;
    private FilterOasisLateNightBlurMaskFilter blurMaskFilter;

    /**
     * Target of the Gaussian blur pass. It is created in onInit with a count of 2 and sized to
     * half the output, so onInit must run before resizing, drawing or destroying.
     */
    private GroupFrameBuffer secondPathFrameBuffer;

    public FilterOasisLateNightFilter(Context context) {
        // The list holds the members for the group. onDraw calls each member directly, so the
        // order they run in is set there and not by this list.
        mFilters = new ArrayList<>();

        // Step 1) LUT
        byte[] rgbaAry = OpenGlUtils.getColorByteArray(context.getResources().openRawResource(R.raw.dinner));
        lookupFilter = new GPUImageLookupFilter(BitmapFactory.decodeByteArray(rgbaAry, 0, rgbaAry.length));
        mFilters.add(lookupFilter);

        // Step 2) mask layer normal blending
        maskFilter = new FilterOasisLateNightMaskFilter();
        mFilters.add(maskFilter);

        // Brightness / Contrast
        brightnessFilter = new GPUImageBrightnessFilter(0.08f);
        mFilters.add(brightnessFilter);
        contrastFilter = new GPUImageContrastFilter(1.2f);
        mFilters.add(contrastFilter);

        // Unsharp
        gaussianBlurFilter = new FilterOasisBlurFilter();
        mFilters.add(gaussianBlurFilter);

        unsharpFilter = new FilterOasisUnsharpFilter(1.0f, 0.7f);
        mFilters.add(unsharpFilter);

        // blur mask layer normal blending
        blurMaskFilter = new FilterOasisLateNightBlurMaskFilter();
        mFilters.add(blurMaskFilter);
    }

    @Override
    public void onInit() {
        super.onInit();
        secondPathFrameBuffer = new GroupFrameBuffer(2);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        secondPathFrameBuffer.destroyFrameBuffers();
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);

        // The blur path runs at half resolution, rounded to nearest: a 1081 by 1920 output gives a
        // 541 by 960 blur target.
        secondPathFrameBuffer.onOutputSizeChanged(Math.round((float) width / 2), Math.round((float) height / 2));
        gaussianBlurFilter.onOutputSizeChanged(Math.round((float) width / 2), Math.round((float) height / 2));

        // The blur radius grows with the short side measured against 216 pixels but never goes
        // below the 0.8 base. A 1080-wide output gives 1080 / 216 = 5 and a radius of 4.0, while a
        // 200-pixel side gives 0.93, raised to 1, for a radius of 0.8.
        float scaleMatchingValue = Math.min(width, height) / 216f;
        float blurPowerFactor = Math.max(scaleMatchingValue, 1f);
        float gaussianBlurPower = 0.8f * blurPowerFactor;

        // if has gpuFloatingPoint issue, reduce blurPower
        if (DeviceInfo.hasGPUFloatingIssue()) {
            // On such devices the radius is cut by a further 20% and capped at 3.3. The 4.0 above
            // becomes 3.2, and a 1440-wide output's 5.33 becomes 4.27, which is capped to 3.3.
            gaussianBlurPower = Math.min(gaussianBlurPower * 0.8f, 3.3f);
        }

        gaussianBlurFilter.setBlurRadiusInPixels(gaussianBlurPower);
    }

    @SuppressLint("WrongCall")
    @Override
    protected int onDraw(int textureId, FloatBuffer cubeBuffer,
                         FloatBuffer textureBuffer) {

        // Tasks queued on the group run first, even when the readiness check below then returns
        // NO_TEXTURE without drawing.
        runPendingOnDrawTasks();

        if (!isInitialized() || !groupFrameBuffer.isReady()) {
            return OpenGlUtils.NO_TEXTURE;
        }

        // Pass 1 applies the lookup. Its output, inputTexture, is read again by the blur, the
        // brightness pass and the mask blend.
        groupFrameBuffer.bind();
        lookupFilter.draw(textureId, cubeBuffer, textureBuffer);
        int inputTexture = groupFrameBuffer.unbind();

        // The blur renders into the half-size framebuffer instead of the group one. That
        // low-resolution texture feeds both the unsharp step and the final blend.
        gaussianBlurFilter.setGroupFrameBuffer(secondPathFrameBuffer);
        int secondPathTextureId = gaussianBlurFilter.draw(inputTexture, cubeBuffer, textureBuffer);

        // reset viewport size
        GLES20.glViewport(0, 0, groupFrameBuffer.getFrameBufferWidth(), groupFrameBuffer.getFrameBufferHeight());

        // With the full-size viewport restored, the brightness pass reads the lookup output, not
        // the blur result.
        groupFrameBuffer.bind();
        brightnessFilter.draw(inputTexture, cubeBuffer, textureBuffer);
        int previousTexture = groupFrameBuffer.unbind();

        groupFrameBuffer.bind();
        contrastFilter.draw(previousTexture, cubeBuffer, textureBuffer);
        previousTexture = groupFrameBuffer.unbind();

        // masking
        groupFrameBuffer.bind();
        // The mask blend uses the lookup output as the base and the brightness and contrast result
        // as the top layer. Where the mask's red channel is 0.25 and the top is opaque, the pixel
        // is 25% adjusted and 75% lookup.
        maskFilter.filterSourceTexture2 = previousTexture;
        maskFilter.draw(inputTexture, cubeBuffer, textureBuffer);
        previousTexture = groupFrameBuffer.unbind();

        // The unsharp filter is not wrapped in a group framebuffer bind here. It returns its own
        // texture and takes the half-size blur as its background input.
        unsharpFilter.setBackgroundTextureId(secondPathTextureId);
        previousTexture = unsharpFilter.draw(previousTexture, cubeBuffer, textureBuffer);

        // The last blend lays the half-size blur over the sharpened image through the second mask,
        // and its result is the group's output.
        groupFrameBuffer.bind();
        blurMaskFilter.filterSourceTexture2 = secondPathTextureId;
        blurMaskFilter.draw(previousTexture, cubeBuffer, textureBuffer);
        previousTexture = groupFrameBuffer.unbind();

        return previousTexture;
    }

    /**
     * Blends two inputs, weighted by a grayscale mask. Output rgb is mix(first, second, second
     * alpha times mask red) and output alpha is the second input's alpha, so a zero mask keeps the
     * first input's color. The mask texture is loaded on a later draw and bound to texture unit 4
     * around each draw.
     */
    static class FilterOasisLateNightMaskFilter extends FilterOasisTwoInputFilter {

        private int mMaskGrey1UniformLocation;
        /**
         * Stays NO_TEXTURE until the queued load runs, and is reset to it on destroy.
         */
        private int mMaskGrey1TextureId = OpenGlUtils.NO_TEXTURE;

        public FilterOasisLateNightMaskFilter() {
        super(
                " uniform lowp sampler2D inputImageTexture; \n" +
                        "  uniform lowp sampler2D inputImageTexture2; \n" +
                        "  uniform lowp sampler2D samplerLayer1; \n" +

                        "   \n" +
                        "  precision highp float; \n" +
                        "  varying highp vec2 textureCoordinate; \n" +
                        "  varying highp vec2 textureCoordinate2; \n" +

                        "   \n" +
                        "  vec4 NormalBlendingVec4(vec4 down, vec4 up, float fAlpha) \n" +
                        "  { \n" +
                        "      return vec4(mix(down.rgb, up.rgb, up.a * fAlpha), up.a); \n" +
                        "  } \n" +

                        "   \n" +
                        "  void main() \n" +
                        " { \n" +
                        "     highp vec4 input1 = texture2D(inputImageTexture, textureCoordinate); \n" +
                        "     highp vec4 input2 = texture2D(inputImageTexture2, textureCoordinate); \n" +
                        "     highp float mask1 = texture2D(samplerLayer1, textureCoordinate2).r; \n" +

                        "      \n" +
                        "     vec4 color = NormalBlendingVec4(input1, input2, mask1); \n" +

                        "      \n" +
                        "     gl_FragColor = color; \n" +

                        "      \n" +
                        " }"
        );
        }

        @Override
        public void onInit() {
            super.onInit();
            mMaskGrey1UniformLocation = GLES20.glGetUniformLocation(getProgram(), "samplerLayer1");
        }

        @Override
        public void onDestroy() {
            // Deletes the mask texture and resets the id, so later draws skip binding it.
            GLES20Ex.glDeleteTextures(this, 1, new int[]{mMaskGrey1TextureId}, 0);
            mMaskGrey1TextureId = OpenGlUtils.NO_TEXTURE;
        }

        @Override
        public void onInitialized() {
            super.onInitialized();

            // The decode and upload are queued with runOnDraw so they run during a later draw,
            // where the GL context is current. Until then, draws skip the mask binding.
            runOnDraw(new Runnable() {

                @Override
                public void run() {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inDither = true;
                    // inScaled false keeps the bitmap at its stored pixel size instead of scaling
                    // it for screen density. ARGB_8888 keeps full 8-bit channels for the red mask
                    // value.
                    options.inScaled = false;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap mask1Bitmap = BitmapFactory.decodeResource(CameraApplication.getContext().getResources(), R.raw.latenight_mask, options);
                    mMaskGrey1TextureId = OpenGlUtils.loadTexture(this, mask1Bitmap, mMaskGrey1TextureId, false); // should recycle private bitmap later.
                }
            });
        }

        @Override
        protected void onDrawArraysPre() {
            super.onDrawArraysPre();
            // The mask goes on texture unit 4 and samplerLayer1 is set to 4. Nothing is bound
            // until the queued load has produced a texture.
            if (mMaskGrey1TextureId != OpenGlUtils.NO_TEXTURE) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskGrey1TextureId);
                GLES20.glUniform1i(mMaskGrey1UniformLocation, 4);
            }
        }

        @Override
        public void onOutputSizeChanged(int width, int height) {
            super.onOutputSizeChanged(width, height);
        }

        @Override
        protected void onDrawArraysAfter() {
            super.onDrawArraysAfter();
            // Unbinds unit 4 and makes unit 0 active again, so later texture binds by other
            // filters land on unit 0.
            if (mMaskGrey1TextureId != OpenGlUtils.NO_TEXTURE) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            }
        }
    }

    /**
     * Uses the same masked blend as the filter above but with a different mask resource. It also
     * sets its own second texture coordinate buffer, rotated 180 degrees.
     */
    static class FilterOasisLateNightBlurMaskFilter extends FilterOasisTwoInputFilter {

        private int mMaskGrey1UniformLocation;
        private int mMaskGrey1TextureId = OpenGlUtils.NO_TEXTURE;

        public FilterOasisLateNightBlurMaskFilter() {
        super(
                " uniform lowp sampler2D inputImageTexture; \n" +
                        "  uniform highp sampler2D inputImageTexture2; \n" +
                        "  uniform highp sampler2D samplerLayer1; \n" +

                        "   \n" +
                        "  precision highp float; \n" +
                        "  varying highp vec2 textureCoordinate; \n" +
                        "  varying highp vec2 textureCoordinate2; \n" +

                        "   \n" +
                        "  vec4 NormalBlendingVec4(vec4 down, vec4 up, float fAlpha) \n" +
                        "  { \n" +
                        "      return vec4(mix(down.rgb, up.rgb, up.a * fAlpha), up.a); \n" +
                        "  } \n" +

                        "   \n" +
                        "  void main() \n" +
                        " { \n" +
                        "     highp vec4 input1 = texture2D(inputImageTexture, textureCoordinate); \n" +
                        "     highp vec4 input2 = texture2D(inputImageTexture2, textureCoordinate); \n" +
                        "     highp float mask1 = texture2D(samplerLayer1, textureCoordinate2).r; \n" +

                        "      \n" +
                        "     vec4 color = NormalBlendingVec4(input1, input2, mask1); \n" +

                        "      \n" +
                        "     gl_FragColor = color; \n" +

                        "      \n" +
                        " }"
        );
        }

        /**
         * Orientation recorded when the coordinate buffer was last built; a change from it
         * triggers a rebuild.
         */
        private Rotation mPreviousScreenRotation = Rotation.NORMAL;

        @Override
        public void onInit() {
            super.onInit();

            mMaskGrey1UniformLocation = GLES20.glGetUniformLocation(getProgram(), "samplerLayer1");
        }

        @Override
        public void onDestroy() {
            GLES20Ex.glDeleteTextures(this, 1, new int[]{mMaskGrey1TextureId}, 0);
            mMaskGrey1TextureId = OpenGlUtils.NO_TEXTURE;
        }

        @Override
        public void onInitialized() {
            super.onInitialized();

            runOnDraw(new Runnable() {

                @Override
                public void run() {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inDither = true;
                    options.inScaled = false;
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap mask1Bitmap = BitmapFactory.decodeResource(CameraApplication.getContext().getResources(), R.raw.fx_delicious_mask_2, options);
                    mMaskGrey1TextureId = OpenGlUtils.loadTexture(this, mask1Bitmap, mMaskGrey1TextureId, false); // should recycle private bitmap later.
                }
            });
        }

        private void updateCoordinateBuffer(){
            // Rebuilds only on first use or after the screen orientation changes, and the
            // coordinates are always the unflipped 180-degree rotation. The buffer is 4 * 2 * 4 =
            // 32 bytes: four vertices of two floats, four bytes each, in native byte order.
            if (mTexture2CoordinatesBuffer == null || !FilterOasisParam.getScreenOrientation().equals(mPreviousScreenRotation)) {
                float texture2Coordinates[] = TextureRotationUtil.getCurrentRotatedTextureCoordinate(Rotation.ROTATION_180, false);
                ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4 * 2 * 4).order(ByteOrder.nativeOrder());
                FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
                floatBuffer.put(texture2Coordinates);
                // flip limits the float view to the 8 values written. The byte buffer stored below
                // shares that memory and keeps position 0.
                floatBuffer.flip();
                mTexture2CoordinatesBuffer = byteBuffer;
                mPreviousScreenRotation = FilterOasisParam.getScreenOrientation();
            }
        }

        @Override
        protected void onDrawArraysPre() {
            // Runs before the parent's pre-draw step so the coordinate buffer is current by then.
            updateCoordinateBuffer();
            super.onDrawArraysPre();
            if (mMaskGrey1TextureId != OpenGlUtils.NO_TEXTURE) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskGrey1TextureId);
                GLES20.glUniform1i(mMaskGrey1UniformLocation, 4);
            }
        }

        @Override
        public void onOutputSizeChanged(int width, int height) {
            super.onOutputSizeChanged(width, height);
        }

        @Override
        protected void onDrawArraysAfter() {
            super.onDrawArraysAfter();
            if (mMaskGrey1TextureId != OpenGlUtils.NO_TEXTURE) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            }
        }
    }
}
