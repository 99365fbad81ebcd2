/*
 * Draws a round record button ringed by a pie-style progress track that is split into clips, each
 * a Unit holding a start angle and a sweep in degrees. Callers call add() to open a new clip at
 * the current end angle, and setProgress() to stretch the newest clip to the absolute angle 360 *
 * progress / max. onDraw paints every clip with a 2-degree gap, then the button disc and optional
 * pause bars. It keeps redrawing itself every 30 ms while autoInvalidate or selectLast is set. The
 * clip list is the only field of this view kept across instance-state saves, parcelled through
 * SavedState and Unit.
 */
package jp.quatenex.linecamera.android.shooting.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.common.android.utils.widget.Rotatable;
import jp.quatenex.common.android.utils.widget.RotatableHelper;
import jp.quatenex.linecamera.android.R;

import static jp.quatenex.linecamera.android.common.skin.SkinHelper.getColorFromAttr;

public class RecordProgressButton extends View implements Rotatable {

    /**
     * Added to every arc start so that angle 0 of a clip sits at the top of the ring;
     * Canvas.drawArc measures from three o'clock.
     */
    private final float START_ANGLE = -90;
    /**
     * Milliseconds between self-queued redraws while recording or while the selected clip blinks,
     * about 33 frames per second.
     */
    private final int INVALIDATE_INTERVAL = 30;

    private float radiusProgress;
    private float radiusButton;
    private Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint buttonPressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint progressBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint progressMinPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * setFullMode swaps these between the white on translucent-black pair and the themed pair.
     */
    private Paint currentProgressPaint = whitePaint;
    private Paint currentBgPaint = blackPaint;
    private float centerX;
    private float centerY;
    private int max = 100;
    private boolean fullMode;
    private int minimumProgress;
    private boolean autoInvalidate;
    private RectF pauseLeft;
    private RectF pauseRight;
    private boolean visiblePaused;
    private boolean selectLast;
    private RectF progressRect;
    /**
     * Clips in order, each starting where the previous one ended; after add() the last entry is
     * the clip still open.
     */
    private List<Unit> progressValues = new ArrayList<>();
    private RotatableHelper helper = new RotatableHelper(this);
    private UpdateListener updateListener;

    public RecordProgressButton(Context context) {
        super(context);
        init();
    }

    public RecordProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecordProgressButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // A software layer gives the view its own buffer, so the CLEAR stroke of linePaint turns
        // the pixels it covers transparent. Clickable lets press state reach setPressed.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setClickable(true);

        buttonPaint.setStyle(Style.FILL);
        buttonPaint.setColor(getColorFromAttr(R.attr.color_fg04_02));

        buttonPressedPaint.setStyle(Style.FILL);
        buttonPressedPaint.setColor(Color.BLACK);

        progressBackgroundPaint.setStyle(Style.FILL);
        progressBackgroundPaint.setColor(getColorFromAttr(R.attr.color_bg01_04));
        blackPaint.setStyle(Style.FILL);
        blackPaint.setColor(Color.BLACK);
        // 30 percent opacity: 255 * 0.3 = 76.5, truncated to 76.
        blackPaint.setAlpha((int) (255 * 0.3f));

        progressPaint.setStyle(Style.FILL);
        progressPaint.setColor(getColorFromAttr(R.attr.color_p2_01));
        whitePaint.setStyle(Style.FILL);
        whitePaint.setColor(getColorFromAttr(R.attr.color_cm02_01));

        progressMinPaint.setStyle(Style.FILL);
        progressMinPaint.setColor(getColorFromAttr(R.attr.color_fg04_02));
        progressMinPaint.setAlpha((int) (255 * 0.3f));

        linePaint.setStyle(Style.STROKE);
        linePaint.setColor(0);
        // The colour does not matter because CLEAR erases whatever it covers; this 1 dp stroke
        // cuts a see-through gap between the button and the ring.
        linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        linePaint.setStrokeWidth(GraphicUtils.dipsToPixels(1));

