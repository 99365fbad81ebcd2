/*
 * A square view, 30% of the shorter screen side, that previews the area around a point. It redraws
 * the source image, the current stamp and the touch operation overlay, shifted so that (previewX,
 * previewY) sits at its centre. show and hide post runnables on the view and cancel pending ones,
 * so only the latest request takes effect; hide fades the view out after a delay. When shown while
 * the finger is over it, the view slides to the other top corner with a translate animation and
 * then re-anchors through RelativeLayout parameters, whose ALIGN_PARENT rules apply only inside a
 * RelativeLayout parent.
 */
package jp.quatenex.linecamera.android.edit.beauty;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.helper.AlphaAnimationHelper;
import jp.quatenex.linecamera.android.common.skin.SkinHelper;
import jp.quatenex.linecamera.android.edit.stamp.StampObject;

/**
 * 보정 필터를 위해 미니맵을 확대하여 보여주는 view.
 * 
 */
public class TouchBeautyPreviewMinimap extends View {
	protected ImageView sourceImageView;
	private StampObject stampObject;
	
	protected float previewX;
	protected float previewY;
	private float fingerX;
	private float fingerY;
	private TouchOperationView touchOperationView;
	
	private Paint borderPaint = new Paint();
	private Rect boundsInScreen = new Rect();

	protected final Matrix imageMatrix = new Matrix(); // cache only.
	/**
	 * Tracks which corner boundsInScreen describes; it starts at top-left to match the bounds set
	 * in the constructor.
	 */
	private Position currentPosition = Position.TOP_LEFT;
	private float[] tempXY = new float[2];
	protected final int minimapLength;
	protected final float minimapHalfLength;
	private int bgColor;
	
