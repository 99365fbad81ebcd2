/*
 * Models one animated layer of a sticker: a sprite sheet cut into rowCount × columnCount cells,
 * with its placement, draw and trigger types, and a timeline. The timeline waits, plays an intro,
 * loops a range of sprite frames, plays the tail and then pads with empty frames. Builder collects
 * values and build() resolves the frame count. The private constructor starts from the no-arg
 * defaults, copies the builder's values and calls populate() to parse skin vertices.
 * getSpriteFrame() turns frames elapsed since the trigger into a sprite cell index through
 * getTotalFrame(), getRepeatLength() and getEffectiveEndOffset(). buildScaleXY() must be given the
 * sprite bitmap before the per-pixel and per-cell sizes hold real values.
 */
package jp.quatenex.linecamera.android.shooting.model;

import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.linecorp.b612.android.filter.oasis.filter.live.BuiltInSticker;

public class StickerItem {

    /**
     * Shared instance holding the no-arg defaults; its fields are public, so a change made through
     * one holder is seen by every other holder.
     */
    public static StickerItem NULL = new StickerItem();

    public long repeatCount;
    public int fps;

    public int sample;
    public Sticker.DrawType drawType;
    public Sticker.AnchorType anchorType;
    private TriggerType triggerType;
    public Sticker.FaceLocationType faceLocationType;

    /**
     * Comma-separated numbers without brackets; populate() wraps them in brackets and parses them
     * into faceTextureVertices, but only for skin draw types.
     */
    public String faceVertices;
    public float[] faceTextureVertices; // for drawType skin
    public int faceIdx;

    // startOffset | repeatStartOffset ... repeatEndOffset | endOffset
    public int startOffset;
    /**
     * First sprite frame of the looped range; the loop runs from here to getEffectiveEndOffset()
     * inclusive.
     */
    public int repeatStartOffset;
    /** 0 based(0 이면 1 frame 반복) */
    public int repeatEndOffset;
    /**
     * Sprite frame the intro starts from, so the intro shows frames spriteStartOffset up to
     * repeatStartOffset - 1 and is that much shorter on the timeline.
     */
    public int spriteStartOffset;
    /**
     * Trailing timeline frames after the last sprite frame in which nothing is drawn;
     * getSpriteFrame() returns -1 for them.
     */
    public int endOffset;

    public float scale;
    public float translateX;
    public float translateY;

    public int rowCount;
    public int columnCount;

    /**
     * Reset to 1 by buildScaleXY(), which expresses the cell aspect through scaleY alone.
     */
    public float scaleX;
    /** actual draw frame count */
    private int frameCount;

    public long groupId;
    public int resourceId;
    public String resourceName;
    /**
     * Texture size of one pixel (1 / bitmap width) and the pixel size of one cell; these keep
     * their initial value until buildScaleXY() runs.
     */
    float xPerPixel;
    public float yPerPixel;
    float xPixelPerItem;
    float yPixelPerItem;
    public boolean enabled;

    /**
     * Cell height over cell width once buildScaleXY() has run; 1 before that.
     */
    public float scaleY;

    /**
     * Face-type locations are split by vertical offset: translateY above -0.1 gives FACE_CENTER,
     * so 0 gives FACE_CENTER and -0.2 gives FACE. Other location types pass through unchanged.
     */
    public Sticker.FaceLocationType getEffectiveFaceLocationType() {
        return faceLocationType.isFace()
                ?   translateY > -0.1F ? Sticker.FaceLocationType.FACE_CENTER : Sticker.FaceLocationType.FACE
                :   faceLocationType;
    }

