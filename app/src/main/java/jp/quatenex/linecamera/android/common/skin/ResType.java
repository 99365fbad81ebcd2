/*
 * Each constant restyles one visual slot of a view: the image, a compound drawable, the
 * background, the background colour, the text colour, a seek bar thumb or a progress drawable. It
 * takes the drawable currently in that slot, runs it through StyleGuide.build with an Option and
 * puts the result back. Where a resId overload loads a resource, it does so before delegating to
 * the Option overload, so styling works on the loaded content. Calls with several guides go
 * through updateDrawableIfLayerDrawable, which pairs guide i with layer i. The convenience
 * overloads default to Option.DEFAULT.
 */
package jp.quatenex.linecamera.android.common.skin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.quatenex.linecamera.android.common.attribute.ViewFindableById;
import jp.quatenex.linecamera.android.common.widget.SeekBarCompat;

public enum ResType {

	IMAGE {
		@Override
		public void apply(View v, Option option, StyleGuide... guides) {
			if (v == null) {
				// do nothing
			} else {
				ImageView btn = (ImageView) v;
				Drawable dr = btn.getDrawable();
				if (dr != null) {
					// A single guide styles the whole drawable, while two or more treat it as
					// layered with one guide per layer. An empty guides array throws here on
					// guides[0].
					if (guides.length <= 1) {
						btn.setImageDrawable(guides[0].build(dr, option));
					} else {
						btn.setImageDrawable(updateDrawableIfLayerDrawable(option, dr, guides));
					}
				}
			}
		}

		@Override
		public void apply(View v, int resId, Option option, StyleGuide... guides) {
			ImageView btn = (ImageView) v;
			btn.setImageResource(resId);
			apply(btn, option, guides);
		}
	},

	LEFT_DRAWABLE {
		@Override
		public void apply(View v, Option option, StyleGuide... guides) {
			TextView btn = (TextView) v;
			// getCompoundDrawables returns left, top, right, bottom, so index 0 is the left slot.
			// The intrinsic-bounds setter below also sets the other three slots to null.
			Drawable dr = btn.getCompoundDrawables()[0];
			if (dr != null) {
				btn.setCompoundDrawablesWithIntrinsicBounds(guides[0].build(dr, option), null, null, null);
				// The text colour is restyled with the same guides only when a drawable was
				// present and dontApplyText is not set.
				applyText(v, option, guides);
			}

		}

		@Override
		public void apply(View v, int resId, Option option, StyleGuide... guides) {
			TextView btn = (TextView) v;
			btn.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
			apply(v, option, guides);
		}
	},

	TOP_DRAWABLE {
		@Override
		public void apply(View v, Option option, StyleGuide... guides) {
			TextView btn = (TextView) v;
			// Index 1 is the top slot in left, top, right, bottom order.
			Drawable dr = btn.getCompoundDrawables()[1];
			if (dr != null) {
				btn.setCompoundDrawablesWithIntrinsicBounds(null, guides[0].build(dr, option), null, null);
				applyText(v, option, guides);
			}

		}

		@Override
		public void apply(View v, int resId, Option option, StyleGuide... guides) {
			TextView btn = (TextView) v;
			btn.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
			apply(v, option, guides);
		}
	},

	RIGHT_DRAWABLE {
		@Override
		public void apply(View v, Option option, StyleGuide... guides) {
			TextView btn = (TextView) v;
			// Index 2 is the right slot in left, top, right, bottom order.
			Drawable dr = btn.getCompoundDrawables()[2];
			if (dr != null) {
				btn.setCompoundDrawablesWithIntrinsicBounds(null, null, guides[0].build(dr, option), null);
				applyText(v, option, guides);
			}

		}

		@Override
		public void apply(View v, int resId, Option option, StyleGuide... guides) {
			TextView btn = (TextView) v;
			btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
			apply(v, option, guides);
		}
	},

	BG {
		@Override
		public void apply(View v, Option option, StyleGuide... guides) {
			// Padding is read before the background changes because a new background drawable can
			// replace the view's padding with its own. It is written back after the swap.
			int paddingTop = v.getPaddingTop();
			int paddingLeft = v.getPaddingLeft();
			int paddingRight = v.getPaddingRight();
			int paddingBottom = v.getPaddingBottom();
			Drawable dr = v.getBackground();
			if (dr != null) {
				if (guides.length <= 1) {
					v.setBackgroundDrawable(guides[0].build(dr, option));
				} else {
					dr = updateDrawableIfLayerDrawable(option, dr, guides);
					// With rippleFlag set, the rebuilt drawable is wrapped by
					// SkinHelper.getRippleDrawable. That wrapper leaves it unchanged below
					// Lollipop or when it is already a RippleDrawable.
					v.setBackgroundDrawable(option.rippleFlag ? SkinHelper.getRippleDrawable(dr) : dr);
				}

				//save padding
				v.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			}
		}

		@Override
		public void apply(View v, int resId, Option option, StyleGuide... guides) {
			v.setBackgroundResource(resId);
			apply(v, option, guides);
		}
	},

