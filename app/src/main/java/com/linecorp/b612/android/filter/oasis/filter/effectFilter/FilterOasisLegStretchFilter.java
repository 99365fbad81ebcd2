package com.linecorp.b612.android.filter.oasis.filter.effectFilter;

/**
 * Stretches the lower part of the frame (below 40% of the height) vertically, so legs look
 * longer; the upper part is squeezed to keep the frame filled.
 */
public class FilterOasisLegStretchFilter extends FilterOasisEffectFilter {
    public FilterOasisLegStretchFilter() {
        super(NO_FILTER_VERTEX_SHADER,
                "varying highp vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "const highp float split = 0.4;\n" +
                "const highp float stretch = 1.15;\n" +
                "void main()\n" +
                "{\n" +
                "    highp vec2 c = textureCoordinate;\n" +
                "    highp float lower = 1.0 - split;\n" +
                "    highp float upperOut = 1.0 - lower * stretch;\n" +
                "    if (c.y < upperOut) {\n" +
                "        c.y = c.y * split / upperOut;\n" +
                "    } else {\n" +
                "        c.y = split + (c.y - upperOut) / stretch;\n" +
                "    }\n" +
                "    gl_FragColor = texture2D(inputImageTexture, c);\n" +
                "}");
    }
}
