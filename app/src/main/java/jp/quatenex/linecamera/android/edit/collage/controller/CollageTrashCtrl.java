/*
 * A trash icon placed in the edit layout's parent view at bottom centre, hidden until a drag
 * starts. Callers show it, test drag points with isInTrashArea, flip its selected look with
 * changeTrashImage, and on a drop run the delete animation on the dragged view. The animation
 * hides the trash when it ends. bringToFront keeps the icon above other children and attaches it
 * again if it has no parent.
 */
package jp.quatenex.linecamera.android.edit.collage.controller;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.edit.model.EditLayoutHolder;

/**
 * The trash area shown at the bottom of the collage while a photo is dragged; dropping the photo
 * on it deletes the photo.
 */
public class CollageTrashCtrl {
	/**
	 * Milliseconds for the delete animation.
	 */
	static final int DELETE_ANIMATION_DURATION = 250;

	public final ImageView trashContentView;
	private final EditLayoutHolder layoutHolder;

	public CollageTrashCtrl(Activity owner, EditLayoutHolder layoutHolder) {
		this.layoutHolder = layoutHolder;
		trashContentView = new ImageView(owner);
		trashContentView.setImageResource(R.drawable.collage_trash);
		trashContentView.setVisibility(View.GONE);
		int size = owner.getResources().getDimensionPixelSize(R.dimen.collage_trash_size);
		// Sized from the collage_trash_size dimension and anchored at bottom centre of a
		// FrameLayout parent.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		ViewGroup parent = layoutHolder.getParentLayout();
		// With no parent layout, the view is created but not attached, so it cannot appear until
		// bringToFront adds it.
		if (parent != null) {
			parent.addView(trashContentView, params);
		}
	}

	public void showTrashArea() {
		// Clears any hover state from an earlier drag, and brings the icon to the front so it
		// draws above the photos.
		trashContentView.setSelected(false);
		trashContentView.setVisibility(View.VISIBLE);
		trashContentView.bringToFront();
	}

	public void hideTrashArea() {
		trashContentView.setVisibility(View.GONE);
	}

	/**
	 * The point is in the coordinates of the trash view's parent.
	 */
	public boolean isInTrashArea(Point point) {
		// A hidden trash never matches, so drops while it is not shown never delete.
		if (trashContentView.getVisibility() != View.VISIBLE) {
			return false;
		}
		Rect rect = new Rect();
		// The hit rect is the view's bounds in its parent's coordinates, which is why the point
		// must use the same coordinates.
		trashContentView.getHitRect(rect);
		return rect.contains(point.x, point.y);
	}

	/**
	 * The trash shows its selected state while a photo hovers over it.
	 */
	public void changeTrashImage(boolean inTrashArea) {
		trashContentView.setSelected(inTrashArea);
	}

	/**
	 * The dropped view shrinks and fades into the trash, then the trash hides.
	 */
	public void runDeleteAnimation(View view, final Animation.AnimationListener listener) {
		// Shrinks to zero around the view's centre while fading out, with both parts sharing one
		// interpolator.
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
		set.addAnimation(new AlphaAnimation(1f, 0f));
		set.setDuration(DELETE_ANIMATION_DURATION);
		// The wrapper makes the trash hide at the end even when listener is null. Repeat events
		// are not passed on.
		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (listener != null) {
					listener.onAnimationStart(animation);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The trash hides before the caller's listener runs.
				hideTrashArea();
				if (listener != null) {
					listener.onAnimationEnd(animation);
				}
			}
		});
		// A view animation does not change the view's real state, so once it ends the view shows
		// as before unless the listener removes or hides it.
		view.startAnimation(set);
	}

	public void bringToFront() {
		trashContentView.bringToFront();
		// If the icon has no parent, it is added to the parent layout with default layout params.
		if (layoutHolder != null && trashContentView.getParent() == null && layoutHolder.getParentLayout() != null) {
			layoutHolder.getParentLayout().addView(trashContentView);
		}
	}
}
