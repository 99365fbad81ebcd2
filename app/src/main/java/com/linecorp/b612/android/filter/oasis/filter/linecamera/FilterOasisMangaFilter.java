/*
 * Builds one fragment shader for the Manga look and passes it to FilterOasisRandomMaskFilter; the
 * second sampler reads the pattern layer over the photo.
 */
package com.linecorp.b612.android.filter.oasis.filter.linecamera;

/**
 * Manga: the photo in grey, posterised to four levels, multiplied by the line pattern layer that
 * FilterOasisParam.patternId turns.
 */
public class FilterOasisMangaFilter extends FilterOasisRandomMaskFilter {

    public FilterOasisMangaFilter() {
        // Grey uses the Rec. 601 luma weights and is rounded to the nearest quarter, e.g. 0.6
        // gives floor(2.9)/4 = 0.5; where the layer's alpha is 0 the grey passes unchanged, and
        // output alpha is always 1.
        super("varying highp vec2 textureCoordinate;\n" +
                "varying highp vec2 textureCoordinate2;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform sampler2D inputImageTexture2;\n" +
                "void main()\n" +
                "{\n" +
                "    lowp vec4 color = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    lowp float grey = dot(color.rgb, vec3(0.299, 0.587, 0.114));\n" +
                "    grey = floor(grey * 4.0 + 0.5) / 4.0;\n" +
                "    lowp vec4 layer = texture2D(inputImageTexture2, textureCoordinate2);\n" +
                "    gl_FragColor = vec4(vec3(grey) * mix(vec3(1.0), layer.rgb, layer.a), 1.0);\n" +
                "}");
    }
}
