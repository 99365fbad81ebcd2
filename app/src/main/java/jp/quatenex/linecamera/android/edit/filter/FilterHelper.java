/*
 * Static helpers for filter images. They build a cache key from a model and the bitmap size, and
 * tag an ImageView under a single tag id with either a FilterModel or an int link id, then read
 * that tag back. They also scale a bitmap down to a thumbnail.
 */
package jp.quatenex.linecamera.android.edit.filter;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.Random;

import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.crop.helper.Util;

public class FilterHelper {
    
    /**
     * Random link ids for imageViewUpdateLindId, kept apart from the handler's own generator.
     */
    private static Random r = new Random();
    /**
     * Thumbnail target of 64 dp, converted to pixels once when the class loads.
     */
    static final int THUMBNAIL_SIZE = GraphicUtils.dipsToPixels(64.0F);

    public static String getURIFromResource(Bitmap bitmap, FilterModel type) {
        // Height comes before width: a bitmap 1920 wide and 1080 high gives a key ending in
        // ".1080x1920", and a null bitmap gives a key ending in ".null".
        return bitmap == null ? (type.toString() + ".null") : 
            String.format("%s.%sx%s", type, Integer.toString(bitmap.getHeight()), Integer.toString(bitmap.getWidth()));
    }
    
    public static void linkImageViewAndFilterType(ImageView iv, FilterModel type) {
        // Uses the same tag id as linkImageViewAndLinkId, so each call overwrites the other's
        // value.
        iv.setTag(R.id.image_filter_tag, type);

    }
    private static int generateLinkId() {
        return r.nextInt();
    }
    
    public static void imageViewUpdateLindId(ImageView iv) {
        linkImageViewAndLinkId(iv, generateLinkId());
    }

    public static void linkImageViewAndLinkId(ImageView iv, int linkId) {
        iv.setTag(R.id.image_filter_tag, linkId);
    }
    
    public static int getLinkIdFromImageView(ImageView iv) {
        Object obj = iv.getTag(R.id.image_filter_tag);
        // Returns 0 when the tag is unset or holds a FilterModel.
        if (!(obj instanceof Integer)) {
            return 0;
        }
        return ((Integer)obj).intValue();
    }

    public static boolean isImageViewLinkedWithLinkId(ImageView iv, int linkId) {
        if (iv.getTag(R.id.image_filter_tag) != null) {
            // Casts without a type check, so it expects the tag to have been set by
            // linkImageViewAndLinkId; a FilterModel tag would throw ClassCastException.
            Integer targetLinkId = (Integer) iv.getTag(R.id.image_filter_tag);
            if (linkId == targetLinkId.intValue()) {
                return true;
            }
        }
        return false;
    }

    static boolean isImageViewLinkedWithFilterType(ImageView iv, FilterModel type) {
        if (iv.getTag(R.id.image_filter_tag) != null) {
            // Expects a tag set by linkImageViewAndFilterType; an Integer link id there would make
            // this cast throw.
            FilterModel targetType = (FilterModel) iv.getTag(R.id.image_filter_tag);
            if (targetType == type) {
                return true;
            }
        }
        return false;
    }

    static Bitmap makeThumbnailFromOriginal(Bitmap origBitmap) {
        HandyProfiler profiler = new HandyProfiler(ImageLogger.LOG);

        Bitmap iconBitmap = Util.scaleImage(origBitmap, THUMBNAIL_SIZE);
        // The elapsed time is logged only when info logging is enabled.
        if (ImageLogger.canInfo()) {
            profiler.tockWithInfo("makeThumbnailFromOriginal");
        }
        return iconBitmap;
    }

}
