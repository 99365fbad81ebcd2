/*
 * Builds the free layout's thumbnail from ITEM_COUNT plain coloured views. makeProperties picks a
 * target position and rotation for each view, and placeItems creates and positions the views from
 * them. addItemWithAnimation also plays a translate-and-rotate animation into those targets. The
 * chosen CollageStampAnimationProperties are kept, so a caller can pass them back to addItem or
 * updateItem and get the same arrangement without animation. The background follows the model's
 * free background colour, or white when the model or the colour is null.
 */
package jp.quatenex.linecamera.android.edit.collage.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import java.security.SecureRandom;
import java.util.Random;

import jp.quatenex.linecamera.android.edit.collage.model.CollageModel;
import jp.quatenex.linecamera.android.edit.collage.model.CollageStampAnimationProperties;
import jp.quatenex.linecamera.android.edit.collage.model.CollageStampAnimationProperties.TargetProperties;

/**
 * The free layout's thumbnail in the layout list: three small photo cards scattered at random
 * angles over the free background colour. The first time, the cards fly in from the centre.
 */
public class CollageStampAnimationLayout extends FrameLayout {
	/**
	 * Sizes items and the target array; ITEM_COLORS needs at least this many entries.
	 */
	static final int ITEM_COUNT = 3;
	/**
	 * Animation length in milliseconds.
	 */
	static final int DURATION = 400;
	static final int[] ITEM_COLORS = {0xFFB0C4DE, 0xFFF4A460, 0xFF98FB98};

	private CollageStampAnimationProperties animationProperties;
	private final View[] items = new View[ITEM_COUNT];

	public CollageStampAnimationLayout(Context context) {
		super(context);
	}

	public CollageStampAnimationLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CollageStampAnimationProperties getAnimationProperties() {
		return animationProperties;
	}

	private int layoutWidth() {
		// The layout params are preferred because the items may be placed before the view is
		// measured; otherwise the measured width is used, at least 1.
		return getLayoutParams() != null && getLayoutParams().width > 0 ? getLayoutParams().width : Math.max(getWidth(), 1);
	}

	private int layoutHeight() {
		return getLayoutParams() != null && getLayoutParams().height > 0 ? getLayoutParams().height : Math.max(getHeight(), 1);
	}

	private CollageStampAnimationProperties makeProperties() {
		Random random = new SecureRandom();
		int width = layoutWidth();
		int height = layoutHeight();
		TargetProperties[] targets = new TargetProperties[ITEM_COUNT];
		for (int i = 0; i < ITEM_COUNT; i++) {
			// x is fixed by index at 0.1, 0.4 and 0.7 of the width, y is random between 0.15 and
			// 0.5 of the height, and rotation is random in -20..20 degrees. For example, width 300
			// gives x = 30, 120 and 210 with cards 100 wide, so neighbouring cards overlap.
			targets[i] = new TargetProperties(width * (0.1f + 0.3f * i), height * (0.15f + random.nextFloat() * 0.35f),
					random.nextFloat() * 40f - 20f);
		}
		return new CollageStampAnimationProperties(width, height, targets);
	}

	private void updateBackground(CollageModel model) {
		Integer color = model == null ? null : model.getFreeBgProperties().color;
		setBackgroundColor(color == null ? Color.WHITE : color);
	}

	private void placeItems(CollageStampAnimationProperties properties) {
		// Clears earlier cards so repeated calls do not stack them.
		removeAllViews();
		int width = layoutWidth();
		int height = layoutHeight();
		for (int i = 0; i < ITEM_COUNT; i++) {
			View item = new View(getContext());
			item.setBackgroundColor(ITEM_COLORS[i]);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width / 3, height / 2);
			// With no properties, or no target for this index, a default TargetProperties is used.
			TargetProperties target = properties == null || properties.targetProperties[i] == null
					? new TargetProperties() : properties.targetProperties[i];
			params.leftMargin = (int) target.targetX;
			params.topMargin = (int) target.targetY;
			item.setRotation(target.targetRotation);
			addView(item, params);
			items[i] = item;
		}
	}

	public void addItemWithAnimation(CollageModel model) {
		updateBackground(model);
		animationProperties = makeProperties();
		placeItems(animationProperties);
		for (int i = 0; i < ITEM_COUNT; i++) {
			TargetProperties target = animationProperties.targetProperties[i];
			AnimationSet set = new AnimationSet(true);
			// Deltas are relative to the card's own position, so every card starts with its corner
			// at (width/3, height/4) and slides to its target. For example, width 300 and targetX
			// 120 give fromXDelta 100 - 120 = -20.
			set.addAnimation(new TranslateAnimation(animationProperties.layoutWidth / 3f - target.targetX, 0,
					animationProperties.layoutHeight / 4f - target.targetY, 0));
			// Starts at minus the card's rotation, about its top-left corner, so the card begins
			// unrotated and turns into its final angle.
			set.addAnimation(new RotateAnimation(-target.targetRotation, 0));
			set.setDuration(DURATION);
			items[i].startAnimation(set);
		}
	}

	public void addItem(CollageModel model, CollageStampAnimationProperties properties) {
		updateBackground(model);
		animationProperties = properties;
		placeItems(properties);
	}

	public void updateItem(CollageModel model, CollageStampAnimationProperties properties) {
		updateBackground(model);
		// Compared by identity. The same properties object with all cards present leaves the cards
		// as they are, so only the background is refreshed.
		if (properties != animationProperties || getChildCount() != ITEM_COUNT) {
			animationProperties = properties;
			placeItems(properties);
		}
	}
}
