/*
 * Shrinks a TextView's font until its single-line text fits a width. The three on* methods each
 * supply a width, and refitText subtracts padding and any side drawable width from it. It then
 * bisects text sizes between 0 and the largest size using a private Paint copy. The largest size
 * is the view's text size at the first fit with a positive width, and every later fit starts from
 * it again, so text can grow back as well as shrink.
 */
package jp.quatenex.linecamera.android.gallery.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class AutoFitTextHelper {

    // Minimum size of the text in pixels
    private static final int DEFAULT_MIN_TEXT_SIZE = 8; //px
	// How precise we want to be when reaching the target textWidth size
    private static final float PRECISION = 0.5f;
    
	/**
	 * Scratch paint that copies the view's paint on each fit, so measuring at trial sizes never
	 * touches the view itself.
	 */
	private Paint paint;
	
	/** Maximum text size to be used */
	private float maxTextSize;
	/**
	 * 0 means no override; any other value replaces every width handed to refitText, even a width
	 * of 0.
	 */
	private int maxWidth;
	private float minTextSize;
	private float precision;
	private boolean inited;
	private int drawableWidth = -2; // drawableWidth:-1(드로어블이 있지만, 코드로 체크할수 없을때) or 0이상 (드로어블 width)
	private TextView textView;

	public AutoFitTextHelper(final TextView textView) {
		this.textView = textView;
		init();
	}

	/**
	 * Runs only once, while drawableWidth is still -2. Only the left and right drawables (indices
	 * 0 and 2) with a positive intrinsic width are summed. If any were counted, the drawable
	 * padding is added, or both compound paddings when that padding is not positive. Example: a 24
	 * px left drawable with 8 px padding gives 32.
	 */
	public void setComponentDrawableWidth(Button button) {
		if(drawableWidth <= -2 ) {
			drawableWidth = 0;
			Drawable[] drawables = button.getCompoundDrawables();
			int drawableCareCount = 0;
			for(int i=0;i<drawables.length;i++) {
				Drawable draw = drawables[i];
				//0이 왼쪽 , 1이 윗부분 ,2가 우측, 3이 밑부분
				if(draw != null && i%2 != 1) { 
					int eachWidth = draw.getIntrinsicWidth(); //getIntrinsicWidth : -1이면 캡춰할수 없다.
					if(eachWidth > 0 ) {
						drawableWidth += eachWidth;
						drawableCareCount++;
					}
				}
				
			}
			
			if(drawableWidth == -2) {
				drawableWidth = -1;
			} else {
				if(drawableCareCount > 0 ) {
					int padding = button.getCompoundDrawablePadding();
					if(padding>0) {
						drawableWidth+=button.getCompoundDrawablePadding();
					} else {
						drawableWidth+=button.getCompoundPaddingLeft();
						drawableWidth+=button.getCompoundPaddingRight();
					}
				}
			}
		}
	}
	
	
    /**
     * The fit measures the whole string as one line, so the view is made single-line to match.
     */
    private void init() {
    	textView.setSingleLine();
		textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		textView.setAllCaps(false);
		minTextSize = DEFAULT_MIN_TEXT_SIZE;
		precision = PRECISION;
		this.paint = new Paint();
	}
    
	public float getMinTextSize() {
		return minTextSize;
	}

	public void setMinTextSize(int minTextSize) {
		this.minTextSize = minTextSize;
	}

	public float getMaxTextSize() {
		return maxTextSize;
	}

	public void setMaxTextSize(int maxTextSize) {
		this.maxTextSize = maxTextSize;
	}

	public float getPrecision() {
		return precision;
	}

	public void setPrecision(float precision) {
		this.precision = precision;
	}
    
	private void initMaxTextSizeIfNotInited() {
		if (!inited) {
			this.maxTextSize = textView.getTextSize();
			this.inited = true;
		}
	}
	
	/**
     * Resize text textWidth size within the given textWidth size.
     */
    private void refitText(String text, int fixWidth)
    {
    	if (this.maxWidth != 0) {
    		fixWidth = this.maxWidth;
    	}
    	if ((fixWidth > 0)) {
            this.initMaxTextSizeIfNotInited();
            Context context = textView.getContext();
            Resources r = Resources.getSystem();
            int targetWidth = fixWidth - textView.getPaddingLeft() - textView.getPaddingRight();

            if (drawableWidth > 0) {
               	targetWidth -= drawableWidth;
            }

            float newTextSize = maxTextSize;
            float low = 0;
            float high = maxTextSize;
        	if (context != null) {
        		r = context.getResources();
        	}
        	paint.set(textView.getPaint());
        	paint.setTextSize(newTextSize);
            // Bisection runs only when the text overflows at the largest size; otherwise that size
            // is applied as is. The result is kept at or above minTextSize even if the text still
            // overflows.
            if (paint.measureText(text) > targetWidth) {
            	newTextSize = getTextSize(r, text, targetWidth, low, high);
                if(newTextSize <minTextSize) {
                	newTextSize = minTextSize;
                }
            }
        	textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, newTextSize);
        }
    }

	/**
	 * Recursive bisection: it measures at the midpoint and keeps the lower half when too wide, the
	 * upper half when narrower, and returns mid on an exact match. Under precision it returns low,
	 * the largest size known not to overflow, or 0. With high 40 and precision 0.5 the range
	 * halves to 0.3125 on the eighth call.
	 */
	private float getTextSize(Resources r, String text, float targetWidth, float low, float high) {
		float mid = (low + high) / 2.0f;
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, mid, r.getDisplayMetrics()));
		float textWidth = paint.measureText(text);

		// 입력된 precision 값보다 매우 정밀한 값을 얻어야 성공했다 판단한다.

		if (high-low < precision) {
			// 다음 턴에서 감소될 여지를 줄이지 않고 바로 끝낸다.
			mid = low;
		}  
		else if (textWidth > targetWidth) {
			mid = getTextSize(r, text, targetWidth, low, mid);
		} else if (textWidth < targetWidth) {
			mid = getTextSize(r, text, targetWidth, mid, high);
		}

		return mid;
	}
	
	public void onTextChanged(CharSequence text, int start, int before, int after) {
		// The view's width is 0 before layout, so no fit happens then unless a max width is set.
		this.refitText(text.toString(), textView.getWidth());
	}
	
	public void onSizeChanged(int width, int height, int oldwidth, int oldheight) {
		if (width != oldwidth) {
            this.refitText(textView.getText().toString(), width);
        }
	}
	
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The spec size can be 0, in which case refitText does nothing unless a max width is set.
		int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        this.refitText(textView.getText().toString(), parentWidth);
	}
	
	/**
	 * Set max width to autofit text.
	 * @param width width in pixels
	 */
	public void setAutoFitMaxWidth(int width) {
		this.maxWidth = width;
	}
	
}
