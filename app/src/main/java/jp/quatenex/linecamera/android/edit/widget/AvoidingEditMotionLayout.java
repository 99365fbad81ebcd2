/*
 * Keeps two child views from sitting under a finger during a motion-edit drag by sliding whichever
 * child contains the touch point to the other side of this FrameLayout. Each move is a
 * TranslateAnimation; when it ends, the child's gravity and margins are rewritten so its real
 * layout matches the animated spot. Per-child direction fields and "bounds at start" rectangles
 * are shared by both move methods, so the two children never slide in opposite directions at once.
 * onLayout also corrects the second child's margin when the children overlap or drift too far
 * apart.
 */
package jp.quatenex.linecamera.android.edit.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import jp.quatenex.common.android.utils.helper.EndAnimationListener;
import jp.quatenex.linecamera.android.edit.listener.OnEditMotionListener;

/**
 * 모션 편집 조작중에 터치 위치를 피해 두 자식 레이아웃을 좌우로 이동시키는 레이아웃
 */
public class AvoidingEditMotionLayout extends FrameLayout implements OnEditMotionListener {

	/**
	 * Length in ms of each slide animation.
	 */
	private final static long ANIM_DURATION = 150L;

	/**
	 * Bounds of the first child when its slide began. A TranslateAnimation does not change
	 * getLeft()/getRight(), so repeated scroll events during the slide see equal bounds and are
	 * ignored. It is emptied one message after the slide ends.
	 */
	private Rect prevFirstLayoutRect = new Rect();
	/**
	 * Direction of the first child's slide in progress, or NONE when idle; checkAnimatable reads
	 * it.
	 */
	private AnimateDirection firstLayoutAniDirection = AnimateDirection.NONE;

	private Rect prevSecondLayoutRect = new Rect();
	private AnimateDirection secondLayoutAniDirection = AnimateDirection.NONE;

	public AvoidingEditMotionLayout(Context context) {
		super(context);
	}

	public AvoidingEditMotionLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AvoidingEditMotionLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Largest gap in px kept between the children when the second child is left-gravity.
	 */
	private static final int RELAYOUT_GAP = 50;

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// anim 처리후 re-layout될때 간격을 지정된값 이하로 (RELAYOUT_GAP px) 유지하기 위해 별도로 처리
		super.onLayout(changed, left, top, right, bottom);

