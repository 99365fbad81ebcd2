package com.linecorp.b612.android.filter.oasis.filter.live;

import android.graphics.Bitmap;

import com.linecorp.b612.android.filter.gpuimage.GPUImageFilter;
import com.linecorp.b612.android.filter.oasis.FilterOasisGroup;
import com.linecorp.b612.android.filter.oasis.FilterOasisParam;
import com.linecorp.b612.android.filter.oasis.filter.effectFilter.FilterOasisEffectFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.quatenex.linecamera.android.shooting.model.Sticker;
import jp.quatenex.linecamera.android.shooting.model.StickerItem;

/**
 * Draws the chosen sticker over the frame: its effect filter (for built-in stickers), then its
 * image items through StickerFilter. The images come keyed by StickerItem.getImageId().
 */
public class FilterOasisLiveSticker extends FilterOasisGroup {
    public final Sticker sticker;
    public final List<GLSticker> glStickers = new ArrayList<GLSticker>();
    /** Time the sticker was set; items that always show animate from here. */
    public long alwaysStartTime;
    private final Map<Integer, Bitmap> images;

    public FilterOasisLiveSticker(Sticker sticker, Map<Integer, Bitmap> images) {
        super(new ArrayList<GPUImageFilter>());
        this.sticker = sticker;
        this.images = images == null ? Collections.<Integer, Bitmap>emptyMap() : images;
        this.alwaysStartTime = FilterOasisParam.getCurrentTimeMillis();
        FilterOasisEffectFilter effect = sticker.buildEffectFilter();
        if (effect != FilterOasisEffectFilter.NULL) {
            mFilters.add(effect);
        }
        for (StickerItem item : sticker.items) {
            if (!item.drawType.isBuiltIn()) {
                glStickers.add(new GLSticker(item));
            }
        }
        mFilters.add(new StickerFilter(this));
    }

    @Override
    public void onInit() {
        super.onInit();
        for (GLSticker glSticker : glStickers) {
            glSticker.load(images.get(glSticker.item.getImageId()));
        }
    }

    @Override
    public void onDestroy() {
        for (GLSticker glSticker : glStickers) {
            glSticker.release();
        }
        super.onDestroy();
    }

    /** Something to draw: the sticker is not NULL and has image items. */
    @Override
    public boolean needToDraw() {
        return sticker != Sticker.NULL && !glStickers.isEmpty();
    }
}