    /**
     * Defaults: a one-cell grid, frameCount -1 meaning use rowCount × columnCount, repeatEndOffset
     * -1 meaning loop to the last sprite frame, one pass of the loop and a face-detect trigger.
     */
    public StickerItem() {
        this.scale = 1;
        this.translateX = 0;
        this.translateY = 0;
        this.rowCount = 1;
        this.columnCount = 1;
        this.frameCount = -1;
        this.drawType = Sticker.DrawType.FACE;
        this.anchorType = Sticker.AnchorType.CENTER;
        this.triggerType = TriggerType.FACE_DETECT;
        this.faceVertices = "[]";
        this.faceTextureVertices = new float[0];
        this.faceIdx = 0;
        this.startOffset = 0;
        this.repeatStartOffset = 0;
        this.repeatCount = 1;
        this.endOffset = 0;
        this.spriteStartOffset = 0;
        this.repeatEndOffset = -1;
        this.groupId = Sticker.INVALID_ID;
        this.scaleX = 1;
        this.scaleY = 1;
        this.sample = 1;
        this.enabled = true;
        this.faceLocationType = Sticker.FaceLocationType.FACE;
        this.fps = 24;
    }

    /**
     * Runs this() first so the fields the builder does not carry (scaleX, scaleY, enabled,
     * faceTextureVertices) keep their defaults.
     */
    private StickerItem(Builder builder) {
        this();
        scale = builder.scale;
        resourceId = builder.resourceId;
        translateX = builder.translateX;
        translateY = builder.translateY;
        rowCount = builder.rowCount;
        columnCount = builder.columnCount;
        setFrameCount(builder.frameCount);
        resourceName = builder.resourceName;
        sample = builder.sample;

        drawType = builder.drawType;
        anchorType = builder.anchorType;

        startOffset = builder.startOffset;
        repeatStartOffset = builder.repeatStartOffset;
        repeatCount = builder.repeatCount;
        endOffset = builder.endOffset;
        groupId = builder.groupId;
        faceLocationType = builder.faceLocationType;

        this.setTriggerType(builder.triggerType);

        fps = builder.fps;
        spriteStartOffset = builder.spriteStartOffset;
        repeatEndOffset = builder.repeatEndOffset;

        faceIdx = builder.faceIdx;
        faceVertices = builder.faceVertices;
        // Must come last, after drawType and faceVertices are assigned, because it reads both.
        populate();
    }

    /**
     * Only skin draw types are parsed; for the others faceTextureVertices is left as it is. Gson
     * reads the bracketed text as a JSON array, so faceVertices "1, 2" becomes {1f, 2f}, and text
     * that is not a number list makes fromJson throw.
     */
    public void populate() {
        if (drawType.isSkin()) {
            // faceVertices = "1, 2, 3, 4, 5, 6, 7, 8"
            // faceTextureVertices = fromJson("[1, 2, 3, 4, 5, 6, 7, 8]")
            StringBuilder sb = new StringBuilder();
            sb.append('[').append(faceVertices).append(']');
            faceTextureVertices = new Gson().fromJson(sb.toString(), float[].class);
        }
    }

    /**
     * Timeline length = startOffset + intro (repeatStartOffset - spriteStartOffset) + loop length
     * × repeatCount + tail frames after the loop end + endOffset. Example: startOffset 2,
     * spriteStartOffset 0, repeatStartOffset 3, repeatEndOffset 5, repeatCount 2, 10 frames and
     * endOffset 1 give 2 + 3 + 3×2 + 4 + 1 = 16. repeatCount is a long, so the product is computed
     * in long even for Integer.MAX_VALUE.
     */
    public long getTotalFrame() {
        return startOffset + repeatStartOffset - this.spriteStartOffset
                + (getRepeatLength()) * repeatCount
                + (getFrameCount() - 1 - getEffectiveEndOffset())
                + endOffset;
    }

    private int getEffectiveEndOffset() {
        return repeatEndOffset < 0 ? getFrameCount() - 1 : repeatEndOffset;
    }

    private int getRepeatLength() {
        return getEffectiveEndOffset() - repeatStartOffset + 1;
    }

