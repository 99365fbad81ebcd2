/*
 * Rotates each pixel's hue by a stored angle in degrees while keeping its luma and chroma. The
 * shader converts the colour to YIQ, takes hue as the angle of (I, Q) and chroma as its length,
 * subtracts the adjustment, and converts back to RGB. New values reach the GPU through the base
 * class's draw queue.
 */
package com.linecorp.b612.android.filter.gpuimage;

import android.opengl.GLES20;

/**
 * Turns the hue by the given angle in degrees (neutral 0); the shader takes radians.
 */
public class GPUImageHueFilter extends GPUImageFilter {
    /**
     * Alpha passes through unchanged because only r, g and b are rewritten, and every coefficient
     * vector has 0 in w.
     */
    public static final String FRAGMENT_SHADER = "precision highp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform mediump float hueAdjust;\n" +
            "const highp vec4 kRGBToYPrime = vec4 (0.299, 0.587, 0.114, 0.0);\n" +
            "const highp vec4 kRGBToI = vec4 (0.595716, -0.274453, -0.321263, 0.0);\n" +
            "const highp vec4 kRGBToQ = vec4 (0.211456, -0.522591, 0.31135, 0.0);\n" +
            "const highp vec4 kYIQToR = vec4 (1.0, 0.9563, 0.6210, 0.0);\n" +
            "const highp vec4 kYIQToG = vec4 (1.0, -0.2721, -0.6474, 0.0);\n" +
            "const highp vec4 kYIQToB = vec4 (1.0, -1.1070, 1.7046, 0.0);\n" +
            "void main ()\n" +
            "{\n" +
            "    highp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    highp float YPrime = dot (color, kRGBToYPrime);\n" +
            "    highp float I = dot (color, kRGBToI);\n" +
            "    highp float Q = dot (color, kRGBToQ);\n" +
            "    highp float hue = atan (Q, I);\n" +
            "    highp float chroma = sqrt (I * I + Q * Q);\n" +
            "    hue += (-hueAdjust);\n" +
            "    Q = chroma * sin (hue);\n" +
            "    I = chroma * cos (hue);\n" +
            "    highp vec4 yIQ = vec4 (YPrime, I, Q, 0.0);\n" +
            "    color.r = dot (yIQ, kYIQToR);\n" +
            "    color.g = dot (yIQ, kYIQToG);\n" +
            "    color.b = dot (yIQ, kYIQToB);\n" +
            "    gl_FragColor = color;\n" +
            "}";

    private int mLocation;
    private float mHue;

    public GPUImageHueFilter() {
        this(0.0f);
    }

    public GPUImageHueFilter(final float hue) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        mHue = hue;
    }

    @Override
    public void onInit() {
        super.onInit();
        mLocation = GLES20.glGetUniformLocation(getProgram(), "hueAdjust");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // Resends the stored angle once onInit has found the uniform location.
        setHue(mHue);
    }

    public float getHue() {
        return mHue;
    }

    public void setHue(final float hue) {
        mHue = hue;
        // Java's float remainder keeps the sign, so 450 becomes 90 and then about 1.5708 radians,
        // while -450 becomes -90, about -1.5708; the shader subtracts this from each pixel's hue.
        setFloat(mLocation, (float) Math.toRadians(mHue % 360.0f));
    }
}
