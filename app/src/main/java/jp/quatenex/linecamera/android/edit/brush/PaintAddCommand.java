/*
 * A brush stroke kept as a command that can be redrawn onto a canvas. The Builder takes the
 * stroke's type, paint, path and width, plus optional deco and sub paints, a fill flag, rolling
 * stamps, restore data and a filter. build() passes all of these to the private constructor, which
 * copies the paints, the path and the lists. doCommand then draws one of two ways: the path with
 * up to three paints, or, for rolling effect types, each stamp bitmap. equalsProperties lets a
 * caller decide whether a new stroke can join this one.
 */
package jp.quatenex.linecamera.android.edit.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;

import jp.quatenex.common.android.utils.graphics.PointF;
import jp.quatenex.common.android.utils.util.BitmapEx;
import jp.quatenex.common.android.utils.util.BitmapFactoryEx;
import jp.quatenex.linecamera.android.edit.filter.HandyFilter;
import jp.quatenex.linecamera.android.edit.filter.NullHandyFilterImpl;
import jp.quatenex.linecamera.android.edit.model.BHSTProperties;

/**
 * One painted stroke (or several merged strokes of equal properties): the path with its paints,
 * or for a rolling effect the stamps placed along it, and what is needed to save and restore it.
 */
public class PaintAddCommand extends BrushCommand {

    /**
     * Chooses the drawing branch in doCommand, and together with the useDecoPaint and useSubPaint
     * flags decides which paints are drawn.
     */
    public final BrushEffectType type;
    public final Paint paint;
    public final Paint decoPaint;
    public final Paint subPaint;
    public final Path path;
    public final float strokeWidth;
    public final boolean enabledFillEffect;
    /**
     * The command's own lists, filled by addAll in the constructor. A later change to the list
     * passed to the builder does not reach them, but the element objects are shared with the
     * caller.
     */
    public final ArrayList<RollingBrush> rollingProperList = new ArrayList<RollingBrush>();
    public final ArrayList<PointF> pathList = new ArrayList<PointF>();
    public final BrushEffectInfo brushEffectInfo;
    /**
     * Never null after construction, so drawRollingStamps can call adjustBHST without a null
     * check.
     */
    private final HandyFilter handyFilter;

    private PaintAddCommand(Builder builder) {
        type = builder.type;
        // Paint and Path are rebuilt with their copy constructors, so later edits to the builder's
        // paint or path leave the recorded stroke as it was.
        paint = new Paint(builder.paint);
        decoPaint = builder.decoPaint == null ? null : new Paint(builder.decoPaint);
        subPaint = builder.subPaint == null ? null : new Paint(builder.subPaint);
        path = new Path(builder.path);
        strokeWidth = builder.strokeWidth;
        enabledFillEffect = builder.enabledFillEffect;
        if (builder.rollingProperList != null) {
            rollingProperList.addAll(builder.rollingProperList);
        }
        if (builder.pathList != null) {
            pathList.addAll(builder.pathList);
        }
        // A null effect info stays null. doCommand and equalsProperties both treat null as "no
        // effect info".
        brushEffectInfo = builder.brushEffectInfo == null ? null : new BrushEffectInfo(builder.brushEffectInfo);
        handyFilter = builder.handyFilter == null ? NullHandyFilterImpl.INSTANCE : builder.handyFilter;
    }

    /** Whether a stroke with these properties may be merged into this command. */
    public boolean equalsProperties(BrushEffectType type, float strokeWidth, boolean enabledFillEffect, BrushEffectInfo brushEffectInfo) {
        // Widths are compared with ==, so they must match exactly: 12.0f and 12.0001f do not
        // merge. A null brushEffectInfo matches only null; otherwise the stored object's equals
        // decides.
        return this.type == type && this.strokeWidth == strokeWidth && this.enabledFillEffect == enabledFillEffect
                && (this.brushEffectInfo == null ? brushEffectInfo == null : this.brushEffectInfo.equals(brushEffectInfo));
    }

    @Override
    public void doCommand(Context context, Canvas canvas) {
        // Rolling types draw stamps only; path, paint, decoPaint and subPaint are not drawn for
        // them.
        if (type.isRollingEffectType()) {
            drawRollingStamps(context, canvas);
            return;
        }
        // The base paint is drawn first, then deco and sub on top of it. Each extra paint is drawn
        // only when both the type's flag is set and the paint exists.
        canvas.drawPath(path, paint);
        if (type.useDecoPaint && decoPaint != null) {
            canvas.drawPath(path, decoPaint);
        }
        if (type.useSubPaint && subPaint != null) {
            canvas.drawPath(path, subPaint);
        }
    }

