/*
 * Keeps an opacity factor and sends it to a shader that scales only the alpha channel and leaves
 * red, green and blue unchanged; for example, alpha 0.8 with opacity 0.5 comes out as 0.4.
 */
package com.linecorp.b612.android.filter.gpuimage;

import android.opengl.GLES20;

/**
 * Multiplies the alpha by opacity (0..1, neutral 1).
 */
public class GPUImageOpacityFilter extends GPUImageFilter {
    public static final String FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform lowp float opacity;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    gl_FragColor = vec4(textureColor.rgb, textureColor.a * opacity);\n" +
            "}";

    private int mLocation;
    private float mOpacity;

    public GPUImageOpacityFilter() {
        this(1.0f);
    }

    public GPUImageOpacityFilter(final float opacity) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        mOpacity = opacity;
    }

    @Override
    public void onInit() {
        super.onInit();
        mLocation = GLES20.glGetUniformLocation(getProgram(), "opacity");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Resends the stored value after onInit has found the uniform, because setFloat fixes the
        // location at the moment it is called.
        setOpacity(mOpacity);
    }

    public float getOpacity() {
        return mOpacity;
    }

    public void setOpacity(final float opacity) {
        mOpacity = opacity;
        // Takes effect on the next draw, when the queued task runs on the GL thread.
        setFloat(mLocation, mOpacity);
    }
}
