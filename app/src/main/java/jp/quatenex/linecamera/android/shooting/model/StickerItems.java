/*
 * Holds the items of one sticker together with its id, and applies populate and enable changes to
 * every item; the item list is never null.
 */
package jp.quatenex.linecamera.android.shooting.model;

import java.util.Collections;
import java.util.List;

public class StickerItems {

    public static final StickerItems NULL = new StickerItems();

    public int maxFrameCount = 720;

    public long stickerId;
    private List<StickerItem> items;

    public StickerItems() {
        this.items = Collections.emptyList();
    }

    public StickerItems(Sticker sticker) {
        this.stickerId = sticker.stickerId;
        this.setItems(sticker.items);
    }

    public void populate() {
        for (StickerItem item : getItems()) {
            item.populate();
        }
    }

    public void setEnabled(boolean enabled) {
        for (StickerItem item : getItems()) {
            item.enabled = enabled;
        }
    }

    /**
     * Picks the trigger type with the highest enum ordinal, starting from ALWAYS, so an empty list
     * yields ALWAYS.
     */
    public TriggerType getMaxTriggerType() {
        TriggerType triggerType = TriggerType.ALWAYS;
        for (StickerItem item : getItems()) {
            if (item.getTriggerType().ordinal() > triggerType.ordinal()) {
                triggerType = item.getTriggerType();
            }
        }
        return triggerType;
    }

    public List<StickerItem> getItems() {
        return items;
    }

    public void setItems(List<StickerItem> items) {
        // A null list becomes an empty immutable list.
        this.items = items == null ? Collections.<StickerItem>emptyList() : items;
    }
}