	BG_COLOR {
		@Override
		public void apply(View v, Option option, StyleGuide... guides) {
			// Only the first guide's normal colour attribute and normal alpha are used, giving one
			// flat colour with no state variants. For example, alpha 0x80 on an opaque attribute
			// colour yields a half-transparent background.
			int color = SkinHelper.getColorFromAttrAndAlpha(guides[0].stateGuide.normal, guides[0].stateGuide.normalAlpha);
			v.setBackgroundColor(color);
		}

		@Override
		public void apply(View v, int resId, Option option, StyleGuide... guides) {
			apply(v, option, guides);
		}
	},

	TEXT {
		@Override
		public void apply(View v, Option option, StyleGuide... guides) {
			TextView tv = (TextView) v;
			ColorStateList colors;
			StyleGuide guide = guides[0];
			// In ALPHA mode the state fields are read as alpha bytes, not colour attributes. Each
			// is shifted into the top byte and ANDed with the view's current default text colour,
			// so the RGB is kept. For example, normal 0x80 with colour 0xFF336699 gives 0x80336699
			// for the fallback state.
			if (StateDrawableType.ALPHA.equals(guide.stateGuide.stateDrawableType)) {
				ColorStateList stateList = tv.getTextColors();
				int color = stateList.getDefaultColor();
				// ColorStateList uses the first state set that matches, so selected+pressed must
				// come before selected and pressed alone, and the empty set last is the fallback.
				// The negative state_enabled entry matches disabled views.
				colors = new ColorStateList(
						new int[][] { new int[] { android.R.attr.state_selected, android.R.attr.state_pressed },
								new int[] { android.R.attr.state_selected }, new int[] { -android.R.attr.state_enabled },
								new int[] { android.R.attr.state_pressed }, new int[] {} },
						new int[] { (guide.stateGuide.selectedPressed << 24 | 0x00FFFFFF) & color,
								(guide.stateGuide.selected << 24 | 0x00FFFFFF) & color,
								(guide.stateGuide.disabled << 24 | 0x00FFFFFF) & color,
								(guide.stateGuide.pressed << 24 | 0x00FFFFFF) & color,
								(guide.stateGuide.normal << 24 | 0x00FFFFFF) & color });
			} else {
				colors = buildColorStateList(guide);
			}
			tv.setTextColor(colors);
		}

		@Override
		public void apply(View v, int resId, Option option, StyleGuide... guides) {
			apply(v, option, guides);
		}
	},

	SEEKBAR_THUMB { //android:thumb, android:thumboffset
		@Override
		public void apply(View v, Option option, StyleGuide... guides) {
			SeekBarCompat sb = (SeekBarCompat) v;
			// The offset is captured before the thumb is replaced and written back afterwards, so
			// the swap does not change it.
			int thumbOffset = sb.getThumbOffset();
			Drawable dr = sb.getThumb();
			if (dr != null) {
				if (guides.length <= 1) {
					sb.setThumb(guides[0].build(dr, option));
				} else {
					sb.setThumb(updateDrawableIfLayerDrawable(option, dr, guides));
				}
				sb.setThumbOffset(thumbOffset);
			}
		}

		@SuppressWarnings("deprecation")
		@Override
		public void apply(View v, int resId, Option option, StyleGuide... guides) {
			SeekBarCompat sb = (SeekBarCompat) v;
			int thumbOffset = sb.getThumbOffset();
			// Uses the static context from setContext, which must be called before this overload
			// runs. The offset is kept across the resource load, and the delegated call keeps it
			// again across the guide pass.
			sb.setThumb(context.getResources().getDrawable(resId));
			sb.setThumbOffset(thumbOffset);
			apply(v, option, guides);
		}
	},

	SEEKBAR_PROGRESS_DRAWABLE { //android:progressDrawable
		@Override
		public void apply(View v, Option option, StyleGuide... guides) {
			SeekBar sb = (SeekBar) v;
			Drawable dr = sb.getProgressDrawable();
			if (dr != null) {
				if (guides.length <= 1) {
					// Same split as IMAGE: one guide styles the whole drawable, several guides
					// style its layers.
					sb.setProgressDrawable(guides[0].build(dr, option));
				} else {
					sb.setProgressDrawable(updateDrawableIfLayerDrawable(option, dr, guides));
				}
			}
		}

		@Override
		public void apply(View v, int resId, Option option, StyleGuide... guides) {
			apply(v, option, guides);
		}
	};

