/*
 * Draws a face-detection debug overlay on top of the camera view, and only while the detector's
 * debug flag is on and a controller has been set. On each draw the view refills its own face model
 * from the controller's detection model, then walks the faces. For every valid face it maps the
 * detected box through the detector's normalized matrix and the view scaling and outlines it.
 * Faces with a full landmark shape also get an eye line, a box sized from the eye distance with an
 * id label, and two mouth lines. onSizeChanged keeps the view scaling in step with the view size.
 */
package jp.quatenex.linecamera.android.shooting.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.common.android.utils.util.MetricUtils;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.shooting.controller.FaceData;
import jp.quatenex.linecamera.android.shooting.controller.FaceDetectorHolder;
import jp.quatenex.linecamera.android.shooting.controller.FaceModel;
import jp.quatenex.linecamera.android.shooting.controller.TakeCtrl;
import jp.quatenex.linecamera.android.shooting.model.Sticker;

public class FaceView extends View {
	
	/**
	 * Stays null until setTC is called, and onDraw draws nothing while it is null.
	 */
	private TakeCtrl tc; 
	
	public FaceView(final Context context) {
		super(context);
		init(context);
	}

	public FaceView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public FaceView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	/**
	 * The face-box colour is read from a theme attribute, with references resolved, so it follows
	 * the current theme.
	 */
	private void init(final Context context) {
		
		paint.setStrokeWidth(MetricUtils.dpToPx(context, 1));
		paint.setStyle(Paint.Style.STROKE);
		final TypedValue colorValue = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.color_bg01_01, colorValue, true);
		paint.setColor(colorValue.data);
		
		textPaint.setTextSize(GraphicUtils.dipsToPixels(10));
		textPaint.setColor(Color.RED);
		textPaint.setAlpha(128);

