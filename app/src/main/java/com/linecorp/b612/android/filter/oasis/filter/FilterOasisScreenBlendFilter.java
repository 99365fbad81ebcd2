/*
 * Screen-blends one solid colour over the whole input. The constructor picks one of three fixed
 * colours from the id and passes it to setBitmap as a one-pixel bitmap, which becomes the second
 * texture, so every pixel is blended with the same colour. The id itself is kept as given and
 * returned by getTexId.
 */
package com.linecorp.b612.android.filter.oasis.filter;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.linecorp.b612.android.filter.gpuimage.GPUImageTwoInputFilter;

/**
 * Screen-blends a colour layer over the input: out = 1 - (1 - base) * (1 - layer). The variant
 * (1..3) picks the layer's tint.
 */
public class FilterOasisScreenBlendFilter extends GPUImageTwoInputFilter {
    static final int[] LAYER_COLORS = {
            Color.rgb(64, 24, 48),
            Color.rgb(24, 48, 64),
            Color.rgb(56, 48, 16),
    };

    private final int texId;

    public FilterOasisScreenBlendFilter(int texId) {
        super("varying highp vec2 textureCoordinate;\n" +
                "varying highp vec2 textureCoordinate2;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "uniform sampler2D inputImageTexture2;\n" +
                "void main()\n" +
                "{\n" +
                "    mediump vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "    mediump vec4 textureColor2 = texture2D(inputImageTexture2, textureCoordinate2);\n" +
                "    mediump vec4 whiteColor = vec4(1.0);\n" +
                "    gl_FragColor = vec4((whiteColor - ((whiteColor - textureColor2) * (whiteColor - textureColor))).rgb, textureColor.a);\n" +
                "}");
        this.texId = texId;
        // floorMod wraps any id onto the three rows, including zero and negatives: ids 1, 2 and 3
        // pick rows 0, 1 and 2, id 4 wraps to row 0, and id 0 gives floorMod(-1, 3) = 2.
        int color = LAYER_COLORS[Math.floorMod(texId - 1, LAYER_COLORS.length)];
        setBitmap(Bitmap.createBitmap(new int[]{color}, 1, 1, Bitmap.Config.ARGB_8888));
    }

    public int getTexId() {
        return texId;
    }
}