    /**
     * Each call decodes every stamp's bitmap again from resources, and a stamp whose bitmap fails
     * to decode is skipped. One paint with antialiasing and bitmap filtering is shared by all
     * stamps.
     */
    private void drawRollingStamps(Context context, Canvas canvas) {
        Paint rollingPaint = new Paint();
        rollingPaint.setAntiAlias(true);
        rollingPaint.setFilterBitmap(true);
        for (RollingBrush rolling : rollingProperList) {
            Bitmap bitmap = BitmapFactoryEx.decodeResource(context.getResources(), rolling.bitmapId);
            if (bitmap == null) {
                continue;
            }
            BHSTProperties value = brushEffectInfo == null ? null : brushEffectInfo.bhstProperties;
            // The colour adjustment runs only when the effect info has BHST properties that report
            // a change. The bitmap is first converted to 32-bit and then filtered. If the
            // conversion returns null, that stamp is dropped.
            if (value != null && value.isPropertiesChanged()) {
                value = value.getEffectiveProperties();
                bitmap = BitmapEx.to32bitBitmap(bitmap, true);
                if (bitmap == null) {
                    continue;
                }
                bitmap = handyFilter.adjustBHST(bitmap, value.getBrightness(), value.getHue(),
                        value.getSaturation(), value.getTransparency());
            }
            // The centre uses integer division of the bitmap size. With posX 10 and width 31, cx =
            // 10 + 15 = 25, so rotation and scale both pivot on the stamp's middle.
            float cx = rolling.posX + bitmap.getWidth() / 2;
            float cy = rolling.posY + bitmap.getHeight() / 2;
            // save and restore keep each stamp's rotation and scale from carrying over to the next
            // stamp or to later drawing.
            canvas.save();
            canvas.rotate(rolling.degrees, cx, cy);
            canvas.scale(rolling.scale, rolling.scale, cx, cy);
            canvas.drawBitmap(bitmap, rolling.posX, rolling.posY, rollingPaint);
            canvas.restore();
        }
    }

    /**
     * The four constructor arguments are required. The other settings default to null or false,
     * and lists are held by reference only until build copies them.
     */
    public static class Builder {
        private final BrushEffectType type;
        private final Paint paint;
        private final Path path;
        private final float strokeWidth;
        private Paint decoPaint;
        private Paint subPaint;
        private boolean enabledFillEffect;
        private ArrayList<RollingBrush> rollingProperList;
        private ArrayList<PointF> pathList;
        private BrushEffectInfo brushEffectInfo;
        private HandyFilter handyFilter;

        public Builder(BrushEffectType type, Paint paint, Path path, float strokeWidth) {
            this.type = type;
            this.paint = paint;
            this.path = path;
            this.strokeWidth = strokeWidth;
        }

        public Builder decoPaint(Paint decoPaint) {
            this.decoPaint = decoPaint;
            return this;
        }

        public Builder subPaint(Paint subPaint) {
            this.subPaint = subPaint;
            return this;
        }

        public Builder setFillEffect(boolean enabledFillEffect) {
            this.enabledFillEffect = enabledFillEffect;
            return this;
        }

        public Builder setRollingStampPath(ArrayList<RollingBrush> rollingProperList) {
            this.rollingProperList = rollingProperList;
            return this;
        }

        /**
         * pathList and brushEffectInfo are set together. brushEffectInfo also drives the BHST
         * adjustment of stamps and the merge test in equalsProperties.
         */
        public Builder setRestoreInfo(ArrayList<PointF> pathList, BrushEffectInfo brushEffectInfo) {
            this.pathList = pathList;
            this.brushEffectInfo = brushEffectInfo;
            return this;
        }

        public Builder handyFilter(HandyFilter handyFilter) {
            this.handyFilter = handyFilter;
            return this;
        }

        /**
         * Each call creates a new command with its own copies, so one builder can produce several
         * independent commands.
         */
        public PaintAddCommand build() {
            return new PaintAddCommand(this);
        }
    }
}
