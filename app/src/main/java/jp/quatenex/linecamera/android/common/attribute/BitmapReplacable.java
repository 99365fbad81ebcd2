package jp.quatenex.linecamera.android.common.attribute;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Owner of a bitmap made for it (such as a border's pattern tile), which it keeps and releases.
 */
public interface BitmapReplacable {
    Context getContext();

    void replace(Bitmap newBitmap);
}
