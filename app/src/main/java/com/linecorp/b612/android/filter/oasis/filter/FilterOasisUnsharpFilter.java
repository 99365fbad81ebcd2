/*
 * Sharpens an image in one pass against a blurred copy that the owner supplies as a texture id
 * before drawing. The group holds a single inner two-input filter, and setBackgroundTextureId
 * writes into that filter's second-texture field. Intensity and threshold are fixed at
 * construction and set as uniforms in onInitialized.
 */
package com.linecorp.b612.android.filter.oasis.filter;

import android.opengl.GLES20;

import com.linecorp.b612.android.filter.gpuimage.GPUImageFilter;
import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;

import java.util.ArrayList;

/**
 * Sharpens against a blurred copy that its owner provides (setBackgroundTextureId):
 * out = sharp + (sharp - blurred) * intensity, with the difference faded by threshold.
 * It draws into its own framebuffer and returns that texture.
 */
public class FilterOasisUnsharpFilter extends FilterOasisGroup {
    private final UnsharpMaskFilter maskFilter;

    public FilterOasisUnsharpFilter(float intensity, float threshold) {
        super(new ArrayList<GPUImageFilter>());
        maskFilter = new UnsharpMaskFilter(intensity, threshold);
        mFilters.add(maskFilter);
    }

    public void setBackgroundTextureId(int textureId) {
        // The inner filter's onDestroy is empty, so this texture is not deleted with the filter;
        // the owner must set it before drawing, because the second sampler reads it.
        maskFilter.filterSourceTexture2 = textureId;
    }

    public float getIntensity() {
        return maskFilter.intensity;
    }

    static class UnsharpMaskFilter extends FilterOasisTwoInputFilter {
        final float intensity;
        final float threshold;
        private int intensityLocation;
        private int thresholdLocation;

        UnsharpMaskFilter(float intensity, float threshold) {
            // Per pixel, diff = sharp - blurred and amount = smoothstep(0, threshold,
            // length(diff)). For example, with threshold 0.1, sharp 0.6 and blurred 0.5 in each
            // channel, length is about 0.17, so amount is 1; an intensity of 0.5 then gives 0.6 +
            // 0.1 * 0.5 = 0.65.
            super("varying highp vec2 textureCoordinate;\n" +
                    "varying highp vec2 textureCoordinate2;\n" +
                    "uniform sampler2D inputImageTexture;\n" +
                    "uniform sampler2D inputImageTexture2;\n" +
                    "uniform highp float intensity;\n" +
                    "uniform highp float threshold;\n" +
                    "void main()\n" +
                    "{\n" +
                    "    lowp vec4 sharpImageColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                    "    lowp vec3 blurredImageColor = texture2D(inputImageTexture2, textureCoordinate).rgb;\n" +
                    "    lowp vec3 diff = sharpImageColor.rgb - blurredImageColor;\n" +
                    "    lowp float amount = smoothstep(0.0, threshold, length(diff));\n" +
                    "    gl_FragColor = vec4(sharpImageColor.rgb + diff * intensity * amount, sharpImageColor.a);\n" +
                    "}");
            this.intensity = intensity;
            this.threshold = threshold;
        }

        @Override
        public void onInit() {
            super.onInit();
            // The locations can only be looked up after super.onInit has built the program, and
            // onInitialized then uses them, so this order must hold.
            intensityLocation = GLES20.glGetUniformLocation(getProgram(), "intensity");
            thresholdLocation = GLES20.glGetUniformLocation(getProgram(), "threshold");
        }

        @Override
        public void onInitialized() {
            super.onInitialized();
            setFloat(intensityLocation, intensity);
            setFloat(thresholdLocation, threshold);
        }
    }
}
