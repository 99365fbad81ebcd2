/*
 * Decides whether the shop should show a new mark and which shop, stamp or frame, to open first.
 * It reads the stamp and frame overview containers, which are fetched once from the bean container
 * when the class loads. A single eagerly built instance is handed out by instance(). Paid-category
 * sections are checked against the current time through SectionDateHelper, while the broader
 * checks use each container's own new-mark flag.
 */
package jp.quatenex.linecamera.android.common.controller;

import android.os.Handler;

import java.util.Date;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.linecamera.android.common.model.ShopType;
import jp.quatenex.linecamera.android.edit.helper.SectionDateHelper;
import jp.quatenex.linecamera.android.edit.model.FrameTabType;
import jp.quatenex.linecamera.android.edit.model.StampTabType;
import jp.quatenex.linecamera.android.resource.bo.FrameOverviewBo;
import jp.quatenex.linecamera.android.resource.bo.StampOverviewBo;
import jp.quatenex.linecamera.android.resource.model.Store;
import jp.quatenex.linecamera.android.resource.model.frame.FrameCategory;
import jp.quatenex.linecamera.android.resource.model.frame.FrameOverviewContainer;
import jp.quatenex.linecamera.android.resource.model.frame.FrameSectionSummary;
import jp.quatenex.linecamera.android.resource.model.stamp.StampCategory;
import jp.quatenex.linecamera.android.resource.model.stamp.StampOverviewContainer;
import jp.quatenex.linecamera.android.resource.model.stamp.StampSectionSummary;

public class ShopNewmarkHelper {
    static final BeanContainer container = BeanContainerImpl.instance();
    static final StampOverviewBo statmpOverViewBo = container.getBean(StampOverviewBo.class);
    static final FrameOverviewBo frameOverViewBo = container.getBean(FrameOverviewBo.class);

    static ShopNewmarkHelper shopNewmarkHelper = new ShopNewmarkHelper();

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs it, and
     * construction happens during class initialization, so the class must first be loaded on a
     * thread that has a Looper.
     */
    Handler handler = new Handler();

    private ShopNewmarkHelper() {
    }

    public static ShopNewmarkHelper instance() {
        return shopNewmarkHelper;
    }

    public boolean isNewmarkVisible() {
        return statmpOverViewBo.getContainer().isNewmarkVisible() ||
                frameOverViewBo.getContainer().isNewmarkVisible();
    }


    /**
     * Picks a shop in fixed priority: a paid stamp new mark, then a paid frame new mark, then any
     * stamp new mark, then any frame new mark, falling back to STAMP when none is visible. For
     * example, with only a frame new mark outside the paid category, the first three checks fail
     * and FRAME is returned. The finally block logs the elapsed time on every return path,
     * including the early ones.
     */
    public ShopType getShopTypeByNewmarkPriority() {
        HandyProfiler profiler = new HandyProfiler(LOG);
        try {
            if (checkStampPaidNewmark()) {
                return ShopType.STAMP;
            }

            if (checkFramePaidNewmark()) {
                return ShopType.FRAME;
            }

            if (isStampNewmarkVisible()) {
                return ShopType.STAMP;
            }

            if (isFrameNewmarkVisible()) {
                return ShopType.FRAME;
            }
            return ShopType.STAMP;
        } finally {
            profiler.tockWithDebug("getShopTypeByNewmarkPriority");
        }
    }

    private boolean checkFramePaidNewmark() {
        FrameOverviewContainer container = frameOverViewBo.getContainer();
        FrameCategory category = container.getCategoryById(FrameTabType.PAID.getCategoryId());
        if (category != null) {
            for (FrameSectionSummary ss : category.getSectionSummaries()) {
                if (SectionDateHelper.isNewMarkVisible(ss, new Date(System.currentTimeMillis()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike the frame check, this also returns true when any store carries a new mark, and it
     * reaches the store loop even when the paid category is missing.
     */
    private boolean checkStampPaidNewmark() {
        StampOverviewContainer container = statmpOverViewBo.getContainer();
        StampCategory category = container.getCategoryById(StampTabType.PAID.getCategoryId());
        if (category != null) {
            for (StampSectionSummary ss : category.getSectionSummaries()) {
                // A new Date is built per section, so each comparison uses the moment it runs.
                if (SectionDateHelper.isNewMarkVisible(ss, new Date(System.currentTimeMillis()))) {
                    return true;
                }
            }
        }
        for (Store store : container.getStores()) {
            if (store.isNewmarkVisible()) {
                return true;
            }
        }
        return false;
    }

    public boolean isStampNewmarkVisible() {
        return statmpOverViewBo.getContainer().isNewmarkVisible();
    }

    public boolean isFrameNewmarkVisible() {
        return frameOverViewBo.getContainer().isNewmarkVisible();
    }

    protected static final LogObject LOG = new LogObject("njapp");
}