    // Maps a frame counted from the trigger to a sprite frame; -1 when nothing is drawn.
    public long getSpriteFrame(final long frameAfterTrigger) {
        long frame = -1;
        // Nothing is drawn before startOffset or within the trailing endOffset frames.
        if (frameAfterTrigger < startOffset || getTotalFrame() - endOffset <= frameAfterTrigger) {
            return frame;
        }

        // repS is the timeline frame where the loop begins; before it, the intro maps one-to-one
        // onto sprite frames counted from spriteStartOffset.
        final long repS = startOffset + repeatStartOffset - this.spriteStartOffset;
        if (frameAfterTrigger < repS) {
            frame = frameAfterTrigger - startOffset + this.spriteStartOffset;
            return frame;
        }

        // repE is the last timeline frame of the final loop pass. Inside the loop the modulo wraps
        // back to repeatStartOffset, and after it the tail continues from the loop end. With the
        // getTotalFrame() example, repS is 5 and repE is 10: frames 0-1 give -1, frames 2-4 give
        // sprites 0-2, frames 5-10 give 3,4,5,3,4,5, frames 11-14 give 6-9, and frame 15 gives -1.
        final long repE = repS + (getRepeatLength()) * this.repeatCount - 1;
        if (frameAfterTrigger <= repE) {
            frame = this.repeatStartOffset + (frameAfterTrigger - repS) % getRepeatLength();
            return frame;
        }

        frame = this.getEffectiveEndOffset() + frameAfterTrigger - repE;
        return frame;
    }

    /**
     * The name's hashCode serves as the id whenever a name is set, so resourceId is used only for
     * unnamed items.
     */
    public int getImageId() {
        return resourceName == null ? resourceId : resourceName.hashCode();
    }

    /**
     * Texture-space width of one cell; for example, 6 columns give 1/6.
     */
    public float getXStep() {
        return (float) 1 / columnCount;
    }

    public float getYStep() {
        return (float)1 / rowCount;
    }

    /**
     * Cell sizes use integer division before conversion, so a 610-pixel-wide sheet with 6 columns
     * gives 101-pixel cells. scaleY becomes cell height over cell width with scaleX fixed at 1; a
     * 600×400 sheet with 6 columns and 4 rows gives 100×100 cells and a scaleY of 1.
     */
    public void buildScaleXY(Bitmap bitmap) {
        this.xPerPixel = (float)1.0 / bitmap.getWidth();
        this.yPerPixel = (float)1.0 / bitmap.getHeight();

        this.xPixelPerItem = bitmap.getWidth() / columnCount;
        this.yPixelPerItem = bitmap.getHeight() / rowCount;
        scaleY = this.yPixelPerItem / this.xPixelPerItem;
        scaleX = 1;
    }


    /**
     * INVALID_ID never forms a group, so two ungrouped items are not in the same group even though
     * their ids are equal.
     */
    public boolean isSameGroup(StickerItem other) {
        return this.groupId != Sticker.INVALID_ID && this.groupId == other.groupId;
    }

