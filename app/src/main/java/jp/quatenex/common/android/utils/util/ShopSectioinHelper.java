package jp.quatenex.common.android.utils.util;

import jp.quatenex.linecamera.android.activity.param.FrameShopListParam;
import jp.quatenex.linecamera.android.activity.param.SectionDetailParam;
import jp.quatenex.linecamera.android.activity.param.ShopListParam;
import jp.quatenex.linecamera.android.common.model.ResourceType;

/**
 * Builds the parameter of a section's detail page from the shop list it was chosen in.
 */
public class ShopSectioinHelper {

    /**
     * The detail page of the one section, of the list's resource type (a frame list gives frames,
     * any other list stamps), remembering the list it came from.
     */
    public static SectionDetailParam getSectionDetailParamFromCategoryModel(ShopListParam categoryModel, long sectionId) {
        ResourceType type = categoryModel instanceof FrameShopListParam ? ResourceType.FRAME : ResourceType.STAMP;
        return new SectionDetailParam(type, new long[] { sectionId }, categoryModel);
    }
}
