/*
 * Builds a tooltip `TextView` from a `Param` assembled by its `Builder`, adds it to the root
 * `ViewGroup` and schedules `hideRunnable` on the root. `hide` cancels that timer and removes the
 * view. `tooltipView` is the one state `show`, `hide` and `isShowing` share; at most one tooltip
 * is attached at a time. `Param` fields left at their defaults select the fallbacks in `show`:
 * centred placement, a 20dp icon and no vertical offset.
 */
package jp.quatenex.linecamera.android.common.tooltip;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.SkinHelper;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;

/**
 * A short tooltip bubble (icon and text) laid over the root view above an anchor view. It hides
 * itself after a while; a new one replaces the shown one.
 */
public class SimpleTooltipCtrl {

	static final long SHOW_DURATION_MS = 2000;

	private final Context context;
	private final View rootView;
	/**
	 * The tooltip currently attached to the root, or null. `isShowing` and `hide` rely on it.
	 */
	private TextView tooltipView;

	/**
	 * One fixed instance, so `removeCallbacks` in `hide` cancels exactly the timer `show` posted.
	 */
	private final Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	public SimpleTooltipCtrl(Context context, View rootView) {
		this.context = context;
		this.rootView = rootView;
	}

	public void show(Param param) {
		// Hiding first removes any previous tooltip and cancels its timer, so an old timer cannot
		// cut the new tooltip short.
		hide();
		// With a root that is not a `ViewGroup` nothing is shown, and `tooltipView` stays null.
		if (!(rootView instanceof ViewGroup)) {
			return;
		}
		TextView tv = new TextView(context);
		// A text resource wins over a plain `CharSequence`. With neither set, the bubble has empty
		// text.
		if (param.textResId != 0) {
			tv.setText(param.textResId);
		} else if (param.text != null) {
			tv.setText(param.text);
		}
		tv.setTextColor(SkinHelper.getColorFromAttr(R.attr.color_bg01_02, 0xFFFFFFFF));
		tv.setBackgroundColor(SkinHelper.getColorFromAttr(R.attr.color_fg01_02, 0xE0333333));
		// Horizontal padding is 8dp and vertical is half that. At density 2 that is 16px and 8px.
		int pad = dpToPx(8);
		tv.setPadding(pad, pad / 2, pad, pad / 2);
		tv.setGravity(Gravity.CENTER_VERTICAL);

		Drawable icon = param.iconDrawable;
		// An explicit drawable takes priority over the icon resource id.
		if (icon == null && param.iconResId != 0) {
			icon = context.getResources().getDrawable(param.iconResId);
		}
		if (icon != null) {
			// Mutated so the bounds, state and style applied below do not change other drawables
			// loaded from the same resource.
			icon = icon.mutate();
			int size = param.iconSize > 0 ? param.iconSize : dpToPx(20);
			icon.setBounds(0, 0, size, size);
			if (param.styleGuide != null) {
				// Bounds are set again because `build` returns the drawable to use, which may be a
				// new wrapper. `setCompoundDrawables` uses the bounds as they stand.
				icon = param.styleGuide.build(icon, jp.quatenex.linecamera.android.common.skin.Option.DEFAULT);
				icon.setBounds(0, 0, size, size);
			}
			// The state is set by hand, so a state-aware icon shows its selected or normal look.
			icon.setState(param.iconSelected ? new int[] { android.R.attr.state_selected, android.R.attr.state_enabled }
					: new int[] { android.R.attr.state_enabled });
			tv.setCompoundDrawables(icon, null, null, null);
			tv.setCompoundDrawablePadding(pad / 2);
		}

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Centred when asked, when there is no anchor, or when the anchor is the root itself.
		if (param.center || param.position == null || param.position == rootView) {
			lp.gravity = Gravity.CENTER;
		} else {
			int[] anchor = new int[2];
			int[] root = new int[2];
			param.position.getLocationInWindow(anchor);
			rootView.getLocationInWindow(root);
			lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			// Example: anchor at window y 500 and root at y 100 give top 400, or 430 with
			// `yPosition` 30. At density 2 with `offsetInDp` 10, the margin is 400 - 80 - 20 =
			// 300. Negative results clamp to 0.
			int top = param.yPosition >= 0 ? anchor[1] - root[1] + param.yPosition : anchor[1] - root[1];
			lp.topMargin = Math.max(0, top - dpToPx(40) - (int) (param.offsetInDp * context.getResources().getDisplayMetrics().density));
		}
		((ViewGroup) rootView).addView(tv, lp);
		tooltipView = tv;
		rootView.postDelayed(hideRunnable, SHOW_DURATION_MS);
	}

	public void hide() {
		rootView.removeCallbacks(hideRunnable);
		if (tooltipView != null) {
			((ViewGroup) rootView).removeView(tooltipView);
			tooltipView = null;
		}
	}

	public boolean isShowing() {
		return tooltipView != null;
	}

	/**
	 * Rounds half up. 20dp at density 1.33 is 26.6 + 0.5, which gives 27px.
	 */
	private int dpToPx(int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Icon, text and icon style of a tooltip that a model constant carries.
	 */
	public static class BaseParam {
		public final int iconResId;
		public final int textResId;
		public final StyleGuide styleGuide;

		public BaseParam(int iconResId, int textResId, StyleGuide styleGuide) {
			this.iconResId = iconResId;
			this.textResId = textResId;
			this.styleGuide = styleGuide;
		}
	}

	public static class Param {
		int iconResId;
		Drawable iconDrawable;
		int iconSize;
		boolean iconSelected;
		int textResId;
		CharSequence text;
		StyleGuide styleGuide;
		View position;
		float offsetInDp;
		/**
		 * -1 means no vertical offset. Zero or more is added to the anchor's top.
		 */
		int yPosition = -1;
		boolean center;

		public static class Builder {
			/**
			 * `build` returns this same instance each time, so builder calls made after `build`
			 * still change the returned `Param`.
			 */
			private final Param param = new Param();

			public Builder icon(int iconResId) {
				param.iconResId = iconResId;
				return this;
			}

			public Builder iconDrawable(Drawable drawable) {
				param.iconDrawable = drawable;
				return this;
			}

			public Builder iconSize(int size) {
				param.iconSize = size;
				return this;
			}

			public Builder iconSeleted(boolean selected) {
				param.iconSelected = selected;
				return this;
			}

			public Builder text(int textResId) {
				param.textResId = textResId;
				return this;
			}

			public Builder text(CharSequence text) {
				param.text = text;
				return this;
			}

			/**
			 * Overwrites the icon resource, text resource and style guide together, replacing
			 * earlier `icon(int)` and `text(int)` calls.
			 */
			public Builder baseParam(BaseParam baseParam) {
				param.iconResId = baseParam.iconResId;
				param.textResId = baseParam.textResId;
				param.styleGuide = baseParam.styleGuide;
				return this;
			}

			public Builder position(View anchor) {
				param.position = anchor;
				return this;
			}

			public Builder offsetInDp(float offsetInDp) {
				param.offsetInDp = offsetInDp;
				return this;
			}

			public Builder yPosition(int yPosition) {
				param.yPosition = yPosition;
				return this;
			}

			public Builder center(boolean center) {
				param.center = center;
				return this;
			}

			public Param build() {
				return param;
			}
		}
	}
}
