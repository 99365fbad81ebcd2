/*
 * Keeps one android.graphics.Matrix that pans and zooms the photo ImageView and reports each
 * change to a ScreenScaleChangedListener. Touch input enters through onMultiScroll, onScroll and
 * onUp, and programmatic zooms through zoomImmediately and zoomWithAnimation; these entry points
 * funnel into calcScaleMatrix. calcScaleMatrix applies the step, snaps near 1x, clamps the scale
 * and limits the pan, and then onCurrentMatrixChanged notifies the listener. prevMatrix holds the
 * last accepted matrix so that a step past MAX_ZOOM_SCALE can be rolled back. CalculatorHolder
 * supplies the margins, preview size and aspect ratio used by the pan limits and by tap mapping.
 */
package jp.quatenex.linecamera.android.edit.screenscale;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.Point;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import jp.quatenex.common.android.utils.helper.EndAnimatorListener;
import jp.quatenex.linecamera.android.edit.helper.TickHelper;
import jp.quatenex.linecamera.android.edit.listener.ScreenScaleChangedListener;
import jp.quatenex.linecamera.android.edit.model.Size;

public class ScreenScaleCalculator implements ScreenZoomable {

    public static final int MIN_ZOOM_SCALE = 1;
    /**
     * zoomImmediately clamps its target to at most this value, and a gesture that goes past it is
     * rolled back.
     */
    public static final int MAX_ZOOM_SCALE = 4;

    //マルチタッチ有効距離のしきい値
    private static final int MULTI_TOUCH_AVALIABLE_DISTANCE = 20;
    private final ScreenScaleChangedListener scaleChangedListener;

    //ズームアニメーション
    private ValueAnimator zoomAnimator;
    //計算用マトリクス
    private Matrix currentMatrix = new Matrix();
    /**
     * Last matrix accepted by calcScaleMatrix or setZoomMatrix; calcMinMaxScale copies its scale
     * and translation back when a step goes past MAX_ZOOM_SCALE.
     */
    private Matrix prevMatrix = new Matrix();

    //マージン分だけ移動したデフォルトのMatrixの値
    private float[] defaultMatrixValues = new float[9];

    /**
     * Scratch arrays refilled from the matrices on each step; getScale also overwrites
     * currentMatrixValues.
     */
    private float[] currentMatrixValues = new float[9];
    private float[] prevMatrixValues = new float[9];

    //マルチタッチ実行中かどうか
    private boolean runningScale;
    //最大のスケール率になっているか
    private boolean isMaxScale = false;

    //ズーム吸着の際に使う変数
    private float accumulateScaleForSnap = 1.0f;

    /**
     * Scale sent on the last listener call, compared with the new one to fill isScaleChanged.
     */
    private float prevScale = 1.0f;

    /**
     * Lower scale bound for zoomImmediately and for onUp, and the centring threshold when pan
     * limits are off.
     */
    private float preservedMinScale = 1.0f;
    /**
     * True when the last reported scale was below preservedMinScale; onUp clears it.
     */
    private boolean isPreservedMinScaleApplied = false;

    /**
     * Passed as isMoveLielded for touch gestures. onUp always passes true, so the limits are
     * applied on release whatever this holds.
     */
    private boolean preventMoveOutside = true;

    /**
     * Used in place of preservedMinScale whenever calcScaleMatrix receives coordinates, which
     * covers gestures and zoomImmediately.
     */
    private float minScaleForMultiScroll = 1.0f;

    private final ImageView photoView;
    private final CalculatorHolder calcHolder;


    public ScreenScaleCalculator(CalculatorHolder holder, ScreenScaleChangedListener l, ImageView view) {
        this.calcHolder = holder;
        this.scaleChangedListener = l;
        this.photoView = view;
    }