    /**
     * -1 means the whole grid is played; for example, 6×6 gives 36 frames.
     */
    public int getFrameCount() {
        return frameCount == -1 ? columnCount * rowCount : frameCount;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    /**
     * For built-in draw types, resourceName must be a BuiltInSticker constant name, since
     * Enum.valueOf throws otherwise. LEG_STRETCH always reports HEIGHT_DETECT, whatever trigger
     * was stored.
     */
    public TriggerType getTriggerType() {
        if (this.drawType.isBuiltIn()) {
            BuiltInSticker sticker = BuiltInSticker.valueOf(this.resourceName);
            if (BuiltInSticker.LEG_STRETCH.equals(sticker)) {
                return TriggerType.HEIGHT_DETECT;
            }
        }
        return triggerType;
    }

    public void setTriggerType(TriggerType triggerType) {
        this.triggerType = triggerType;
    }

    /**
     * Its defaults differ from the no-arg item: a 6×6 grid and empty faceVertices.
     */
    public static final class Builder {
        private float scale;
        private int resourceId;
        private float translateX;
        private float translateY;
        private int rowCount;
        private int columnCount;
        private int frameCount;
        public String resourceName;
        public int sample;
        private Sticker.DrawType drawType;
        public Sticker.AnchorType anchorType;
        public Sticker.FaceLocationType faceLocationType;
        public TriggerType triggerType;

        public int startOffset;
        public int repeatStartOffset;
        public int endOffset;
        public int repeatCount;
        public long groupId;

        public int fps;

        public int spriteStartOffset;
        private int repeatEndOffset;
        private int faceIdx;
        private String faceVertices;

        public Builder() {
            scale = 1;
            rowCount = 6;
            columnCount = 6;
            frameCount = -1;
            sample = 1;
            drawType = Sticker.DrawType.FACE;

            anchorType = Sticker.AnchorType.CENTER;
            faceLocationType = Sticker.FaceLocationType.FACE;
            triggerType = TriggerType.FACE_DETECT;

            startOffset = 0;
            repeatStartOffset = 0;
            repeatCount = 1;
            endOffset = 0;
            groupId = Sticker.INVALID_ID;

            fps = 24;
            spriteStartOffset = 0;
            repeatEndOffset = -1;
            faceIdx = 0;
            faceVertices = "";
        }

        /**
         * Also sets repeatCount to Integer.MAX_VALUE so the loop runs without end; call
         * repeatCount() after this one to limit it, because the later call wins.
         */
        public Builder repeatStartOffset(final int val) {
            repeatStartOffset = val;
            repeatCount(Integer.MAX_VALUE);
            return this;
        }

        public Builder startOffset(final int val) {
            startOffset = val;
            return this;
        }
        public Builder endOffset(final int val) {
            endOffset = val;
            return this;
        }

        public Builder fps(final int val) {
            fps = val;
            return this;
        }

        public Builder repeatCount(final int val) {
            repeatCount = val;
            return this;
        }

        public Builder faceIdx(final int val) {
            faceIdx = val;
            return this;
        }

        public Builder scale(final float val) {
            scale = val;
            return this;
        }

        public Builder groupId(final long val) {
            groupId = val;
            return this;
        }

        public Builder sample(final int val) {
            sample = val;
            return this;
        }

        /**
         * Stores half the given value; for example, 0.4 becomes a translateX of 0.2.
         */
        public Builder halfTranslateX(final float val) {
            this.translateX(val / 2);
            return this;
        }

        public Builder halfTranslateY(final float val) {
            this.translateY(val / 2);
            return this;
        }

        public Builder resourceId(final int val) {
            resourceId = val;
            return this;
        }

        public Builder resourceName(final String val) {
            resourceName = val;
            return this;
        }

        public Builder translateX(final float val) {
            translateX = val;
            return this;
        }

        public Builder translateY(final float val) {
            translateY = val;
            return this;
        }

        public Builder rowCount(final int val) {
            rowCount = val;
            return this;
        }

        public Builder columnCount(final int val) {
            columnCount = val;
            return this;
        }

        public Builder frameCount(final int val) {
            frameCount = val;
            return this;
        }

        /**
         * Background draw types switch the trigger to ALWAYS; a later triggerType() call still
         * replaces it.
         */
        public Builder drawType(final Sticker.DrawType val) {
            drawType = val;
            if (drawType.isBackground()) {
                return this.triggerType(TriggerType.ALWAYS);
            }
            return this;
        }

        public Builder anchorType(final Sticker.AnchorType val) {
            anchorType = val;
            return this;
        }

        public Builder faceLocationType(final Sticker.FaceLocationType val) {
            faceLocationType = val;
            return this;
        }

        public Builder triggerType(final TriggerType val) {
            triggerType = val;
            return this;
        }

        public StickerItem build() {
            // Resolves -1 to the full grid here, so the item's frameCount is fixed at build time
            // and later grid changes on the item do not alter it.
            if (frameCount == -1) {
                frameCount = rowCount * columnCount;
            }

            return new StickerItem(this);
        }

        public Builder spriteStartOffset(int i) {
            spriteStartOffset = i;
            return this;
        }

        public Builder repeatEndOffset(int i) {
            repeatEndOffset = i;
            return this;
        }

        public Builder faceVertices(String val) {
            faceVertices = val;
            return this;
        }
    }

}