	/**
	 * Shared by all constants; only SEEKBAR_THUMB's resId overload reads it.
	 */
	private static Context context;

	public static void setContext(Context context) {
		ResType.context = context;
	}

	public abstract void apply(View v, int resId, Option option, StyleGuide... guides);

	public abstract void apply(View v, Option option, StyleGuide... guides);

	public void apply(View v, int resId, StyleGuide... guides) {
		apply(v, resId, Option.DEFAULT, guides);
	}

	public void apply(View v, StyleGuide guide) {
		apply(v, Option.DEFAULT, guide);
	}

	public void apply(StyleGuide guide, View... views) {
		apply(guide, Option.DEFAULT, views);
	}

	public void apply(StyleGuide guide, ViewFindableById viewFindableById, int... resIds) {
		for (int resId : resIds) {
			// Each id is looked up through the given finder and styled with Option.DEFAULT. An id
			// that finds nothing passes null, and of the constants only IMAGE checks for a null
			// view.
			apply(viewFindableById.findViewById(resId), guide);
		}
	}

	public void apply(StyleGuide guide, Option option, View... views) {
		for (View v : views) {
			apply(v, option, guide);
		}
	}

	// rebuilds each layer of a LayerDrawable with the guide at the same index
	public static Drawable updateDrawableIfLayerDrawable(Option option, Drawable drawable, StyleGuide... guides) {
		Drawable dr = drawable;
		// Anything that is not a LayerDrawable is returned as given, without applying the guides.
		if (dr instanceof LayerDrawable) {
			LayerDrawable ld = (LayerDrawable) dr;
			// A first layer that is already a StateDrawable is treated as built, and the drawable
			// is returned as is rather than rebuilt again.
			if (ld.getNumberOfLayers() > 0 && ld.getDrawable(0) instanceof StateDrawable) {
				return drawable;
			}

			if (option.deepCopyFlag) {
				dr = dr.mutate().getConstantState().newDrawable();
			}

			// The array has one slot per layer, and guide i rebuilds layer i, so there must be no
			// more guides than layers. For example, two guides on a two-layer background rebuild
			// both layers into a fresh LayerDrawable.
			Drawable[] drs = new Drawable[ld.getNumberOfLayers()];
			int idx = 0;
			for (StyleGuide guide : guides) {
				Drawable d = ld.getDrawable(idx);
				d = guide.build(d, option);
				drs[idx] = d;
				idx++;
			}
			dr = new LayerDrawable(drs);
			dr.invalidateSelf();
		}
		return dr;
	}

	public static void applyImage(View view, boolean isFullscreen, int fullScreenRedId, int normalResId, StyleGuide fullscreenGuide, StyleGuide normalGuide) {
		// Chooses the full-screen or normal resource and guide pair, in both cases with DEEPCOPY.
		if (isFullscreen) {
			IMAGE.apply(view, fullScreenRedId, Option.DEEPCOPY, fullscreenGuide);
		} else {
			IMAGE.apply(view, normalResId, Option.DEEPCOPY, normalGuide);
		}
	}

	/**
	 * Same five state sets and order as the ALPHA branch of TEXT, but each colour comes from its
	 * colour attribute with its own alpha via SkinHelper.getColorFromAttrAndAlpha.
	 */
	public static ColorStateList buildColorStateList(StyleGuide guide) {
		return new ColorStateList(
				new int[][] { new int[] { android.R.attr.state_selected, android.R.attr.state_pressed },
						new int[] { android.R.attr.state_selected }, new int[] { -android.R.attr.state_enabled },
						new int[] { android.R.attr.state_pressed }, new int[] {} },
				new int[] { SkinHelper.getColorFromAttrAndAlpha(guide.stateGuide.selectedPressed, guide.stateGuide.selectedPressedAlpha),
						SkinHelper.getColorFromAttrAndAlpha(guide.stateGuide.selected, guide.stateGuide.selectedAlpha),
						SkinHelper.getColorFromAttrAndAlpha(guide.stateGuide.disabled, guide.stateGuide.disabledAlpha),
						SkinHelper.getColorFromAttrAndAlpha(guide.stateGuide.pressed, guide.stateGuide.pressedAlpha),
						SkinHelper.getColorFromAttrAndAlpha(guide.stateGuide.normal, guide.stateGuide.normalAlpha) });
	}

	/**
	 * Routes the compound-drawable constants to TEXT with the same guides unless dontApplyText is
	 * set.
	 */
	private static void applyText(View v, Option option, StyleGuide[] guides) {
		if (!option.dontApplyText) {
			TEXT.apply(v, option, guides);
		}
	}
}
