/*
 * Holds one brightness value and feeds it to a shader that adds it equally to red, green and blue
 * and leaves alpha as it is. The value is stored at once but reaches the GPU only through the base
 * class's draw queue, so a change takes effect on the next draw.
 */
package com.linecorp.b612.android.filter.gpuimage;

import android.opengl.GLES20;

/**
 * Adds brightness (-1..1, neutral 0) to each colour channel.
 */
public class GPUImageBrightnessFilter extends GPUImageFilter {
    public static final String FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform lowp float brightness;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    gl_FragColor = vec4((textureColor.rgb + vec3(brightness)), textureColor.w);\n" +
            "}";

    private int mLocation;
    private float mBrightness;

    public GPUImageBrightnessFilter() {
        this(0.0f);
    }

    public GPUImageBrightnessFilter(final float brightness) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        mBrightness = brightness;
    }

    @Override
    public void onInit() {
        super.onInit();
        mLocation = GLES20.glGetUniformLocation(getProgram(), "brightness");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Re-queues the stored value now that onInit has found the uniform; setFloat captures the
        // location when it is called, so a value set before init needs this second send.
        setBrightness(mBrightness);
    }

    public float getBrightness() {
        return mBrightness;
    }

    public void setBrightness(final float brightness) {
        mBrightness = brightness;
        setFloat(mLocation, mBrightness);
    }
}