		// Only the first two children take part; any further children are laid out normally.
		if (getChildCount() >= 2) {
			View firstLayout = getChildAt(0);
			View secondLayout = getChildAt(1);

			if (needRePositioning(firstLayout, secondLayout)) {
				rePositionSecondLayout(firstLayout, secondLayout);
			}
		}
	}

	/**
	 * True only when both children are visible and overlap, or the second is left-gravity and
	 * separated by more than RELAYOUT_GAP. Example: first right edge 220, second left edge 300
	 * gives a gap of 80 > 50, so this returns true.
	 */
	private boolean needRePositioning(View firstLayout, View secondLayout) {

		if (firstLayout.getVisibility() == View.VISIBLE && secondLayout.getVisibility() == View.VISIBLE) {
			// 레이아웃이 서로 겹치는 경우
			if (firstLayout.getRight() > secondLayout.getLeft()) {
				return true;
			}

			if ((((LayoutParams)secondLayout.getLayoutParams()).gravity & Gravity.LEFT) == Gravity.LEFT) {
				// 레아아웃간 간격이 맥시멈일때만 채크
				return secondLayout.getLeft() - firstLayout.getRight() > RELAYOUT_GAP;
			}
		}

		return false;
	}

	private void rePositionSecondLayout(final View firstLayout, final View secondLayout) {

		LayoutParams lp = (LayoutParams) secondLayout.getLayoutParams();
		// Puts the second child's left edge exactly at the first child's width plus the first
		// child's left margin.
		lp.leftMargin = firstLayout.getWidth() + ((LayoutParams) firstLayout.getLayoutParams()).leftMargin;

		secondLayout.setLayoutParams(lp);

		// 잠시 숨긴 뒤 다음 메시지 처리시 다시 표시
		secondLayout.setVisibility(View.GONE);
		secondLayout.invalidate();

		new Handler().post(new Runnable() {

			@Override
			public void run() {
				secondLayout.setVisibility(View.VISIBLE);
				secondLayout.invalidate();
			}
		});
	}
	/**
	 * Both moves get the same point; each one returns at once unless the point falls inside its
	 * own child.
	 */
	@Override
	public void onMotionScroll(Point coord) {
		if (getVisibility() == View.VISIBLE && getChildCount() >= 2) {
			moveFirstLayout(getChildAt(0), getChildAt(1), coord, true);
			moveSecondLayout(getChildAt(0), getChildAt(1), coord, true);
		}
	}

	@Override
	public void onMotionReset() {
		if (getChildCount() >= 2) {
			resetButtonsPosition(getChildAt(0), getChildAt(1));
		}
	}

	/**
	 * A GONE view cannot animate, so the listener runs at once with a null animation and the
	 * layout params are still applied. Fill-after keeps the moved image in place until the end
	 * listener commits the new params.
	 */
	private void runAnimation(View targetView, float toXDelta, long duration, EndAnimationListener listener) {
		if (targetView.getVisibility() == View.GONE) {
			listener.onAnimationEnd(null);
		} else {
			TranslateAnimation transAnim = new TranslateAnimation(0, toXDelta, 0, 0);
			transAnim.setDuration(duration);
			transAnim.setZAdjustment(Animation.ZORDER_TOP);
			transAnim.setFillEnabled(true);
			transAnim.setFillAfter(true);
			transAnim.setAnimationListener(listener);

			targetView.startAnimation(transAnim);
		}
	}

	private void moveFirstLayout(final View firstLayout, final View secondLayout, Point touchCoord, boolean directCall) {
		if (firstLayout.getVisibility() != View.VISIBLE) {
			return;
		}

		Rect layoutRect = new Rect(firstLayout.getLeft(), firstLayout.getTop(), firstLayout.getRight(), firstLayout.getBottom());
		if (layoutRect.equals(prevFirstLayoutRect)) {
			return;
		} else if (!layoutRect.contains(touchCoord.x, touchCoord.y)) {
			return;
		}

		LayoutParams firstLayoutLp = (LayoutParams)firstLayout.getLayoutParams();
		LayoutParams secondLayoutLp = (LayoutParams)secondLayout.getLayoutParams();
		// True when the first child no longer sits at its left margin, meaning it was already slid
		// right, so it slides back left.
		final boolean isReverse = firstLayout.getLeft() - firstLayoutLp.leftMargin != 0;

		float toXDelta;
		if (isReverse) {
			toXDelta = -(getWidth() - firstLayout.getWidth() - secondLayout.getWidth());
		} else {
			// Moves the first child up against the second child's left edge. Example: parent 720,
			// first width 200 with left margin 20, second width 200 with right margin 20 gives
			// 720-200-20-200-20 = 280 px to the right.
			toXDelta = getWidth() - firstLayout.getWidth() - firstLayoutLp.leftMargin - secondLayout.getWidth() - secondLayoutLp.rightMargin;
			// If the children touch, the second child is pushed aside first, using its own
			// top-left corner as the point so its contains check passes. The false flag stops it
			// from calling back here.
			if (directCall && firstLayout.getRight() + firstLayoutLp.rightMargin == secondLayout.getLeft()) {
				moveSecondLayout(firstLayout, secondLayout, new Point(secondLayout.getLeft(), secondLayout.getTop()), false);
			}
		}

		firstLayoutAniDirection = getAnimDirction(toXDelta);
		// When the second child is already sliding the other way, the first is not animated.
		// Instead the second child's params are committed at once with this isReverse and its
		// direction is cleared.
		if (!checkAnimatable()) {
			setSecondLayoutParam(firstLayout, secondLayout, isReverse);
			secondLayoutAniDirection = AnimateDirection.NONE;
			return;
		}

		prevFirstLayoutRect.set(layoutRect);

		runAnimation(firstLayout, toXDelta, ANIM_DURATION, new EndAnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// The reset is posted so the bounds guard still blocks scroll events for the rest
				// of the current message.
				setFirstLayoutParam(firstLayout, secondLayout, isReverse);
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						firstLayoutAniDirection = AnimateDirection.NONE;
						prevFirstLayoutRect.setEmpty();
					}
				});
			}
		});
	}

	private void moveSecondLayout(final View firstLayout, final View secondLayout, Point touchCoord, boolean directCall) {
		if (secondLayout.getVisibility() != View.VISIBLE) {
			return;
		}

		Rect layoutRect = new Rect(secondLayout.getLeft(), secondLayout.getTop(), secondLayout.getRight(), secondLayout.getBottom());
		if (layoutRect.equals(prevSecondLayoutRect)) {
			return;
		} else if (!layoutRect.contains(touchCoord.x, touchCoord.y)) {
			return;
		}

		LayoutParams firstLayoutLp = (LayoutParams)firstLayout.getLayoutParams();
		LayoutParams secondLayoutLp = (LayoutParams)secondLayout.getLayoutParams();
		// True when the second child's right edge plus its right margin is not flush with this
		// layout's width, meaning it was already slid left.
		final boolean isReverse = secondLayout.getRight() + secondLayoutLp.rightMargin != getWidth();

		float toXDelta;
		if (isReverse) {
			toXDelta = getWidth() - firstLayout.getWidth() - secondLayout.getWidth();
		} else {
			// Mirror of the first child's forward case: slides the second child left until it
			// touches the first child.
			toXDelta = -(getWidth() - firstLayout.getWidth() - firstLayoutLp.leftMargin - secondLayout.getWidth() - secondLayoutLp.rightMargin);
			if (directCall && secondLayout.getLeft() == firstLayout.getRight()) {
				moveFirstLayout(firstLayout, secondLayout, new Point(firstLayout.getLeft(), firstLayout.getTop()), false);
			}
		}

		secondLayoutAniDirection = getAnimDirction(toXDelta);
		if (!checkAnimatable()) {
			setFirstLayoutParam(firstLayout, secondLayout, isReverse);
			firstLayoutAniDirection = AnimateDirection.NONE;
			return;
		}

		prevSecondLayoutRect.set(layoutRect);

		runAnimation(secondLayout, toXDelta, ANIM_DURATION, new EndAnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				setSecondLayoutParam(firstLayout, secondLayout, isReverse);
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						secondLayoutAniDirection = AnimateDirection.NONE;
						prevSecondLayoutRect.setEmpty();
					}

				});
			}
		});
	}

	/**
	 * Clears the finished animation and anchors the first child either on the left with no right
	 * margin, or on the right with a right margin equal to the second child's width plus its right
	 * margin.
	 */
	private void setFirstLayoutParam(View firstLayout, View secondLayout, boolean isReverse) {
		firstLayout.clearAnimation();
		LayoutParams firstLayoutLp = (LayoutParams)firstLayout.getLayoutParams();
		LayoutParams secondLayoutLp = (LayoutParams)secondLayout.getLayoutParams();
		if (isReverse) {
			setGravity(firstLayoutLp, Gravity.LEFT);
			firstLayoutLp.rightMargin = 0;
		} else {
			setGravity(firstLayoutLp, Gravity.RIGHT);
			firstLayoutLp.rightMargin = secondLayout.getWidth() + secondLayoutLp.rightMargin;
		}
		firstLayout.setLayoutParams(firstLayoutLp);
	}

	/**
	 * Clears the finished animation and anchors the second child either on the right with no left
	 * margin, or on the left just after the first child.
	 */
	private void setSecondLayoutParam(View firstLayout, View secondLayout, boolean isReverse) {
		secondLayout.clearAnimation();
		LayoutParams firstLayoutLp = (LayoutParams)firstLayout.getLayoutParams();
		LayoutParams secondLayoutLp = (LayoutParams)secondLayout.getLayoutParams();
		if (isReverse) {
			setGravity(secondLayoutLp, Gravity.RIGHT);
			secondLayoutLp.leftMargin = 0;
		} else {
			setGravity(secondLayoutLp, Gravity.LEFT);
			secondLayoutLp.leftMargin = firstLayout.getWidth() + firstLayoutLp.leftMargin;
		}
		secondLayout.setLayoutParams(secondLayoutLp);
	}

	/**
	 * False only when both children have a direction and the two directions differ.
	 */
	private boolean checkAnimatable() {
		return firstLayoutAniDirection == AnimateDirection.NONE
				|| secondLayoutAniDirection == AnimateDirection.NONE
				|| firstLayoutAniDirection == secondLayoutAniDirection;
	}

	private AnimateDirection getAnimDirction(float toXDelta) {
		return toXDelta > 0 ? AnimateDirection.TO_RIGHT : toXDelta < 0 ? AnimateDirection.TO_LEFT : AnimateDirection.NONE;
	}

	/**
	 * Puts the first child back at the left and the second at the right. It does not touch running
	 * animations or the direction fields.
	 */
	public void resetButtonsPosition(View firstLayout, View secondLayout) {
		LayoutParams firstLayoutLp = (LayoutParams)firstLayout.getLayoutParams();
		setGravity(firstLayoutLp, Gravity.LEFT);
		firstLayoutLp.rightMargin = 0;
		firstLayout.setLayoutParams(firstLayoutLp);

		LayoutParams secondLayoutLp = (LayoutParams)secondLayout.getLayoutParams();
		setGravity(secondLayoutLp, Gravity.RIGHT);
		secondLayoutLp.leftMargin = 0;
		secondLayout.setLayoutParams(secondLayoutLp);
	}

	/**
	 * Replaces the horizontal gravity and keeps TOP or BOTTOM. Any other vertical gravity is
	 * dropped, leaving only hGravity.
	 */
	private void setGravity(LayoutParams params, int hGravity) {
		if ((params.gravity & Gravity.TOP) == Gravity.TOP) {
			params.gravity = Gravity.TOP | hGravity;
		} else if ((params.gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
			params.gravity = Gravity.BOTTOM | hGravity;
		} else {
			params.gravity = hGravity;
		}
	}

	private enum AnimateDirection {
		NONE, TO_RIGHT, TO_LEFT
	}
}