	/**
	 * Fades the view out; hide posts it with a 300 ms delay.
	 */
	private Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			AlphaAnimationHelper.show(TouchBeautyPreviewMinimap.this, false, true, 300);
		}
	};
	
	/**
	 * Makes the view visible, then moves it away if the last finger position lies inside its
	 * screen bounds, and otherwise just redraws.
	 */
	private Runnable showRunnable = new Runnable() {
		@Override
		public void run() {
			TouchBeautyPreviewMinimap.this.setVisibility(View.VISIBLE);
			if (isTouchOverMinimap((int) fingerX, (int) fingerY)) {
				moveToNextPosition();
			} else {
				invalidate();
			}
		}
	};

	
	public TouchBeautyPreviewMinimap(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// On a 1080x1920 screen the side is (int)(1080*0.3) = 324 px, and the half length is 162.
		minimapLength = (int)(Math.min(dm.widthPixels, dm.heightPixels) * 0.3);
		minimapHalfLength = minimapLength / 2f;
		
		boundsInScreen.set(0, 0, minimapLength, minimapLength);
		bgColor = SkinHelper.getDefaultImageBgColor();
		
		borderPaint.setColor(Color.WHITE);
		borderPaint.setStyle(Paint.Style.STROKE);
		float borderWidth = context.getResources().getDimensionPixelSize(R.dimen.beauty_touch_preview_minimap_border);
		borderPaint.setStrokeWidth(borderWidth);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
		// The view is always measured square at minimapLength, ignoring the parent's measure
		// specs.
		setMeasuredDimension(minimapLength, minimapLength);			
	}
	
	public void setSourceImageView(ImageView sourceImageView) {
		this.sourceImageView = sourceImageView;
	}
	
	public void setStampObject(StampObject stampObject) {
		this.stampObject = stampObject;
		
		if (stampObject != null) {
			// getScaledCenter fills tempXY, and the minimap is shown at once (delay 0), centred on
			// the stamp.
			stampObject.getScaledCenter(tempXY);
			show(tempXY[0], tempXY[1], 0);
		}
	}
	
	public void setTouchOperationView(TouchOperationView touchOperationView) {
		this.touchOperationView = touchOperationView;
	}

	public void setMatrix(Matrix matrix) {
		imageMatrix.set(matrix);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawColor(bgColor);
		
		// draw scaled image source
		if(sourceImageView != null) {
			canvas.save();
			
			//////////////////////
			// scale image
			/////////////////////
			canvas.translate(-previewX + minimapHalfLength, -previewY + minimapHalfLength);
			
			Drawable sourceDrawable = sourceImageView.getDrawable();
			if (sourceDrawable != null) {
				// The nested save limits imageMatrix to the source drawable, so the stamp and the
				// operation overlay are drawn with only the translation.
				canvas.save();
				canvas.concat(imageMatrix);
				sourceDrawable.draw(canvas);
				canvas.restore();
			}
			
			/////////////////////
			// draw sticker
			////////////////////
			if (stampObject != null) {
				stampObject.drawStamp(canvas);
			}

			/////////////////////
			// draw operation
			////////////////////
			if (touchOperationView != null) {
				touchOperationView.draw(canvas);
			}
			
			// The border is drawn after this restore, so it stays at the view edges instead of
			// being shifted.
			canvas.restore();

			//////////////////////
			// draw border
			//////////////////////
			canvas.drawRect(0, 0, minimapLength, minimapLength, borderPaint);

		}
	}

	
	public void hide() {
		invalidate();
		
		// A show call within the 300 ms delay removes this pending fade, which keeps the view up.
		removeCallbacks(showRunnable);
		removeCallbacks(hideRunnable);
		postDelayed(hideRunnable, 300);
	}
	
	public void hideImmediately() {
		// Pending runnables are cancelled before hiding, so a queued show cannot make the view
		// visible again.
		removeCallbacks(showRunnable);
		removeCallbacks(hideRunnable);
		setVisibility(View.GONE);
	}
	
	public void show(float x, float y, long firstShowDelay) {
		previewX = x;
		previewY = y;
		
		// -1 marks a call that only updates the preview point while hidden. When the view is
		// already visible, the call falls through and redraws.
		if (firstShowDelay == -1 && this.getVisibility() != View.VISIBLE) {
			// update preview x, y only.
			return;
		}

		// A positive delay first clears any running view animation.
		if (firstShowDelay > 0) {
			clearAnimation();
		}

		removeCallbacks(showRunnable);
		removeCallbacks(hideRunnable);
		// Runs at once when the delay is 0 or the view is already visible; otherwise it waits
		// firstShowDelay ms.
		if (firstShowDelay == 0 || this.getVisibility() == View.VISIBLE) {
			showRunnable.run();
		} else {
			postDelayed(showRunnable, firstShowDelay);
		}
	}
	
	
	/**
	 * Stored for the overlap test in showRunnable; storing it does not move the view by itself.
	 */
	public void setFingerPosition(float x, float y) {
		fingerX = x;
		fingerY = y;
	}
	
	private boolean isTouchOverMinimap(int x, int y) {
		return boundsInScreen.contains(x, y);
	}
	
	public void moveToNextPosition() {
		// Requests are ignored while a slide is running, so repeated shows cannot start
		// overlapping animations.
		if (bAnimationing) {
			return;
		}
		View parent = (View) getParent();
		float startX = 0;
		float endX = 0;
		// From TOP_LEFT the view slides right by the parent width minus its own width, and from
		// TOP_RIGHT it slides left by the same amount; with parent width 1080 and side 324, that
		// is 756 px.
		if (currentPosition == Position.TOP_LEFT) {
			startX = 0;
			endX = parent.getWidth() - boundsInScreen.width();
		} else if (currentPosition == Position.TOP_RIGHT) {
			startX = 0;
			endX = -(parent.getWidth() - boundsInScreen.width());
		}
		
		final TranslateAnimation transAnim = new TranslateAnimation(startX, endX, 0, 0);
		final AnimationSet animSet = new AnimationSet(false);
		animSet.addAnimation(transAnim);
		animSet.setDuration(300);
		animSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				bAnimationing = true;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The translation is only visual. Switching the layout params moves the view for
				// real, and only then is the animation cleared.
				animation.setAnimationListener(null);
				
				if (currentPosition == Position.TOP_LEFT) {
					moveToRight();
				} else if (currentPosition == Position.TOP_RIGHT) {
					moveToLeft();
				}
				clearAnimation();
				bAnimationing = false;
			}
		});
		
		startAnimation(animSet);
	}
	
	/**
	 * Set when the slide starts and cleared when it ends; moveToNextPosition checks it before
	 * starting a new slide.
	 */
	private volatile boolean bAnimationing = false;
	
	private void moveToLeft() {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(boundsInScreen.width(),
				boundsInScreen.height());
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		setLayoutParams(lp);
		setBoundsInScreen(Position.TOP_LEFT);
	}
	
	private void moveToRight() {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(boundsInScreen.width(),
				boundsInScreen.height());
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		setLayoutParams(lp);
		setBoundsInScreen(Position.TOP_RIGHT);
	}
	
	/**
	 * Keeps boundsInScreen in step with the corner, so the next overlap test uses the new
	 * position. The TOP_RIGHT bounds depend on the parent's current width.
	 */
	private void setBoundsInScreen(Position position) {
		View parent = (View)getParent();
		int parentWidth = parent.getWidth();
		switch (position) {
		case TOP_LEFT:
			boundsInScreen.set(0, 0, minimapLength, minimapLength);
			break;
		case TOP_RIGHT:
			// With parent width 1080 and side 324, the right corner bounds are (756,0)-(1080,324).
			boundsInScreen.set(parentWidth - minimapLength, 0, parentWidth, minimapLength);
			break;
		}
		currentPosition = position;
	}
	
	enum Position {
		TOP_LEFT,
		TOP_RIGHT
	}
}