        selectedPaint.setStyle(Style.FILL);
    }

    @Override
    public void setPressed(boolean pressed) {
        // buttonPressedPaint lays solid black under this paint, so alpha 200 lets the black show
        // through and darkens the button while pressed.
        buttonPaint.setAlpha(pressed ? 200 : 255);
        super.setPressed(pressed);
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Half opacity over the black under-disc gives the disabled look; a later setPressed call
        // overwrites this alpha with 200 or 255.
        buttonPaint.setAlpha(enabled ? 255 : 128);
        super.setEnabled(enabled);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int size = Math.min(w, h);
        // The ring diameter is 86 percent of the shorter side, and the compound assignment
        // truncates it to an int: a 200 x 100 view gives 86.
        size *= 0.86f;
        progressRect = new RectF(0, 0, size, size);

        centerX = w / 2;
        centerY = h / 2;
        Matrix matrix = new Matrix();
        // Moves the ring's bounding square from the origin so that it is centred on the view.
        matrix.postTranslate(centerX - progressRect.centerX(), centerY - progressRect.centerY());
        matrix.mapRect(progressRect);

        // This is integer division of the int size, so 86 gives 43. The button radius is then 43 *
        // 0.86 = 36.98, leaving a band of about 6 px for the ring.
        radiusProgress = size / 2;
        radiusButton = radiusProgress * 0.86f;

        pauseRight = new RectF();
        pauseLeft = new RectF();
        float pauseWidth = 0.15f;
        // Template for one pause bar, 15 percent of the radius wide and two thirds of it tall. It
        // is centred on the view and then shifted 17 percent of the radius right and left to make
        // the two bars.
        RectF pauseRect = new RectF(0, 0, radiusProgress * pauseWidth, radiusProgress * 2.0f / 3);
        matrix.reset();
        matrix.postTranslate(centerX - pauseRect.centerX(), centerY - pauseRect.centerY());
        matrix.mapRect(pauseRect);
        matrix.reset();
        matrix.postTranslate(radiusProgress * 0.17f, 0);
        matrix.mapRect(pauseRight, pauseRect);
        matrix.reset();
        matrix.postTranslate(-radiusProgress * 0.17f, 0);
        matrix.mapRect(pauseLeft, pauseRect);
    }

    public void setSelectLast(boolean selectLast) {
        this.selectLast = selectLast;
        invalidate();
    }

    public void removeLast() {
        // Expects the last entry to be the open clip. With at least two entries it drops that clip
        // and the finished one before it, and add() opens a new clip at the end angle of the clip
        // now last, or at 0 if none are left. With fewer entries nothing happens.
        int lastIndex = progressValues.size() - 2;
        if (lastIndex >= 0) {
            progressValues.remove(progressValues.size() - 1);
            progressValues.remove(progressValues.size() - 1);
            add();
            invalidate();
        }
    }

    private void updateAlpha() {
        float time = System.currentTimeMillis() % 1000;
        time /= 500f;
        // Triangle wave over a 1 s cycle: time runs from 0 to 2, and alpha rises from 0 to 255
        // over the first 500 ms, then falls back. At 250 ms or 750 ms, time is 0.5 or 1.5, and
        // both give alpha 127.
        int alpha = (int) (255 * (time > 1.0f ? 2.0f - time : time));
        selectedPaint.setAlpha(alpha);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int currentDegree = helper.updateCurrentDegreeAndView();
        // Rotates the whole drawing about the view centre by the negative of the degree that the
        // rotation helper reports.
        canvas.rotate(-currentDegree, centerX, centerY);
        canvas.drawCircle(centerX, centerY, radiusProgress, currentBgPaint);

        if (minimumProgress != 0 && !selectLast) {
            // Wedge that marks the minimum length: minimumProgress 25 with max 100 gives 90
            // degrees from the top. It is hidden while a clip is selected.
            float angle = 360 * ((float) minimumProgress / max);
            canvas.drawArc(progressRect, START_ANGLE, angle, true, progressMinPaint);
        }

        for (int i = 0; i < progressValues.size(); ++i) {
            Unit progress = progressValues.get(i);
            // Each arc is drawn 2 degrees short to leave a gap, so a clip with a sweep under 2
            // degrees would get a zero or negative sweep and is skipped.
            if (progress.end < 2.0f) {
                continue;
            }
            // Index size - 2 is the last finished clip, because the final entry is the open one.
            // It blinks in selectedPaint only while not recording.
            if (!autoInvalidate && selectLast && (i + 2) == progressValues.size()) {
                updateAlpha();
                canvas.drawArc(progressRect, progress.start + START_ANGLE, progress.end - 2.0f, true, selectedPaint);
            } else {
                canvas.drawArc(progressRect, progress.start + START_ANGLE, progress.end - 2.0f, true, currentProgressPaint);
            }
        }

        // The black disc goes first so that the alphas set in setPressed and setEnabled darken
        // buttonPaint instead of showing the ring through it.
        canvas.drawCircle(centerX, centerY, radiusButton, buttonPressedPaint);
        canvas.drawCircle(centerX, centerY, radiusButton, buttonPaint);
        canvas.drawCircle(centerX, centerY, radiusButton, linePaint);

        if (visiblePaused) {
            canvas.drawRoundRect(pauseLeft, 3, 3, whitePaint);
            canvas.drawRoundRect(pauseRight, 3, 3, whitePaint);
        }

        // While recording, the listener runs on every frame and another redraw is queued, so the
        // ring keeps moving until setAutoInvalidate(false) or clear().
        if (autoInvalidate) {
            if (updateListener != null) {
                updateListener.onUpdateUI();
            }
            postInvalidateDelayed(INVALIDATE_INTERVAL);
        } else if (selectLast) {
            postInvalidateDelayed(INVALIDATE_INTERVAL);
        }
    }

    public void setVisiblePaused(boolean visible) {
        this.visiblePaused = visible;
        invalidate();
    }

    public void clear() {
        autoInvalidate = false;
        visiblePaused = false;
        progressValues.clear();
        invalidate();
    }

    public void setFullMode(boolean full) {
        this.fullMode = full;
        // selectedPaint is rebuilt as a copy of the clip paint, so the blinking clip keeps the
        // mode's colour and only its alpha varies.
        currentProgressPaint = full ? whitePaint : progressPaint;
        currentBgPaint = full ? blackPaint : progressBackgroundPaint;
        selectedPaint = new Paint(currentProgressPaint);
        invalidate();
    }

    /**
     * Counts every entry, including the open clip added by add().
     */
    public int getClipCount() {
        return progressValues.size();
    }

    public boolean isFullMode() {
        return fullMode;
    }

    public void setMinimumProgress(int progress) {
        this.minimumProgress = progress;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getMax() {
        return max;
    }

    public Unit getCurrentUnit() {
        // On an empty list this returns a fresh Unit that is never stored, so getProgress reports
        // 0.
        return progressValues.isEmpty() ? new Unit() : progressValues.get(progressValues.size() - 1);
    }

    public void add() {
        float start = getProgress();
        progressValues.add(new Unit(start));
    }

    public float getProgress() {
        return getCurrentUnit().getProgress();
    }

    public void setProgress(int progress) {
        // Creates a first clip at angle 0 when none exists, so that the value is not written into
        // the throwaway Unit that getCurrentUnit returns for an empty list.
        if (progressValues.isEmpty()) {
            progressValues.add(new Unit());
        }
        // With max 100, a clip starting at 90 and progress 50 gives 180 degrees, so the clip
        // stores a sweep of 90.
        float absEndAngle = getEndAngle(progress);
        getCurrentUnit().setProgress(absEndAngle);
        invalidate();
    }

    public void setAutoInvalidate(boolean autoInvalidate) {
        this.autoInvalidate = autoInvalidate;
        invalidate();
    }

    public void setUpdateListener(UpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    public interface UpdateListener {
        void onUpdateUI();
    }

    @Override
    public void setOrientation(int degree, boolean animation) {
        helper.setOrientation(degree, animation);
    }

    private float getEndAngle(int progress) {
        return 360 * ((float)progress / max);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        RecordProgressButton.SavedState ss = new RecordProgressButton.SavedState(superState);
        // The live list goes into the saved state and is parcelled only when writeToParcel runs.
        ss.progressValues = progressValues;
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        progressValues = ss.progressValues;
    }

    static class SavedState extends BaseSavedState {

        private List<Unit> progressValues;

        public SavedState(Parcel source) {
            super(source);
            progressValues = new ArrayList<>();
            // Reads the clips back after the superclass state, in the order writeToParcel wrote
            // them.
            source.readTypedList(progressValues, Unit.CREATOR);
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeTypedList(progressValues);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * start is an absolute angle from the top; end, despite its name, is the sweep measured from
     * start.
     */
    private static class Unit implements Parcelable {
        private final float start;
        private float end;

        Unit() {
            this(0);
        }

        public Unit(float start) {
            this.start = start;
        }

        /**
         * Absolute end angle, which is where the next add() starts.
         */
        public float getProgress() {
            return start + end;
        }

        public void setProgress(float end) {
            // Turns an absolute angle into a sweep: start 120 with argument 200 stores 80.
            this.end = end - start;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Unit unit = (Unit) o;
            if (Float.compare(unit.start, start) != 0) return false;
            return Float.compare(unit.end, end) == 0;

        }

        @Override
        public int hashCode() {
            int result = (start != 0.0f ? Float.floatToIntBits(start) : 0);
            result = 31 * result + (end != 0.0f ? Float.floatToIntBits(end) : 0);
            return result;
        }

        @Override
        public String toString() {
            return "Unit{" +
                    "start=" + start +
                    ", end=" + end +
                    '}';
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // This order must match the Parcel constructor, which reads start and then end.
            dest.writeFloat(this.start);
            dest.writeFloat(this.end);
        }

        protected Unit(Parcel in) {
            this.start = in.readFloat();
            this.end = in.readFloat();
        }

        public static final Creator<Unit> CREATOR = new Creator<Unit>() {
            @Override
            public Unit createFromParcel(Parcel source) {
                return new Unit(source);
            }

            @Override
            public Unit[] newArray(int size) {
                return new Unit[size];
            }
        };
    }
}
