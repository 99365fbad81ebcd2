/*
 * Stores a contrast factor and sends it to a shader that moves each colour channel toward or away
 * from 0.5 and keeps alpha. Updates reach the GPU through the base class's draw queue on the next
 * draw.
 */
package com.linecorp.b612.android.filter.gpuimage;

import android.opengl.GLES20;

/**
 * Scales each channel's distance from mid grey by contrast (0..4, neutral 1).
 */
public class GPUImageContrastFilter extends GPUImageFilter {
    /**
     * For example, contrast 2 turns a channel of 0.75 into (0.75 - 0.5) * 2 + 0.5 = 1.0, and
     * contrast 0 sets every channel to 0.5.
     */
    public static final String FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform lowp float contrast;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    gl_FragColor = vec4(((textureColor.rgb - vec3(0.5)) * contrast + vec3(0.5)), textureColor.w);\n" +
            "}";

    private int mLocation;
    private float mContrast;

    public GPUImageContrastFilter() {
        this(1.0f);
    }

    public GPUImageContrastFilter(final float contrast) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        mContrast = contrast;
    }

    @Override
    public void onInit() {
        super.onInit();
        mLocation = GLES20.glGetUniformLocation(getProgram(), "contrast");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Sends the stored value again once the uniform location is known, since setFloat binds to
        // whatever location it is given at call time.
        setContrast(mContrast);
    }

    public float getContrast() {
        return mContrast;
    }

    public void setContrast(final float contrast) {
        mContrast = contrast;
        setFloat(mLocation, mContrast);
    }
}
