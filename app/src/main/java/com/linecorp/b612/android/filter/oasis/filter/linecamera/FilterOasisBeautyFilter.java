package com.linecorp.b612.android.filter.oasis.filter.linecamera;

import com.linecorp.b612.android.filter.gpuimage.GPUImageFilter;

/**
 * Brightens skin: lifts the mid tones (a gamma of 0.85) and adds a slight warm tint, keeping
 * alpha.
 */
public class FilterOasisBeautyFilter extends GPUImageFilter {

    public FilterOasisBeautyFilter() {
        super(NO_FILTER_VERTEX_SHADER,
                "varying highp vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "void main()\n" +
                "{\n" +
                "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    lowp vec3 lifted = pow(color.rgb, vec3(0.85));\n" +
                "    lifted = min(lifted * vec3(1.02, 1.0, 0.98), vec3(1.0));\n" +
                "    gl_FragColor = vec4(lifted, color.a);\n" +
                "}");
    }
}
