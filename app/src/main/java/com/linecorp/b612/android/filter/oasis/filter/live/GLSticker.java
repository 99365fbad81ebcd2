package com.linecorp.b612.android.filter.oasis.filter.live;

import android.graphics.Bitmap;

import com.linecorp.b612.android.filter.gpuimage.OpenGlUtils;
import com.linecorp.b612.android.filter.gpuimage.util.GLES20Ex;

import jp.quatenex.linecamera.android.shooting.model.StickerItem;

/**
 * A sticker item with its sprite sheet uploaded as a texture.
 */
public class GLSticker {
    public final StickerItem item;
    public int textureID = OpenGlUtils.NO_TEXTURE;

    public GLSticker(StickerItem item) {
        this.item = item;
    }

    /** Uploads the sprite sheet; must run on the GL thread. */
    public void load(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            textureID = OpenGlUtils.loadTexture(this, bitmap, textureID, false);
        }
    }

    public void release() {
        if (textureID != OpenGlUtils.NO_TEXTURE) {
            GLES20Ex.glDeleteTextures(this, 1, new int[]{textureID}, 0);
            textureID = OpenGlUtils.NO_TEXTURE;
        }
    }
}
