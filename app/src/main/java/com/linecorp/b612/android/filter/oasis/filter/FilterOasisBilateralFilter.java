/*
 * Smooths an image while keeping edges. Each pass blends nine taps along one axis, weighting each
 * tap by a fixed bell curve and lowering that weight as its colour moves away from the centre
 * tap's colour. The static init builds the list of passes, and each instance fixes its axis, tap
 * spacing and colour sensitivity when it is built. The spacing reaches the shader through
 * onOutputSizeChanged and the sensitivity through onInitialized.
 */
package com.linecorp.b612.android.filter.oasis.filter;

import android.opengl.GLES20;

import com.linecorp.b612.android.filter.gpuimage.GPUImageFilter;

import java.util.ArrayList;

/**
 * Edge-preserving smoothing (skin softening): a 9-tap blur whose taps are weighted down by their
 * colour distance from the centre. init returns the passes: a horizontal and a vertical one per
 * quality step.
 */
public class FilterOasisBilateralFilter extends GPUImageFilter {
    /**
     * Taps sit at -4..4 steps around the fragment. A horizontal pass has a zero height offset, so
     * all nine taps lie on one row.
     */
    public static final String VERTEX_SHADER = "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "const int GAUSSIAN_SAMPLES = 9;\n" +
            "uniform float texelWidthOffset;\n" +
            "uniform float texelHeightOffset;\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 blurCoordinates[GAUSSIAN_SAMPLES];\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "    int multiplier = 0;\n" +
            "    vec2 blurStep;\n" +
            "    vec2 singleStepOffset = vec2(texelWidthOffset, texelHeightOffset);\n" +
            "    for (int i = 0; i < GAUSSIAN_SAMPLES; i++)\n" +
            "    {\n" +
            "        multiplier = (i - ((GAUSSIAN_SAMPLES - 1) / 2));\n" +
            "        blurStep = float(multiplier) * singleStepOffset;\n" +
            "        blurCoordinates[i] = inputTextureCoordinate.xy + blurStep;\n" +
            "    }\n" +
            "}";

    /**
     * A centre weight of 0.18 plus twice 0.05+0.09+0.12+0.15 sums to 1. The centre always keeps
     * its 0.18, so the divisor is never zero, and dividing by the total renormalises after
     * neighbours lose weight. If every neighbour is far off in colour, the output is the centre
     * colour.
     */
    public static final String FRAGMENT_SHADER = "uniform sampler2D inputImageTexture;\n" +
            "const lowp int GAUSSIAN_SAMPLES = 9;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "varying highp vec2 blurCoordinates[GAUSSIAN_SAMPLES];\n" +
            "uniform mediump float distanceNormalizationFactor;\n" +
            "void main()\n" +
            "{\n" +
            "    lowp vec4 centralColor = texture2D(inputImageTexture, blurCoordinates[4]);\n" +
            "    lowp float gaussianWeightTotal = 0.18;\n" +
            "    lowp vec4 sum = centralColor * 0.18;\n" +
            "    lowp vec4 sampleColor;\n" +
            "    lowp float distanceFromCentralColor;\n" +
            "    lowp float gaussianWeight;\n" +
            "    lowp float w[9];\n" +
            "    w[0] = 0.05; w[1] = 0.09; w[2] = 0.12; w[3] = 0.15; w[4] = 0.0;\n" +
            "    w[5] = 0.15; w[6] = 0.12; w[7] = 0.09; w[8] = 0.05;\n" +
            "    for (int i = 0; i < GAUSSIAN_SAMPLES; i++)\n" +
            "    {\n" +
            "        if (i == 4) continue;\n" +
            "        sampleColor = texture2D(inputImageTexture, blurCoordinates[i]);\n" +
            "        distanceFromCentralColor = min(distance(centralColor, sampleColor) * distanceNormalizationFactor, 1.0);\n" +
            "        gaussianWeight = w[i] * (1.0 - distanceFromCentralColor);\n" +
            "        gaussianWeightTotal += gaussianWeight;\n" +
            "        sum += sampleColor * gaussianWeight;\n" +
            "    }\n" +
            "    gl_FragColor = sum / gaussianWeightTotal;\n" +
            "}";

    /**
     * Distance in texels between neighbouring taps.
     */
    private final float texelSpacing;
    /**
     * Scales colour distance: with 8, a neighbour whose RGBA distance from the centre is 0.125 or
     * more gets no weight.
     */
    private final float distanceNormalize;
    private final boolean horizontal;
    private int texelWidthLocation;
    private int texelHeightLocation;
    private int distanceLocation;

    public FilterOasisBilateralFilter(float texelSpacing, float distanceNormalize, boolean horizontal) {
        super(VERTEX_SHADER, FRAGMENT_SHADER);
        this.texelSpacing = texelSpacing;
        this.distanceNormalize = distanceNormalize;
        this.horizontal = horizontal;
    }

    /**
     * Passes for one smoothing: quality (at least 1) pairs of horizontal and vertical passes.
     */
    public static ArrayList<GPUImageFilter> init(float texelSpacing, float distanceNormalize, int quality) {
        ArrayList<GPUImageFilter> filters = new ArrayList<GPUImageFilter>();
        // A quality of 0 or below still yields one pair. Quality 2 yields horizontal, vertical,
        // horizontal, vertical.
        for (int i = 0; i < Math.max(quality, 1); i++) {
            filters.add(new FilterOasisBilateralFilter(texelSpacing, distanceNormalize, true));
            filters.add(new FilterOasisBilateralFilter(texelSpacing, distanceNormalize, false));
        }
        return filters;
    }

    public float getTexelSpacing() {
        return texelSpacing;
    }

    public float getDistanceNormalize() {
        return distanceNormalize;
    }

    public boolean isHorizontal() {
        return horizontal;
    }

    @Override
    public void onInit() {
        super.onInit();
        // The locations are read after super.onInit, so the program already exists.
        texelWidthLocation = GLES20.glGetUniformLocation(getProgram(), "texelWidthOffset");
        texelHeightLocation = GLES20.glGetUniformLocation(getProgram(), "texelHeightOffset");
        distanceLocation = GLES20.glGetUniformLocation(getProgram(), "distanceNormalizationFactor");
    }

    @Override
    public void onInitialized() {
        super.onInitialized();
        // The colour sensitivity does not depend on size, so it is set once, when the program is
        // ready.
        setFloat(distanceLocation, distanceNormalize);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // Converts texels to texture coordinates along the pass's own axis only, e.g. a spacing of
        // 4 over a width of 720 gives 0.00556, so the outer taps land 16 pixels away. A zero size
        // leaves both offsets at 0.
        float w = horizontal && width > 0 ? texelSpacing / width : 0f;
        float h = !horizontal && height > 0 ? texelSpacing / height : 0f;
        setFloat(texelWidthLocation, w);
        setFloat(texelHeightLocation, h);
    }
}
