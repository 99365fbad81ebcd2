/*
 * Draws a hue and saturation disc with a position marker, and keeps one HSV color plus an alpha in
 * step with two attached gradient seek bars, one for value (brightness) and one for transparency.
 * A touch on the disc sets hue from the touch angle and saturation from the distance to the
 * center. Dragging a seek bar sets value or alpha. Every path rebuilds rgbColor and reports it
 * through onColorChanged. hsvColorArray, rgbColor, transparency and coord are shared state:
 * setColor rewrites all of them and then moves the marker and the bars. The bars only follow once
 * setSeekBar has attached them, and their shared listener tells them apart by tag.
 */
package jp.quatenex.common.android.utils.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.helper.PopupSeekBarHelper;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.widget.PopupSeekBar;

@SuppressLint("ClickableViewAccessibility")
public class HsvColorPickerView extends View {
	
	private static final float PI = 3.1415927f;
	
	/**
	 * Hue is in degrees, saturation and value in 0..1. rgbColor is the packed ARGB result, and
	 * transparency mirrors its alpha as 0..255.
	 */
	private float hsvColorArray[] = new float[3];
	private int rgbColor;
	private int transparency = 255;
	
	/**
	 * Marker position in pixels relative to the disc center. initHSPalette and onTouchMove write
	 * it, and drawHSVPalette reads it.
	 */
	private int coord[] = new int[2];
	
	private Paint ovalHueSat;
	private Paint positionMarker;
	
	private GradientSeekBar colorValueSeekBar;
	private GradientSeekBar transparentSeekBar;
	private OnHSVStateChangedListener hsvStateChangedListener;
	
	private static final String COLOR_VALUE_SEEK_BAR_TAG = "colorValueSeekBar";
	private static final String TRANSPARENT_SEEK_BAR_TAG = "transparentSeekBar";
	
	private static final int MAX_PROGRESS = 100;
	private static final int MAX_TRANSPARENT_PROGRESS = 255;
	
