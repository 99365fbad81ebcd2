/*
 * Stores a saturation factor and sends it to a shader that computes each pixel's luminance and
 * interpolates between that grey and the original colour, keeping alpha. The value reaches the GPU
 * on the next draw through the base class queue.
 */
package com.linecorp.b612.android.filter.gpuimage;

import android.opengl.GLES20;

/**
 * Mixes each colour with its luminance grey by saturation (0 grey, 1 unchanged, 2 double).
 */
public class GPUImageSaturationFilter extends GPUImageFilter {
    /**
     * The weights sum to 1, so white stays white. Pure red (1,0,0) has luminance 0.2125: at
     * saturation 0 it becomes grey 0.2125, and at saturation 2 red becomes 1.7875 while green and
     * blue become -0.2125.
     */
    public static final String FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform lowp float saturation;\n" +
            "const mediump vec3 luminanceWeighting = vec3(0.2125, 0.7154, 0.0721);\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    lowp float luminance = dot(textureColor.rgb, luminanceWeighting);\n" +
            "    lowp vec3 greyScaleColor = vec3(luminance);\n" +
            "    gl_FragColor = vec4(mix(greyScaleColor, textureColor.rgb, saturation), textureColor.w);\n" +
            "}";

    private int mLocation;
    private float mSaturation;

    public GPUImageSaturationFilter() {
        this(1.0f);
    }

    public GPUImageSaturationFilter(final float saturation) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        mSaturation = saturation;
    }

    @Override
    public void onInit() {
        super.onInit();
        mLocation = GLES20.glGetUniformLocation(getProgram(), "saturation");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Resends the stored value once the uniform location is known.
        setSaturation(mSaturation);
    }

    public float getSaturation() {
        return mSaturation;
    }

    public void setSaturation(final float saturation) {
        mSaturation = saturation;
        setFloat(mLocation, mSaturation);
    }
}
