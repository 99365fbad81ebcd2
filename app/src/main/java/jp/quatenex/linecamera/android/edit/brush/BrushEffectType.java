/*
 * Turns a BrushEffectInfo into settings on up to three Android Paint objects, a main paint,
 * decoPaint and subPaint, one way for each brush look. Each constant's applyBrushEffect sets
 * colors and, for most looks, calls its applyBrushThickness to scale stroke widths, shadow radii,
 * blur masks or dash intervals from the brush thickness. Several looks set useDecoPaint and
 * useSubPaint as a side effect to record whether the extra paints were configured; these flags
 * live on the constant itself, so they hold the result of the latest call on that constant.
 * Pattern looks decode the first pattern resource into a repeating BitmapShader, adjusting it
 * first through HandyFilter when the BHST settings have changed. The is...Type methods group
 * constants for callers.
 */
package jp.quatenex.linecamera.android.edit.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Shader;

import jp.quatenex.common.android.utils.util.BitmapEx;
import jp.quatenex.common.android.utils.util.BitmapFactoryEx;
import jp.quatenex.linecamera.android.edit.filter.HandyFilter;
import jp.quatenex.linecamera.android.edit.model.BHSTProperties;

public enum BrushEffectType 
{
	/**
	 * Solid stroke in innerColor; thickness changes nothing.
	 */
	DEFAULT(0) {
		@Override
		public void applyBrushEffect(Paint paint, Paint decoPaint, Paint subPaint, Context context, BrushEffectInfo object, HandyFilter filter, float brushThickness) {
			paint.setColor(object.innerColor);
			
		}
		
		@Override
		public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint, float brushThickness) {
			//To do nothing
		}
		