    //ズーム状態リセット
    public void reset() {
        // Resets the matrix to identity (scale 1, no pan) before notifying, then cancels any
        // running zoom animation so no further frames are applied on top of the reset.
        currentMatrix.reset();
        scaleChangedListener.onResetScale();
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
        }
    }

    //OnScroll時の処理でマルチタッチのスケール操作が動いた場合
    public void onMultiScroll(Point prevMidCoord, Point currMidCoord, float prevDistance, float currDistance) {
        // Set here and cleared only through setRunningScale.
        runningScale = true;
        transform(prevMidCoord, currMidCoord, prevDistance, currDistance, true, preventMoveOutside);
    }

    //OnScroll時の処理でスクロールのみ動いた場合
    public void onScroll(Point prevCoord, Point currCoord) {
        transform(prevCoord, currCoord, 0.0f, 0.0f, false, preventMoveOutside);
    }

    //タッチOFFの処理
    public void onUp() {
        // Null coordinates skip the translate and scale. This call only re-applies the scale clamp
        // and the pan limits, with moves limited and a centring threshold of 1.0, which pulls the
        // image back into place on release.
        transform(null, null, 0.0f, 0.0f, false, true);
        isPreservedMinScaleApplied = false;
        accumulateScaleForSnap = 1.0f;
    }

    //ダブルタップ時などのズーム動作
    public void zoomWithAnimation(final Point prevMidCoord, final float targetScale, final EndAnimatorListener l) {
        //ダブルタップ時は画像のイメージビュー内での補正処理
        if (prevMidCoord != null) {
            // Maps the tap from drawable pixels to view pixels by scaling with preview width over
            // drawable width and then adding the centring margin. Example: a view 1080 wide with a
            // preview 1000 wide and a drawable 2000 wide gives margin 40 and ratio 0.5, so x 600
            // becomes 340.
            int leftMargin  = (photoView.getWidth() - calcHolder.getPreviewSize().width) / 2;
            int topMargin  = (photoView.getHeight() - calcHolder.getPreviewSize().height) / 2;
            float ratio = (float) calcHolder.getPreviewSize().width / (float) photoView.getDrawable().getIntrinsicWidth();
            prevMidCoord.set((int) (prevMidCoord.x * ratio) + leftMargin, (int) (prevMidCoord.y * ratio) + topMargin);
        }
        final float currScale = getScale();
        zoomAnimator = ValueAnimator.ofFloat(currScale, targetScale);
        zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scale = (Float) animation.getAnimatedValue();
                // Zooming in rebuilds from identity each frame, so getScale is 1 and the animated
                // value becomes the absolute scale. prev is the tap point and curr defaults to the
                // view centre, so the tapped point slides to the centre as it grows. Zooming out
                // keeps the matrix and scales about the tap point with no pan.
                if (currScale < targetScale) {
                    currentMatrix.reset();
                    zoomImmediately(prevMidCoord, null, scale, false);
                } else {
                    zoomImmediately(prevMidCoord, prevMidCoord, scale, false);
                }
            }
        });
        if (l != null) {
            zoomAnimator.addListener(l);
        }
        zoomAnimator.setInterpolator(new LinearInterpolator());
        zoomAnimator.start();
    }

    //特別なUIのズーム時などのズーム動作（終着点のみ）
    @Override
    public void zoomImmediately(float targetScale) {
        zoomImmediately(targetScale, false);
    }

    //特別なUIのズーム時などのズーム動作（終着点のみ）
    public void zoomImmediately(float targetScale, boolean isMoveRejected) {
        zoomImmediately(null, null, targetScale, isMoveRejected);
    }

    //拡縮変換
    public void zoomImmediately(Point prevCoord, Point currCoord, float targetScale, boolean isMoveRejected) {
        if (!checkTransformableStatus()) {
            return;
        }
        float currentScale = getScale();
        //スケールを最小・最大の範囲に収める
        if (targetScale < preservedMinScale) {
            targetScale = preservedMinScale;
        } else if (targetScale > MAX_ZOOM_SCALE) {
            targetScale = MAX_ZOOM_SCALE;
        }
        // Relative factor applied on top of the current matrix: at scale 2, a target of 3 gives
        // 1.5.
        float scale = targetScale / currentScale;
        // Missing points default to the view centre, so calcScaleMatrix always gets coordinates
        // here, always with pan limits on and snapping off; isMoveRejected reaches only the
        // listener.
        Point point = currCoord == null ? new Point(photoView.getWidth() / 2, photoView.getHeight() / 2) : currCoord;
        Point prev = prevCoord == null ? new Point(photoView.getWidth() / 2, photoView.getHeight() / 2) : prevCoord;
        calcScaleMatrix(prev, point, scale, true, false);
        onCurrentMatrixChanged(true, isMoveRejected);
    }

    //現在のマトリクスが変化した場合の通知
    private void onCurrentMatrixChanged(boolean isMultiScroll, boolean isMoveRejected) {
        // While isMaxScale is set, the reported scale is MAX_ZOOM_SCALE even though the matrix was
        // rolled back to the previous scale.
        float scale = isMaxScale ? (float) ScreenScaleCalculator.MAX_ZOOM_SCALE : getScale();
        boolean isScaleChanged = false;
        if (isMultiScroll) {
            // Only multi-touch and zoom calls can report a scale change; single-finger pans always
            // report false.
            isScaleChanged = prevScale != scale;
        }
        scaleChangedListener.onCurrentScaleMatrixChanged(currentMatrix, scale, isScaleChanged, isMoveRejected);
        // Updated after the listener call, so a getPreservedMinScaleAppliedFlag call made from
        // inside the listener still sees the previous value.
        isPreservedMinScaleApplied = scale < preservedMinScale;
        prevScale = scale;
    }

    //移動などの拡縮
    private void transform(Point prevCoord,Point currCoord,float prevDistance, float currDistance, boolean isMultiScroll, boolean isMoveLielded) {
        if (!checkTransformableStatus()) {
            return;
        }
        //マルチタッチ+スクロール
        if(currDistance > MULTI_TOUCH_AVALIABLE_DISTANCE) {
            float scale = currDistance / prevDistance;
            calcScaleMatrix(prevCoord, currCoord, scale, isMoveLielded, true);
        }
        //シングルタッチスクロール
        else {
            calcScaleMatrix(prevCoord, currCoord, 1, isMoveLielded, true);
        }
        onCurrentMatrixChanged(isMultiScroll, false);
    }

    //画像が表示されている時のみ反応させるためのチェックメソッド
    private boolean checkTransformableStatus() {
        return photoView != null;
    }

    //拡縮
    private void calcScaleMatrix(Point prevMidCoord, Point currMidCoord, float distanceRatio, final boolean isMoveLielded, boolean tick) {
        //座標が渡された場合のみ移動と拡縮を適用する
        if(prevMidCoord != null) {
            // Pans by the midpoint's movement first and then scales about the new midpoint, so the
            // content under the fingers stays under them.
            currentMatrix.postTranslate(currMidCoord.x - prevMidCoord.x, currMidCoord.y - prevMidCoord.y);
            currentMatrix.postScale(distanceRatio, distanceRatio, currMidCoord.x, currMidCoord.y);
        }
        getDefaultMatrix().getValues(defaultMatrixValues);
        currentMatrix.getValues(currentMatrixValues);
        prevMatrix.getValues(prevMatrixValues);

        // onUp passes no coordinates and uses preservedMinScale; any call with coordinates uses
        // minScaleForMultiScroll.
        float minScale = preservedMinScale;

        //座標が渡された場合はマルチスクロール用の最小倍率を使う
        if (prevMidCoord != null) {
            minScale = minScaleForMultiScroll;
        }

        //マルチタッチ等でスケールが変化した際の処理はこちらを通す。
        calcMinMaxScale(currentMatrixValues, prevMatrixValues, minScale, tick);

        //画面移動制限
        calcMatrixLimit(defaultMatrixValues, currentMatrixValues, isMoveLielded, isMoveLielded ? 1.0f : preservedMinScale);
        // Writes the clamped values back and copies them into prevMatrix, so this becomes the
        // state that a later over-max step rolls back to. With pan limits on, scales below 1.0 are
        // centred; with them off, only scales below preservedMinScale are centred.
        currentMatrix.setValues(currentMatrixValues);
        prevMatrix.set(currentMatrix);
    }

    //画面外に行かないようにするための処理
    private void calcMatrixLimit(float[] defaultMatrixValues, float[] currentMatrixValues, boolean isMoveRejected, float centerLockScale) {
        // Example for the recentered offset: width 1000 at scale 0.8 gives transX 100. Height 1600
        // gives transY 1600*0.2/2 = 160.
        if (currentMatrixValues[Matrix.MSCALE_X] < centerLockScale) {
            //画像の中央に戻す処理
            currentMatrixValues[Matrix.MTRANS_X] = photoView.getWidth() * (1 - currentMatrixValues[Matrix.MSCALE_X]) / 2.0f;
            currentMatrixValues[Matrix.MTRANS_Y] = photoView.getHeight() * (1 - currentMatrixValues[Matrix.MSCALE_Y]) / 2.0f;
        } else {
            // Above the centring threshold, the pan is limited only when moves are rejected;
            // otherwise the translation stays as the gesture left it.
            if (isMoveRejected) {
                int imageViewWidth = photoView.getWidth();
                int imageViewHeight = photoView.getHeight();
                // The default matrix has scale 1, so this is the view size times the zoom: 1080
                // wide at scale 2 gives 2160.
                float XLimitSize = imageViewWidth / defaultMatrixValues[Matrix.MSCALE_X] * currentMatrixValues[Matrix.MSCALE_X];
                float YLimitSize = imageViewHeight / defaultMatrixValues[Matrix.MSCALE_Y] * currentMatrixValues[Matrix.MSCALE_Y];
                float marginSizeW = calcHolder.getLeftMargin() * currentMatrixValues[Matrix.MSCALE_X];
                float marginSizeH = calcHolder.getTopMargin() * currentMatrixValues[Matrix.MSCALE_Y];
                // Caps the translation by the margin scaled with the zoom: a margin of 40 at scale
                // 2 caps transX at 40 − 80 = −40.
                if (currentMatrixValues[Matrix.MTRANS_X] + marginSizeW > defaultMatrixValues[Matrix.MTRANS_X]) {
                    currentMatrixValues[Matrix.MTRANS_X] = defaultMatrixValues[Matrix.MTRANS_X] - marginSizeW;
                }
                if (currentMatrixValues[Matrix.MTRANS_Y] + marginSizeH > defaultMatrixValues[Matrix.MTRANS_Y]) {
                    currentMatrixValues[Matrix.MTRANS_Y] = defaultMatrixValues[Matrix.MTRANS_Y] - marginSizeH;
                }
                //ズーム制約
                Size previewSize = calcHolder.getPreviewSize();
                float ratio = calcHolder.getCurrentAspectRatio();
                float rejectX = 0f;
                float rejectY = 0f;
                // The floor on translation depends on the aspect ratio. Below 1, the X floor comes
                // from the preview width and margins and the Y floor from the view height; above 1
                // the two swap; at exactly 1 both come from the view. Example below 1: preview
                // width 1000, margin 40 and scale 2 give rejectX = (1000 − 2000) − 80 + 40 =
                // −1040, so transX stays within −1040..−40.
                if (ratio < 1) {
                    rejectX = (previewSize.width - previewSize.width * currentMatrixValues[Matrix.MSCALE_X]) - marginSizeW + calcHolder.getLeftMargin();
                    rejectY = imageViewHeight - YLimitSize;
                } else if (ratio > 1){
                    rejectX = imageViewWidth - XLimitSize;
                    rejectY = (previewSize.height - previewSize.height * currentMatrixValues[Matrix.MSCALE_Y]) - marginSizeH + calcHolder.getTopMargin();
                } else {
                    rejectX = imageViewWidth - XLimitSize;
                    rejectY = imageViewHeight - YLimitSize;
                }
                // The floor is applied after the cap, so when the two cross, the floor wins.
                if (currentMatrixValues[Matrix.MTRANS_X] < rejectX) {
                    currentMatrixValues[Matrix.MTRANS_X] = rejectX;
                }
                if (currentMatrixValues[Matrix.MTRANS_Y] < rejectY) {
                    currentMatrixValues[Matrix.MTRANS_Y] = rejectY;
                }
            }
        }
    }

    //外部から渡されたマトリクスをズーム状態として設定する
    public void setZoomMatrix(Matrix matrix, boolean isMaxScale) {
        if (!checkTransformableStatus()) {
            return;
        }
        // Syncing prevMatrix makes this matrix the rollback target, and passing isMultiScroll true
        // lets the listener see whether the scale changed.
        this.isMaxScale = isMaxScale;
        currentMatrix.set(matrix);
        prevMatrix.set(currentMatrix);
        onCurrentMatrixChanged(true, false);
    }

    //ズーム吸着と最小・最大スケールの制限
    private void calcMinMaxScale(float[] currentMatrixValues, float[] prevMatrixValues, float minScale, boolean tick) {
        // Snapping runs only for gestures (tick) and only when the minimum allows going below 1.
        // When TickHelper.checkZoomTick accepts the scale against 1.0 with 0.07, the scale is
        // multiplied into accumulateScaleForSnap, and only when that product also passes is the
        // scale set to exactly 1. A step that fails resets the product to 1.
        if (tick && preservedMinScale < 1.0f && TickHelper.checkZoomTick(1.0f, currentMatrixValues[Matrix.MSCALE_X], 0.07f)) {
            accumulateScaleForSnap *= currentMatrixValues[Matrix.MSCALE_X];
            if (TickHelper.checkZoomTick(1.0f, accumulateScaleForSnap, 0.07f)) {
                currentMatrixValues[Matrix.MSCALE_X] = 1.0f;
                currentMatrixValues[Matrix.MSCALE_Y] = 1.0f;
            }
        } else {
            accumulateScaleForSnap = 1.0f;
        }
        // Clamps both axes to the minimum, using the X scale as the measure.
        if (currentMatrixValues[Matrix.MSCALE_X] < minScale) {
            currentMatrixValues[Matrix.MSCALE_X] = minScale;
            currentMatrixValues[Matrix.MSCALE_Y] = minScale;
        }
        // Past the maximum the step is undone rather than clamped: scale and translation return to
        // prevMatrix's values, and isMaxScale stays set for reporting.
        isMaxScale = currentMatrixValues[Matrix.MSCALE_X] > MAX_ZOOM_SCALE;
        if (isMaxScale) {
            currentMatrixValues[Matrix.MSCALE_X] = prevMatrixValues[Matrix.MSCALE_X];
            currentMatrixValues[Matrix.MSCALE_Y] = prevMatrixValues[Matrix.MSCALE_Y];
            currentMatrixValues[Matrix.MTRANS_X] = prevMatrixValues[Matrix.MTRANS_X];
            currentMatrixValues[Matrix.MTRANS_Y] = prevMatrixValues[Matrix.MTRANS_Y];
        }
    }

    //デフォルトのMatrix（左・上マージン分だけ移動）
    private Matrix getDefaultMatrix() {
        // Built fresh on each call as identity shifted by the holder's margins, so its scale
        // entries are 1 and its translation equals the margins.
        Matrix defaultMatrix = new Matrix();
        defaultMatrix.postTranslate(calcHolder.getLeftMargin(), calcHolder.getTopMargin());
        return defaultMatrix;
    }

    //ズーム情報を保持
    public Matrix getCurrentScaleMatrix() {
        // Returns the live internal matrix, so a caller that changes it changes the zoom state
        // directly.
        return currentMatrix;
    }

    public void setCurrentScaleMatrix(Matrix m) {
        // Copies into the current matrix without updating prevMatrix or notifying the listener,
        // unlike setZoomMatrix.
        currentMatrix.set(m);
    }

    //現在のズーム率を取得
    @Override
    public float getScale() {
        // Refills currentMatrixValues, then returns the larger of the two axis scales.
        currentMatrix.getValues(currentMatrixValues);
        float scaleX = currentMatrixValues[Matrix.MSCALE_X];
        float scaleY = currentMatrixValues[Matrix.MSCALE_Y];
        return Math.max(scaleX, scaleY);
    }

    //マルチタッチ＋スクロールが同時に発火しているかのチェック
    public boolean isRunningScale() {
        return runningScale;
    }

    public void setRunningScale(boolean isMultiTouch) {
        runningScale = isMultiTouch;
    }

    //最小スケールの設定
    public void setPreservedMinScale(float scale) {
        // Also resets prevScale, so the next report compares against this minimum.
        preservedMinScale = scale;
        prevScale = scale;
    }

    @Override
    public float getPreservedMinScale() {
        return preservedMinScale;
    }

    @Override
    public boolean getPreservedMinScaleAppliedFlag() {
        return isPreservedMinScaleApplied;
    }

    //画面外への移動制限のON/OFF
    public void setPreventMoveOutside(boolean preventMoveOutside) {
        this.preventMoveOutside = preventMoveOutside;
    }

    //マルチタッチでズームの最小倍率を設定
    public void setMinScaleForMultiScroll(float scale) {
        minScaleForMultiScroll = scale;
    }

    /**
     * Supplies the margins around the preview inside the view, the preview size and its aspect
     * ratio, all read on each pan-limit check and each tap mapping.
     */
    public interface CalculatorHolder {
        int getLeftMargin();
        int getTopMargin();
        Size getPreviewSize();
        float getCurrentAspectRatio();
    }
}
