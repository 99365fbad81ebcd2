/*
 * Sizes the photo preview to fit the edit area and stores both sizes in the EditModel. The width
 * available is the shorter display side, and the height comes from the preview layout helper. The
 * bitmap is fitted to that width first, then to the height if it comes out too tall.
 */
package jp.quatenex.linecamera.android.edit.helper;

import android.app.Activity;
import android.view.Display;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.helper.PreviewLayoutHelper;
import jp.quatenex.linecamera.android.edit.model.EditModel;
import jp.quatenex.linecamera.android.edit.model.PhotoInputType;
import jp.quatenex.linecamera.android.edit.model.Size;

public class EditPreviewSizeHelper {
    public static final LogObject LOGEX = new LogObject("Preview");

    public static void determinePreviewSize(Activity activity, EditModel editModel, int bitmapWidth, int bitmapHeight) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        // The shorter display side is used as the width, whatever the current orientation.
        int dw = Math.min(display.getWidth(), display.getHeight());
        // Collage input passes a different height resource to the layout helper, so the available
        // height differs.
        int heightResId = R.dimen.collage_menu_height;
        if (editModel.getPhotoInputType() == PhotoInputType.COLLAGE) {
            heightResId = R.dimen.bottom_list_minimum_height;
        }
        int dh = PreviewLayoutHelper.calcPreviewLayoutHeight(activity, heightResId); 
        // A zero side falls back to a 3:4 portrait frame of display width, e.g. 1080 gives
        // 1080x1440, which also keeps the scale divisions below off zero.
        if (bitmapWidth == 0 || bitmapHeight == 0) {
            bitmapWidth = dw;
            bitmapHeight = (int) (dw / 3.0F * 4.0F);
        } 

        float pw, ph, ew, eh;
        pw = dw;
        float scale = (float)dw / bitmapWidth;
        ph = bitmapHeight * scale;
        // Example: with dw 1080, dh 1200 and a 3000x4000 bitmap, scale 0.36 gives height 1440, so
        // height becomes 1200 with scale 0.3 and width 900.
        if (ph > dh) {
            ph = dh;
            scale = (float)dh / bitmapHeight;
            pw = bitmapWidth * scale;
        }
        // The edit area is the whole available space, not just the preview.
        ew = dw;
        eh = dh;
        
        editModel.setPreviewSize(new Size(Math.round(pw), Math.round(ph)));
        editModel.setEditAreaSize(new Size(Math.round(ew), Math.round(eh)));
        
        if (AppConfig.isDebug()) {
            LOGEX.info(String.format("bitmap : %d*%d, display : %d*%d, scale : %.2f\npreview : %s, deco area : %s",
                    bitmapWidth, bitmapHeight, display.getWidth(), display.getHeight(), scale, editModel.getPreviewSize(), editModel.getDecoAreaSize()));
        }
    }

    public static Size getRotatedPreviewSize(EditModel editModel) {
        // Width and height are copied as they are, each rounded; they are not swapped.
        return new Size(Math.round(editModel.getPreviewSize().width), Math.round(editModel.getPreviewSize().height));
    }
}
