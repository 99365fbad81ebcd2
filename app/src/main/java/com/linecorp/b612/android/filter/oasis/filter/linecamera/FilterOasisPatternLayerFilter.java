package com.linecorp.b612.android.filter.oasis.filter.linecamera;

/**
 * Screen-blends the pattern layer (line_layer_b, turned by FilterOasisParam.patternId % 8) over
 * the input, weighted by the layer's alpha: out = 1 - (1 - base) * (1 - layer * layer.a).
 */
public class FilterOasisPatternLayerFilter extends FilterOasisRandomMaskFilter {

    public FilterOasisPatternLayerFilter() {
        super("varying highp vec2 textureCoordinate;\n" +
                "varying highp vec2 textureCoordinate2;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform sampler2D inputImageTexture2;\n" +
                "void main()\n" +
                "{\n" +
                "    lowp vec4 base = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    lowp vec4 layer = texture2D(inputImageTexture2, textureCoordinate2);\n" +
                "    lowp vec3 top = layer.rgb * layer.a;\n" +
                "    gl_FragColor = vec4(vec3(1.0) - (vec3(1.0) - base.rgb) * (vec3(1.0) - top), base.a);\n" +
                "}");
    }
}