		featurePaint.setStrokeWidth(MetricUtils.dpToPx(context, 1));
		featurePaint.setStyle(Paint.Style.STROKE);
		featurePaint.setColor(Color.GREEN);
		featurePaint.setAlpha(128);
	}
	
	public void setTC(final TakeCtrl tc) {
		this.tc = tc;		
	}
	
	/**
	 * A scratch matrix reset and rebuilt before each mapping, so one face's transform never leaks
	 * into the next mapping.
	 */
	Matrix matrix = new Matrix();
	
	/**
	 * 132 floats hold 66 (x, y) points. The shape is mapped only when it has exactly 132 values,
	 * so indices into dstPts stay in range.
	 */
	float[] dstPts = new float[FaceData.SHAPE_SIZE_2D];
	
	Matrix viewMatrix = new Matrix();
	/**
	 * A scratch rectangle, used first for the detected face box and then reused for the box around
	 * the face centre.
	 */
	RectF rect = new RectF();
	
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint featurePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	FaceModel faceModel = new FaceModel();  
	
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		viewMatrix.reset();
		// Maps normalized 0..1 coordinates to view pixels, e.g. x 0.5 in a 400 px wide view gives
		// 200.
		viewMatrix.postScale(getWidth(), getHeight());
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		
		// Draws only in face-detector debug mode; otherwise the view stays empty.
		if(!FaceDetectorHolder.INSTANCE.debug) {
			return;
		}
		
		if(tc == null) {
			return;
		}
			
		// Refilled on every draw, so the loop reads this view's model and not the detector's live
		// one.
		faceModel.set(tc.faceDetection.faceModel, true, tc.faceDetection.faceModel.frame);
		
		for(final FaceData fd : faceModel.fds) {
			
			// Faces not marked valid are skipped entirely, so they get no box, landmarks or label.
			if(fd.isValid) {				
				matrix.reset();
				// Because of postConcat, the detector matrix applies first and the view scaling
				// second.
				matrix.set(tc.faceDetection.ctrl.normalizedMatrix);
	
					matrix.postConcat(viewMatrix);
					
					rect.set(fd.rect);
					matrix.mapRect(rect);
				canvas.drawRect(rect, paint);
				
					// 소스좌표  ==> dst
					if(fd.mShape != null && fd.mShape.length == FaceData.SHAPE_SIZE_2D) {
						// Landmark points go through the shape matrix instead of the normalized
						// matrix, and are then scaled to the view in the same way as the box.
						matrix.reset();
						matrix.set(tc.faceDetection.ctrl.shapeMatrix);
						matrix.postConcat(viewMatrix);
					
						// Writes all mapped points into dstPts. Each landmark's idx2 is its x slot
						// and idx2 + 1 is its y slot.
						matrix.mapPoints(dstPts, fd.mShape);
						
						// Reset for each face, since the previous face may have turned the paint
						// red.
						featurePaint.setColor(Color.GREEN);
						final float lx = dstPts[FaceData.Index.L_EYE_OUT.idx2];
						final float ly = dstPts[FaceData.Index.L_EYE_OUT.idx2 + 1];
						
						final float rx = dstPts[FaceData.Index.R_EYE_OUT.idx2];
						final float ry = dstPts[FaceData.Index.R_EYE_OUT.idx2 + 1];
						canvas.drawLine(lx, ly, rx, ry, featurePaint);
						
						final float cx = dstPts[FaceData.Index.CENTER.idx2];
						final float cy = dstPts[FaceData.Index.CENTER.idx2 + 1];
						// Half the eye distance times the FACE scale, divided by
						// cos(yaw)·sin(90−pitch). E.g. yaw 60 and pitch 0 give a divisor of 0.5,
						// which doubles the box.
						float size = (float) (GraphicUtils.getDistance(lx, ly, rx, ry) * Sticker.FaceLocationType.FACE.scale / 2 
								/ Math.abs(Math.cos(Math.toRadians(fd.relativeYaw)) * Math.sin(Math.toRadians(90 - fd.relativePitch))));
						// The rectangle collapses to the centre point, and the negative inset
						// grows it by size on each side. E.g. size 40 at (200, 300) gives 160..240
						// by 260..340.
						rect.set(cx, cy, cx, cy);
						rect.inset(-size, -size);

						canvas.drawRect(rect, featurePaint);
						// Marks the face centre with a 5 px circle in the face-box paint.
						canvas.drawCircle(rect.centerX(), rect.centerY(), 5, paint);
						// The label starts 10 px right of the box's left edge, with its baseline
						// on the box bottom.
						canvas.drawText(String.format("id : %d,  disp : %d", fd.id, fd.displayOrder), rect.left + 10, rect.bottom, textPaint);

						final float mouthWidth
								= GraphicUtils.getDistance(dstPts[FaceData.Index.INNER_LT_MOUTH.idx2],
														   dstPts[FaceData.Index.INNER_LT_MOUTH.idx2 + 1],
														   dstPts[FaceData.Index.INNER_RT_MOUTH.idx2],
														   dstPts[FaceData.Index.INNER_RT_MOUTH.idx2 + 1]);

						final float mouthHeight
								= GraphicUtils.getDistance(dstPts[FaceData.Index.INNER_CT_MOUTH.idx2],
														   dstPts[FaceData.Index.INNER_CT_MOUTH.idx2 + 1],
														   dstPts[FaceData.Index.INNER_CB_MOUTH.idx2],
														   dstPts[FaceData.Index.INNER_CB_MOUTH.idx2 + 1]);

						// A height/width ratio above 0.8 draws the mouth lines red. E.g. 24/30 =
						// 0.8 stays green, while 25/30 turns red.
						final float ratio = mouthHeight / mouthWidth;
						// With a zero mouth width, a non-zero height gives an infinite ratio,
						// which turns the lines red. If both are zero the ratio is NaN, the
						// comparison is false, and the lines stay green.
						if (ratio > 0.8f) {
							featurePaint.setColor(Color.RED);
						}

						// Draws the line across the inner mouth corners first, then the line from
						// the inner top centre to the bottom centre, both in the colour chosen
						// above.
						canvas.drawLine(dstPts[FaceData.Index.INNER_LT_MOUTH.idx2],
										dstPts[FaceData.Index.INNER_LT_MOUTH.idx2 + 1],
										dstPts[FaceData.Index.INNER_RT_MOUTH.idx2],
										dstPts[FaceData.Index.INNER_RT_MOUTH.idx2 + 1],
										featurePaint);

						canvas.drawLine(dstPts[FaceData.Index.INNER_CT_MOUTH.idx2],
										dstPts[FaceData.Index.INNER_CT_MOUTH.idx2 + 1],
										dstPts[FaceData.Index.INNER_CB_MOUTH.idx2],
										dstPts[FaceData.Index.INNER_CB_MOUTH.idx2 + 1],
										featurePaint);
					}					
						
				}
		}
	}
}