	PopupSeekBar.OnPopupSeekBarChangeListener seekBarChangeListener = new PopupSeekBar.OnPopupSeekBarChangeListener() {
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			String tag = (String) seekBar.getTag();
			if (hsvStateChangedListener != null) {
				if (COLOR_VALUE_SEEK_BAR_TAG.equals(tag)) {
					hsvStateChangedListener.onStopColorSeekbarTracking(seekBar);
				} else if (TRANSPARENT_SEEK_BAR_TAG.equals(tag)) {
					hsvStateChangedListener.onStopTransparentSeekbarTacking(seekBar);
				}
			}
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser) {
				String tag = (String) seekBar.getTag();
				if (COLOR_VALUE_SEEK_BAR_TAG.equals(tag)) {
					// Value is progress/100. For example, progress 40 gives 1 - 60/100 = 0.4. The
					// transparency bar is then rebuilt so its gradient shows the new color.
					hsvColorArray[2] = 1 - (MAX_PROGRESS - progress) / (float) MAX_PROGRESS;
					rgbColor = Color.HSVToColor(transparency, hsvColorArray);
					updateTransparentSeekBar();
				} else if (TRANSPARENT_SEEK_BAR_TAG.equals(tag)) {
					// The transparency bar is inverted: progress 0 is alpha 255 (opaque) and
					// progress 255 is alpha 0. Only the top byte of rgbColor is replaced.
					transparency = MAX_TRANSPARENT_PROGRESS - progress;
					rgbColor = (transparency << 24) | (rgbColor & 0xffffff);
				}
				// Re-reads alpha from rgbColor so both branches leave transparency matching the
				// packed color.
				transparency = Color.alpha(rgbColor);
				
				if (hsvStateChangedListener != null) {
					hsvStateChangedListener.onColorChanged(rgbColor);
				}
			}
		}
		
		@Override
		public View onCreateView(Context context) {
			return PopupSeekBarHelper.inflatePopupLayout(context);
		}
		
		@Override
		public void onUpdateView(View view, PopupSeekBar popupSeekbar) {
			int progress = popupSeekbar.getProgress();
			
			String tag = (String) popupSeekbar.getTag();
			
			String value = String.valueOf(progress);
			if (COLOR_VALUE_SEEK_BAR_TAG.equals(tag)) {
				// The value popup shows -100..100 around the midpoint. Progress 50 shows 0,
				// progress 100 shows 100, and progress 0 shows -100.
				int relativeProgress = progress * 2 - MAX_PROGRESS;
				value = String.valueOf(relativeProgress);
			} else if (TRANSPARENT_SEEK_BAR_TAG.equals(tag)) {
				// The alpha popup shows a percentage. Progress 128 gives (128/255)*100 = 50.19,
				// which truncates to 50.
				progress = (int)((progress / (float)MAX_TRANSPARENT_PROGRESS) * 100);
				value = String.valueOf(progress);
			}
			
			TextView tv = (TextView)view;
			tv.setText(value);
		}
	};
	
	/**
	 * Field initializers run after super() and before the constructor body, so these sizes are
	 * ready when the constructor builds the radial shader.
	 */
	private final int palettePadding = getResources().getDimensionPixelSize(R.dimen.text_hsv_color_picker_padding);
	
	private final int palettePosX = palettePadding;
	private final int palettePosY = palettePadding;
	private final int paletteSize = getResources().getDimensionPixelSize(R.dimen.text_hsv_color_picker_size);
	private final int paletteRadius = paletteSize/2;
	/**
	 * The disc sits inside a padding margin, and onMeasure makes the view a square of paletteSize
	 * plus twice the padding.
	 */
	private final int paletteCenterX = paletteRadius + palettePadding;
	private final int paletteCenterY = paletteRadius + palettePadding;
	private final int paletteMarkerRadius = getResources().getDimensionPixelOffset(R.dimen.text_hsv_color_picker_marker_radius);
	private final int paletteMarkerInnerRadius = getResources().getDimensionPixelOffset(R.dimen.text_hsv_color_picker_marker_inner_radius);
	
	/**
	 * The sweep runs red, magenta, blue, cyan, green, yellow, red, so hue falls as the screen
	 * angle grows clockwise (hue = 360 - angle). The repeated red closes the circle.
	 */
	private int[] spectrumColors = new int[]{ 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000};
	
	public HsvColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Centered at the origin because drawHSVPalette translates the canvas to the disc center
		// before drawing.
		Shader s1 = new SweepGradient(0, 0, spectrumColors, null); // RGB
		// White at the center fading to black at the rim. SCREEN blending turns the center white
		// and leaves the pure hue at the rim, so saturation grows with radius.
		Shader s2 = new RadialGradient(0, 0, paletteRadius, 0xFFFFFFFF, 0xFF000000, Shader.TileMode.CLAMP); // WHITE
		Shader s3 = new ComposeShader(s1, s2, PorterDuff.Mode.SCREEN);
		
		// Hue + Sat
		ovalHueSat = new Paint(Paint.ANTI_ALIAS_FLAG);
		ovalHueSat.setShader(s3);
		ovalHueSat.setStyle(Paint.Style.FILL);
		ovalHueSat.setDither(true);
		
		// position marker
		positionMarker = new Paint(Paint.ANTI_ALIAS_FLAG);
		positionMarker.setStyle(Paint.Style.STROKE);
		positionMarker.setStrokeWidth(2);
		
		// hsvColorArray starts at all zeros, so the marker starts at the disc center.
		initHSPalette();
	}
	
	public void setOnStateChangedListener(OnHSVStateChangedListener stateChangedListener) {
		this.hsvStateChangedListener = stateChangedListener;
	}
	
	public void setColor(int color) {
		float[] tempColor = new float[3];
		Color.colorToHSV(color, tempColor);
		
		hsvColorArray[0] = tempColor[0];
		hsvColorArray[1] = tempColor[1];
		hsvColorArray[2] = tempColor[2];
		transparency = Color.alpha(color);
		rgbColor = color;
		
		// Gray colors get saturation 0, which places the marker at the disc center.
		if (isGray(color)) {
			hsvColorArray[1] = 0;
		}
		
		// The marker must be repositioned from the new hue and saturation before the view is
		// invalidated and redrawn.
		initHSPalette();
		updateSeekBar();
		updateSeekBarProgress();
		invalidate();
	}
	
	public int getColor() {
		return rgbColor;
	}
	
	public void setSeekBar(GradientSeekBar colorValueSeekBar,
			GradientSeekBar transparentSeekBar) {
		this.colorValueSeekBar = colorValueSeekBar;
		this.transparentSeekBar = transparentSeekBar;
		// initSeekBar sets each bar's max before updateSeekBarProgress runs. Otherwise an alpha
		// progress up to 255 would be clamped to the bar's earlier max.
		initSeekBar();
		updateSeekBar();
	}
	
	private void initSeekBar() {
		final int THUMB_OFFSET = getResources().getDimensionPixelOffset(R.dimen.normal_seekbar_thumb_offset);
		// A transparent progress layer, because the visible gradient is supplied later through
		// setCustomDrawable.
		final ColorDrawable emptyProgressDrawable = new ColorDrawable(Color.TRANSPARENT);
		if (colorValueSeekBar != null) {
			Drawable thumbDrawalbe = getResources().getDrawable(R.drawable.slider_thumb);
			thumbDrawalbe.setBounds(new Rect(0, 0,
					thumbDrawalbe.getIntrinsicWidth(), thumbDrawalbe.getIntrinsicHeight()));
			colorValueSeekBar.setThumb(thumbDrawalbe);
			colorValueSeekBar.setThumbOffset(THUMB_OFFSET);
			colorValueSeekBar.setProgressDrawable(emptyProgressDrawable);
			colorValueSeekBar.setMax(MAX_PROGRESS);
			colorValueSeekBar.setTag(COLOR_VALUE_SEEK_BAR_TAG);
			colorValueSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
		}
		if (transparentSeekBar != null) {
			Drawable thumbDrawalbe = getResources().getDrawable(R.drawable.slider_thumb);
			thumbDrawalbe.setBounds(new Rect(0, 0, thumbDrawalbe.getIntrinsicWidth(), thumbDrawalbe.getIntrinsicHeight()));
			transparentSeekBar.setThumb(thumbDrawalbe);
			transparentSeekBar.setThumbOffset(THUMB_OFFSET);
			transparentSeekBar.setProgressDrawable(emptyProgressDrawable);
			transparentSeekBar.setMax(MAX_TRANSPARENT_PROGRESS);
			transparentSeekBar.setTag(TRANSPARENT_SEEK_BAR_TAG);
			transparentSeekBar.setOnSeekBarChangeListener(seekBarChangeListener);
		}
		updateSeekBarProgress();
	}
	
	private void updateSeekBarProgress() {
		if (colorValueSeekBar != null) {
			// This is the inverse of the value formula. Value 0.4 gives 100 - 60 = 40. The cast
			// truncates, so a float rounding error can land one step lower.
			int progress = (int)(MAX_PROGRESS - (1 - hsvColorArray[2]) * MAX_PROGRESS);
			colorValueSeekBar.setProgress(progress);
		}
		if (transparentSeekBar != null) {
			transparentSeekBar.setProgress(MAX_TRANSPARENT_PROGRESS - transparency);
		}
	}
	
	private void updateSeekBar() {
		// The gradient runs from black to the current hue and saturation at full value, so the bar
		// spans every brightness of the chosen color.
		int baseColor = Color.HSVToColor(new float[]{hsvColorArray[0], hsvColorArray[1], 1f});
		
		if (colorValueSeekBar != null) {
			int[] valueGradColors = new int[] { 0xFF000000, baseColor };
			GradientDrawable colorValueGradDraw = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, valueGradColors);
			colorValueGradDraw.setDither(true);
			colorValueGradDraw.setLevel(10000);
			
			Drawable bg = StyleGuide.BG01_01.build(
					getResources().getDrawable(R.drawable.text_color_bar_01_skin_flat),
					Option.STATELESS);
			colorValueSeekBar.setCustomDrawable(null, colorValueGradDraw, bg);
		}
		updateTransparentSeekBar();
	}
	
	private void updateTransparentSeekBar() {
		// The top byte is forced to 0xFF so the gradient runs from the opaque color to fully
		// transparent. A packed 0 (transparent black) uses white instead.
		int baseColor = (rgbColor == 0) ? Color.WHITE : 0xFF << 24 | rgbColor;
		if (transparentSeekBar != null) {
			int[] transparentGradColors = new int[] {baseColor, 0x00000000};
			GradientDrawable progressGradDraw = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, transparentGradColors);
			progressGradDraw.setShape(GradientDrawable.RECTANGLE);
			progressGradDraw.setDither(true);
			progressGradDraw.setLevel(10000);
			
			Drawable bottomBgDrawable = getResources().getDrawable(R.drawable.text_color_bar_03);
			
			Drawable topBgDrawable = StyleGuide.BG01_01.build(
					getResources().getDrawable(R.drawable.text_color_bar_04),
					Option.STATELESS);
			transparentSeekBar.setCustomDrawable(bottomBgDrawable, progressGradDraw, topBgDrawable);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		drawHSVPalette(canvas);
	}
	
	/**
	 * The marker is two stroked circles, black outside and white inside, so it stays visible on
	 * both light and dark parts of the disc.
	 */
	private void mark2DPalette (Canvas canvas, int mX, int mY) {
		positionMarker.setColor(0xFF000000);
		canvas.drawOval(new RectF(mX - paletteMarkerRadius, mY - paletteMarkerRadius, mX + paletteMarkerRadius, mY + paletteMarkerRadius), positionMarker);
		
		positionMarker.setColor(0xFFFFFFFF);
		canvas.drawOval(new RectF(mX - paletteMarkerInnerRadius, mY - paletteMarkerInnerRadius, mX + paletteMarkerInnerRadius, mY + paletteMarkerInnerRadius), positionMarker);
	}
	
	private void drawHSVPalette (Canvas canvas) {
		// The disc and the marker are both drawn relative to the disc center, and restore returns
		// the canvas to view coordinates.
		canvas.save();
		canvas.translate(paletteCenterX, paletteCenterY);
		
		// Hue Sat
		// oval
		canvas.drawOval(new RectF(-paletteRadius, -paletteRadius, paletteRadius, paletteRadius), ovalHueSat);
		mark2DPalette(canvas, coord[0], coord[1]);
		
		// undo center position
		canvas.translate(-paletteCenterX, -paletteCenterY);
		
		canvas.restore();
	}
	
	private void initHSPalette () {
		// Hue in degrees becomes radians subtracted from 2π, which mirrors the sweep direction.
		// Hue 90 gives 3π/2, so cos is 0 and sin is -1: the marker goes straight above the center
		// at radius times saturation.
		float radian = ((2 * PI) - (hsvColorArray[0]/ (180/PI)));
		float hs = paletteRadius * hsvColorArray[1];
		coord[0] =  (int)(Math.cos(radian) * hs);
		coord[1] =  (int)(Math.sin(radian) * hs);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The requested specs are ignored, and the view always asks for the fixed disc size plus
		// padding.
		setMeasuredDimension(paletteSize + (palettePadding*2), paletteSize + (palettePadding*2));
	}
	
	// convert double to integer
	private static int round(double num) {
		return (int)Math.round(num);
	}
	
	// average of each color component, according to a weighting parameter
	private static int ave(int s, int d, final float p) {
		return s + round(p * (d - s));
	}
	
	// interpolate between each color in the color array, then for a position (unit)
	// return the corresponding color
	private static int interpColor(int colors[], final float unit) {
		// Positions outside 0..1 clamp to the end colors.
		if (unit <= 0) {
			return colors[0];
		}
		if (unit >= 1) {
			return colors[colors.length - 1];
		}
		
		// For example, unit 0.25 over 7 colors gives p = 1.5, so i = 1 and the fraction is 0.5.
		// That lands halfway between magenta and blue, giving 0xFF8000FF, which is hue 270.
		float p = unit * (colors.length - 1);
		int i = (int)p;
		p -= i;
		
		// now p is just the fractional part [0...1) and i is the index
		int c0 = colors[i];
		int c1 = colors[i + 1];
		
		int a = ave(Color.alpha(c0), Color.alpha(c1), p);
		int r = ave(Color.red(c0), Color.red(c1), p);
		int g = ave(Color.green(c0), Color.green(c1), p);
		int b = ave(Color.blue(c0), Color.blue(c1), p);
		
		return Color.argb(a, r, g, b);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		
		// The touch position becomes an offset from the disc center, matching the coord space.
		float circlePinnedX = x - paletteCenterX;
		float circlePinnedY = y - paletteCenterY;
		
		float r = (float) Math.sqrt(circlePinnedX * circlePinnedX + circlePinnedY * circlePinnedY);
		
		// pin point to the edge of the circle, if outside
		if (r > paletteRadius) {
			r = paletteRadius;
		}
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			onTouchMove(x, y, r, circlePinnedX, circlePinnedY);
			break;
			
		case MotionEvent.ACTION_UP:
			if (hsvStateChangedListener != null) {
				hsvStateChangedListener.onStopPickerViewMoving();
			}
			break;
			
		case MotionEvent.ACTION_DOWN:
			onTouchMove(x, y, r, circlePinnedX, circlePinnedY);
			break;
		}
		
		// Returns true for every action so the view keeps receiving the move and up events of the
		// gesture.
		return true;
	}
	
	private void onTouchMove(float x, float y, float r,
			float circlePinnedX, float circlePinnedY) {
		// Screen y grows downward. A touch straight below the center gives π/2, then unit 0.25,
		// then hue 270 through interpColor.
		float angle = (float) Math.atan2(circlePinnedY, circlePinnedX);
		
		// need to turn angle [-PI ... PI] into unit [0....1]
		float unit = angle / (2 * PI);
		if (unit < 0) {
			unit += 1;
		}
		
		// Uses the clamped radius, so the marker never leaves the disc.
		coord[0] = round(r * Math.cos(angle));
		coord[1] = round(r * Math.sin(angle));
		
		int c = interpColor(spectrumColors, unit);
		float[] tempColor = new float[3];
		Color.colorToHSV(c, tempColor);
		
		hsvColorArray[0] = tempColor[0];
		hsvColorArray[1] = r / paletteRadius;
		
		// hsv value가 0(black)이면 hsv value를 1로 force 한다.
		if (hsvColorArray[2] == 0) {
			hsvColorArray[2] = 1;
			updateSeekBarProgress();
		}
		// A fully transparent color is likewise made opaque, so that picking on the disc yields a
		// visible color.
		if (transparency == 0) {
			transparency = 255;
			updateSeekBarProgress();
		}
		invalidate();
		
		// Value and alpha are kept from earlier input. Only hue and saturation come from the
		// touch.
		rgbColor = Color.HSVToColor(transparency, hsvColorArray);
		transparency = Color.alpha(rgbColor);
		updateSeekBar();
		
		if (hsvStateChangedListener != null) {
			hsvStateChangedListener.onColorChanged(rgbColor);
		}
	}
	
	/**
	 * Callbacks report color changes from both the disc and the bars, and separately report the
	 * end of each bar drag and of a disc gesture.
	 */
	public interface OnHSVStateChangedListener {
		public void onColorChanged(int rgbColor);
		public void onStopColorSeekbarTracking(SeekBar seekBar);
		public void onStopTransparentSeekbarTacking(SeekBar seekBar);
		public void onStopPickerViewMoving();
	}
	
	/**
	 * Compares the red and green bytes with the blue byte. Alpha is ignored.
	 */
	public static boolean isGray(int rgb) {
		return (((rgb >> 16 ) & 0xff) == (rgb & 0xff) && ((rgb >> 8) & 0xff) == (rgb & 0xff));
	}
	
	/**
	 * Needs at least three entries and compares the first with the next two.
	 */
	public static boolean isGray(int[] rgb) {
		return (rgb[1] == rgb[0] && rgb[2] == rgb[0]);
	}
}