		@Override
		public boolean isNecessaryBorder() {
			return true;
		}
	},
	
	/**
	 * Paint setup matches DEFAULT; the alpha of innerColor is turned into BHST transparency by
	 * BrushEffectInfo.setBHSTPropertiesForSeeThroughType.
	 */
	SEE_THROUGH(1) {
		@Override
		public void applyBrushEffect(Paint paint, Paint decoPaint, Paint subPaint, Context context, BrushEffectInfo object, HandyFilter filter, float brushThickness) {
			paint.setColor(object.innerColor);
		}
		
		@Override
		public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint, float brushThickness) {
			//To do nothing
		}
		
		@Override
		public boolean isNecessaryBorder() {
			return true;
		}
	},
	
	/**
	 * A zero innerColor gives both paints that color and leaves useDecoPaint as it was; otherwise
	 * a white main stroke sits under a narrower colored decoPaint stroke, leaving a white rim.
	 */
	BORDER(2) {
		@Override
		public void applyBrushEffect(Paint paint, Paint decoPaint, Paint subPaint, Context context, BrushEffectInfo object, HandyFilter filter, float brushThickness) {
			if(object.innerColor == 0) {
				paint.setColor(object.innerColor);
				decoPaint.setColor(object.innerColor);
			} else {
				paint.setColor(Color.WHITE);
				decoPaint.setColor(object.innerColor);
				applyBrushThickness(paint, decoPaint, subPaint, brushThickness);
				
				useDecoPaint = true;
			}
		}
		
		@Override
		public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint, float brushThickness) {
			// With thickness 20 the main stroke is 28.8 and decoPaint 20, a rim of 4.4 on each
			// side.
			paint.setStrokeWidth((float)(brushThickness * 1.44));
			decoPaint.setStrokeWidth(brushThickness);
		}
		
		@Override
		public boolean isNecessaryBorder() {
			return true;
		}
	},
	
	/**
	 * Black shadow whose radius follows thickness; a zero innerColor removes it.
	 */
	SHADOW(3) {
		@Override
		public void applyBrushEffect(Paint paint, Paint decoPaint, Paint subPaint, Context context, BrushEffectInfo object, HandyFilter filter, float brushThickness) {
			paint.setColor(object.innerColor);
			if(object.innerColor == 0) {
				// A radius of 0 removes the paint's shadow layer.
				paint.setShadowLayer(0f, 0f, 0f, object.innerColor);
			} else {
				applyBrushThickness(paint, decoPaint, subPaint, brushThickness);
			}
		}
		
		@Override
		public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint, float brushThickness) {
			// Thickness 20 gives a shadow radius of 11.
			paint.setShadowLayer((float)((brushThickness) * 0.55), 0f, 0f, Color.BLACK);
		}
		
		@Override
		public boolean isNecessaryBorder() {
			return true;
		}
	},
	
 	/**
 	 * Glow in outerColor with radius 0.55 times thickness, e.g. 11 for 20; applyBrushThickness
 	 * does nothing, so only applyBrushEffect resizes the glow.
 	 */
 	NEON(4) {
		@Override
		public void applyBrushEffect(Paint paint, Paint decoPaint, Paint subPaint, Context context, BrushEffectInfo object, HandyFilter filter, float brushThickness) {
			paint.setColor(object.innerColor);
			if(object.innerColor == 0) {
				paint.setShadowLayer(0f, 0f, 0f, object.innerColor);
			} else {
				paint.setShadowLayer((float)((brushThickness) * 0.55), 0f, 0f, object.outerColor);
			}
		}

		@Override
		public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint, float brushThickness) {
			//To do nothing
		}
	},
	/**
	 * Main paint draws outerColor at its current width, and decoPaint draws innerColor at full
	 * thickness, softened by a blur mask.
	 */
	INNER(5) {
		@Override
		public void applyBrushEffect(Paint paint, Paint decoPaint, Paint subPaint, Context context, BrushEffectInfo object, HandyFilter filter, float brushThickness) {
			paint.setColor(object.outerColor);
			decoPaint.setColor(object.innerColor);
			// Both colors zero turns decoPaint off and drops its blur.
			if(object.innerColor == 0 && object.outerColor == 0) {
				decoPaint.setMaskFilter(null);
				useDecoPaint = false;
			} else {
				applyBrushThickness(paint, decoPaint, subPaint, brushThickness);
				useDecoPaint = true;
			}
			
		}
		
		@Override
		public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint, float brushThickness) {
			// Half the gap between full and 0.55 thickness, e.g. (20 - 11) / 2 = 4.5 for thickness
			// 20.
			float blurRadius = (float) ((brushThickness - brushThickness * 0.55) / 2);
			decoPaint.setStrokeWidth(brushThickness);
			MaskFilter blur = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);
			decoPaint.setMaskFilter(blur);			
		}
	},
	
	/**
	 * Three stacked strokes: outerColor widest on the main paint, midColor on decoPaint, and a
	 * blurred innerColor core on subPaint.
	 */
	IN_OUT(6) {
		@Override
		public void applyBrushEffect(Paint paint, Paint decoPaint, Paint subPaint, Context context, BrushEffectInfo object, HandyFilter filter, float brushThickness) {
			paint.setColor(object.outerColor);
			decoPaint.setColor(object.midColor);
			subPaint.setColor(object.innerColor);
			// All three colors zero turns both extra paints off.
			if(object.innerColor == 0 && object.midColor == 0 && object.outerColor == 0) {
				subPaint.setMaskFilter(null);
				useDecoPaint = false;
				useSubPaint = false;
				
			} else {
				applyBrushThickness(paint, decoPaint, subPaint, brushThickness);
				useDecoPaint = true;
				useSubPaint = true;
			}
		}

		@Override
		public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint, float brushThickness) {
			// Thickness 20 gives widths 24.4, 20 and 11 and a blur radius of 4.5 on the core.
			float subBrushThickness = (float) (brushThickness * 0.55);
			float blurRadius = (brushThickness - subBrushThickness) / 2;
			paint.setStrokeWidth((float)(brushThickness * 1.22));
			decoPaint.setStrokeWidth(brushThickness);
			subPaint.setStrokeWidth(subBrushThickness);
			MaskFilter blur = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);
			subPaint.setMaskFilter(blur);	
		}
	},
	
	/**
	 * Dashes the main innerColor stroke; a zero innerColor removes any path effect.
	 */
	DASHED_LINE(7) {
		@Override
		public void applyBrushEffect(Paint paint, Paint decoPaint, Paint subPaint, Context context, BrushEffectInfo object, HandyFilter filter, float brushThickness) {
			paint.setColor(object.innerColor);
			if(object.innerColor == 0) {
				paint.setPathEffect(null);
			} else {
				applyBrushThickness(paint, decoPaint, subPaint, brushThickness);
			}
			
			
		}
		
		@Override
		public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint, float brushThickness) {			
			// On and off lengths are both 1.5 times thickness cut to an int, e.g. 30 for 20; the
			// phase is 2.
			int space = (int)(brushThickness*3 / 2);
			DashPathEffect dashEffect = new DashPathEffect(new float[]{space, space, space, space}, 2);
			paint.setPathEffect(dashEffect);			
		}
	},
	
	/**
	 * Solid outerColor stroke on the main paint with thin innerColor dashes on decoPaint; both
	 * colors zero turns decoPaint off.
	 */
	DASH(8) {
		@Override
		public void applyBrushEffect(Paint paint, Paint decoPaint, Paint subPaint, Context context, BrushEffectInfo object, HandyFilter filter, float brushThickness) {
			paint.setColor(object.outerColor);
			decoPaint.setColor(object.innerColor);
			if(object.innerColor == 0 && object.outerColor == 0) {
				decoPaint.setPathEffect(null);
				useDecoPaint = false;
				
			} else {
				applyBrushThickness(paint, decoPaint, subPaint, brushThickness);
				useDecoPaint = true;
			}
		}
		
		@Override
		public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint, float brushThickness) {
			// Thickness 20 gives dashes and gaps of 10 and a decoPaint width of 5.4.
			int space = (int)(brushThickness / 2);
			DashPathEffect dashEffect = new DashPathEffect(new float[]{space, space, space, space}, 2);
			decoPaint.setPathEffect(dashEffect);
			decoPaint.setStrokeWidth((float)(brushThickness * 0.27));
		}
	},
	
	/**
	 * The main paint gets a tiled shader from the first pattern id; PIN_DOT, POLKA_DOT and GLITTER
	 * below do the same.
	 */
	PATTERN(9){
		@Override
		public void applyBrushEffect(Paint paint, Paint decoPaint, Paint subPaint, Context context, BrushEffectInfo object, HandyFilter filter, float brushThickness) {
			setPattern(context, paint, object, filter, brushThickness);
		}
		
		@Override
		public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint, float brushThickness) {
			//To do nothing
		}
	}, 
	PIN_DOT(10){
		@Override
		public void applyBrushEffect(Paint paint, Paint decoPaint, Paint subPaint, Context context, BrushEffectInfo object, HandyFilter filter, float brushThickness) {
			setPattern(context, paint, object, filter, brushThickness);
		}
		
		@Override
		public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint, float brushThickness) {
			//To do nothing
		}
	}, 
	POLKA_DOT(11){
		@Override
		public void applyBrushEffect(Paint paint, Paint decoPaint, Paint subPaint, Context context, BrushEffectInfo object, HandyFilter filter, float brushThickness) {
			setPattern(context, paint, object, filter, brushThickness);
		}
		
		@Override
		public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint, float brushThickness) {
			//To do nothing
		}
	},
	GLITTER(12){
		@Override
		public void applyBrushEffect(Paint paint, Paint decoPaint, Paint subPaint, Context context, BrushEffectInfo object, HandyFilter filter, float brushThickness) {
			setPattern(context, paint, object, filter, brushThickness);
		}
		
		@Override
		public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint, float brushThickness) {
			//To do nothing
		}
	},
	/**
	 * The main stroke is transparent and thickness is ignored; ROLLING_START, ROLLING_NOTE,
	 * ROLLING_STEP and ROLLING_LINE do the same.
	 */
	ROLLING_HEART(13){
		@Override
		public void applyBrushEffect(Paint paint, Paint decoPaint, Paint subPaint, Context context, BrushEffectInfo object, HandyFilter filter, float brushThickness) {
			paint.setColor(Color.TRANSPARENT);
		}
		
		@Override
		public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint, float brushThickness) {
			//To do nothing
		}
	},
	ROLLING_START(14){
		@Override
		public void applyBrushEffect(Paint paint, Paint decoPaint, Paint subPaint, Context context, BrushEffectInfo object, HandyFilter filter, float brushThickness) {
			paint.setColor(Color.TRANSPARENT);
		}
		
		@Override
		public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint, float brushThickness) {
			//To do nothing
		}
	},
	ROLLING_NOTE(15){
		@Override
		public void applyBrushEffect(Paint paint, Paint decoPaint, Paint subPaint, Context context, BrushEffectInfo object, HandyFilter filter, float brushThickness) {
			paint.setColor(Color.TRANSPARENT);
		}
		
		@Override
		public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint, float brushThickness) {
			//To do nothing
		}
	},
	ROLLING_STEP(16){
		@Override
		public void applyBrushEffect(Paint paint, Paint decoPaint, Paint subPaint, Context context, BrushEffectInfo object, HandyFilter filter, float brushThickness) {
			paint.setColor(Color.TRANSPARENT);
		}
		
		@Override
		public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint, float brushThickness) {
			//To do nothing
		}
	},
	/**
	 * Same as NEON with a wider glow, radius 0.9 times thickness, e.g. 18 for 20.
	 */
	BEAM(17) {
		@Override
		public void applyBrushEffect(Paint paint, Paint decoPaint, Paint subPaint, Context context, BrushEffectInfo object, HandyFilter filter, float brushThickness) {
			paint.setColor(object.innerColor);
			if(object.innerColor == 0) {
				paint.setShadowLayer(0f, 0f, 0f, object.innerColor);
			} else {
				paint.setShadowLayer((float)((brushThickness) * 0.9), 0f, 0f, object.outerColor);
			}
		}

		@Override
		public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint, float brushThickness) {
			//To do nothing
		}
	},
	/**
	 * outerColor on the main paint with the pattern shader on decoPaint, as GIRAFFE and ZEBRA also
	 * do; applyBrushEffect does not call applyBrushThickness here, so the 1.22 and 1.0 widths are
	 * set only when applyBrushThickness is called on its own.
	 */
	LEOPARD(18) {
		@Override
		public void applyBrushEffect(Paint paint, Paint decoPaint, Paint subPaint, Context context, BrushEffectInfo object, HandyFilter filter, float brushThickness) {
			setPatternAndOutColor(context, paint, decoPaint, object, filter, brushThickness);
		}
		@Override
		public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint, float brushThickness) {
			paint.setStrokeWidth((float)(brushThickness * 1.22));
			decoPaint.setStrokeWidth(brushThickness);
		}		
	},
	GIRAFFE(19) {
		@Override
		public void applyBrushEffect(Paint paint, Paint decoPaint, Paint subPaint, Context context, BrushEffectInfo object, HandyFilter filter, float brushThickness) {
			setPatternAndOutColor(context, paint, decoPaint, object, filter, brushThickness);			
		}
		
		@Override
		public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint, float brushThickness) {
			paint.setStrokeWidth((float)(brushThickness * 1.22));
			decoPaint.setStrokeWidth(brushThickness);
		}
	},
	ZEBRA(20) {
		@Override
		public void applyBrushEffect(Paint paint, Paint decoPaint, Paint subPaint, Context context, BrushEffectInfo object, HandyFilter filter, float brushThickness) {
			setPatternAndOutColor(context, paint, decoPaint, object, filter, brushThickness);	
		}
		
		@Override
		public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint, float brushThickness) {
			paint.setStrokeWidth((float)(brushThickness * 1.22));
			decoPaint.setStrokeWidth(brushThickness);
		}
	},
	ROLLING_LINE(21){
		@Override
		public void applyBrushEffect(Paint paint, Paint decoPaint, Paint subPaint, Context context, BrushEffectInfo object, HandyFilter filter, float brushThickness) {
			paint.setColor(Color.TRANSPARENT);
		}
		
		@Override
		public void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint, float brushThickness) {
			//To do nothing
		}
	};
	
	/**
	 * Only BORDER, INNER, IN_OUT, DASH and the LEOPARD, GIRAFFE and ZEBRA pattern looks write
	 * these; every other constant keeps them false.
	 */
	public boolean useDecoPaint = false;
	public boolean useSubPaint = false;
	
	/**
	 * useDecoPaint follows whether decoPaint ends up with a shader; if setPattern returns early,
	 * decoPaint keeps whatever shader it had before.
	 */
	void setPatternAndOutColor(Context context, Paint paint, Paint decoPaint, BrushEffectInfo object, HandyFilter filter, float brushThickness) {
		paint.setColor(object.outerColor);
		setPattern(context, decoPaint, object, filter, brushThickness);
		if(decoPaint.getShader()==null) {
			useDecoPaint = false;
		} else {
			useDecoPaint = true;
		}
	}
	
	/**
	 * Pattern id 0 clears the shader, and a failed decode leaves the paint's shader unchanged;
	 * only the first pattern slot is read.
	 */
	void setPattern(Context context, Paint paint, BrushEffectInfo object, HandyFilter filter, float brushThickness) {
		if(object.patternImgId[0] == 0) {
			paint.setShader(null);
		} else {
			Bitmap bmp = BitmapFactoryEx.decodeResource(context.getResources(), object.patternImgId[0], null);
			if(bmp != null) {
				BHSTProperties bhst = object.bhstProperties;
				if(bhst!=null) {
					// BHST work runs only when the settings have changed; a null 32-bit conversion
					// returns without touching the shader, and a null adjustBHST result falls back
					// to the unadjusted 32-bit bitmap.
					if(bhst.isPropertiesChanged()) {						
						Bitmap effectBmp = BitmapEx.to32bitBitmap(bmp, true);
						if(effectBmp == null) {
							return;
						}
						bmp = effectBmp;
						bhst = bhst.getEffectiveProperties();
						effectBmp = filter.adjustBHST(effectBmp, bhst.getBrightness(), bhst.getHue(), bhst.getSaturation(), bhst.getTransparency());
						if(effectBmp!=null) {
							bmp = effectBmp;
						}
					}
				} 
				
				
				// REPEAT on both axes tiles the bitmap across the whole stroke.
				BitmapShader bmpShader = new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);				
				paint.setShader(bmpShader);
			}	
		}		
	}

	/**
	 * The constructor values run 0 to 21 in declaration order, so each matches the constant's
	 * ordinal.
	 */
	int tabIdx; 
	BrushEffectType(int idx) {
		tabIdx = idx;
	}
	
	public abstract void applyBrushEffect(Paint paint, Paint decoPaint, Paint subPaint, Context context, BrushEffectInfo object, HandyFilter filter, float brushThickness);	
	public abstract void applyBrushThickness(Paint paint, Paint decoPaint, Paint subPaint, float brushThickness);
	/**
	 * GLITTER counts here although isBitmapPatternEffectType leaves it out.
	 */
	public boolean isBitmapEffectType() {
		return (isBitmapPatternEffectType() || isRollingEffectType() || this == GLITTER); 
	}
	
	public boolean isBitmapPatternEffectType() {
		return (this == PATTERN || this == PIN_DOT || this == POLKA_DOT || isBitmapPatternAndPaintType());  
	}
	
	public boolean isRollingEffectType() {
		return (this == ROLLING_HEART || this == ROLLING_START || this == ROLLING_NOTE || this == ROLLING_STEP || this == ROLLING_LINE);
	}
	
	public boolean isBitmapPatternAndPaintType() {
		return ( this == LEOPARD || this == GIRAFFE || this == ZEBRA );
	}
	
	/**
	 * Only DEFAULT, SEE_THROUGH, BORDER and SHADOW override this to return true.
	 */
	public boolean isNecessaryBorder() {
		return false;
	}
}
