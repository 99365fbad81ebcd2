/*
 * Holds one tracked face: raw landmark arrays and head pose as input, plus the positions, angles
 * and mouth state derived from them. build turns the arrays into per-location centers and radii, a
 * normalized face rectangle, roll, orientation-relative yaw and pitch, and a mouth-open flag, and
 * marks the face invalid when any array has the wrong length. set copies another instance into
 * this one, either carrying its timestamps over or restarting the face and mouth timers on change.
 * Faces order by head size and compare by center distance, both scaled by 1000 to integers.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.linecorp.b612.android.filter.oasis.FilterOasisParam;

import java.util.Arrays;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.model.BaseModel;
import jp.quatenex.common.android.utils.util.ArraysUtil;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.common.util.OrientationUtil;
import jp.quatenex.linecamera.android.shooting.model.Sticker;
import jp.quatenex.linecamera.android.shooting.model.TriggerType;

public class FaceData implements Comparable<FaceData> {
	public static final LogObject LOG = new LogObject("FaceData");
	public int id;
	/**
	 * Flat 2D landmarks stored as x,y per point; build requires exactly SHAPE_SIZE_2D values.
	 */
	public float[] mShape = null;
	public float[] mShapePortrait = new float[SHAPE_SIZE_2D];
	/**
	 * Stored as x,y,z per point; build requires exactly SHAPE_SIZE_3D values.
	 */
	public float[] mShape3d = null;
	public float[] mConfidence = null;
	/**
	 * build reads indices 0 and 1 as angles in radians, 3 and 4 as the center y and x, and 5 as
	 * the scale.
	 */
	public float[] mPose = null;
	public float mPoseQuality = 0;
	public float[] mPupils = null;
	public float[] mGaze = null;
	private long faceStartedTime = INVALID_TIME;
	private long mouthChangedTime = INVALID_TIME;
	public boolean mouthOpened;
	public RectF rect = new RectF();
	public RectF normalizedFaceRect = new RectF();
	public PointF faceCenter = new PointF();
	public float faceScale = 1;
	public float faceY = 0.0f;
	public float roll;
	public float mirrorRoll;
	public float relativeYaw;
	public float relativePitch;
	public float compensatedYaw;
	public float compensatedPitch;
	public int displayOrder;
	Matrix matrix = new Matrix();
	/**
	 * Scratch buffer reused by build for the matrix-mapped 2D shape.
	 */
	float[] dstPts = new float[SHAPE_SIZE_2D];

	/**
	 * One FacePosition per FaceLocationType, indexed by its ordinal.
	 */
	public FacePosition[] positions = ArraysUtil.buildArray(FacePosition.class, Sticker.FaceLocationType.values().length);
	static final int faceIdx = Sticker.FaceLocationType.FACE_CENTER.ordinal();
	public boolean isValid;
	public static final int SHAPE_SIZE = 66;
	public static final int SHAPE_SIZE_2D = SHAPE_SIZE * 2;
	public static final int SHAPE_SIZE_3D = SHAPE_SIZE * 3;
	public static final int POSE_SIZE = 6;
	static final long INVALID_TIME = -1;
	public static final float MOUTH_OPEN_RATIO = 0.8f;

	// Landmark indices into the face shape
	public enum Index {
		L_EYE_OUT(36), R_EYE_OUT(45), CENTER(29), //
		LEFT_NOSE_1(31), LEFT_NOSE_2(32), //
		RIGHT_NOSE_1(34), RIGHT_NOSE_2(35), //
		INNER_LT_MOUTH(60), INNER_RT_MOUTH(62), INNER_CT_MOUTH(61), INNER_CB_MOUTH(64);
		/**
		 * Offsets into the 2D and 3D arrays; for example, L_EYE_OUT (36) gives 72 and 108.
		 */
		public final int idx2, idx3;

		private Index(int v) {
			idx2 = v * 2;
			idx3 = v * 3;
		}
	}

	public FaceData(int id) {
		this.id = id;
	}

	public void setFaceRect(Rect r) {
		rect.set(r);
	}

	/**
	 * p1 and p2 are array offsets, not landmark indices; each one reads three consecutive values
	 * as x, y, z.
	 */
	public static float getDistance(float[] pts, int p1, int p2) {
		float x1 = pts[p1];
		float y1 = pts[p1 + 1];
		float z1 = pts[p1 + 2];

		float x2 = pts[p2];
		float y2 = pts[p2 + 1];
		float z2 = pts[p2 + 2];

		return GraphicUtils.getDistance(x1, y1, z1, x2, y2, z2);
	}

	/**
	 * For example, a center radius of 0.25 gives 250; an invalid face gives 0.
	 */
	int getHeadSize() {
		return (isValid) ? (int) (getCenterFace().radius * 1000) : 0;
	}

	@Override
	public String toString() {
		return String.format("id : %d, isValid : %s, disp : %d, face : %s", id, isValid, displayOrder, getCenterFace());
	}

	@Override
	public int compareTo(FaceData another) {
		int size1 = getHeadSize();
		int size2 = another.getHeadSize();
		return size1 - size2;
	}

	/**
	 * Only this face's validity is checked; an invalid one reports Integer.MAX_VALUE so it never
	 * counts as near.
	 */
	public int getDistance(FaceData another) {
		if (!isValid) return Integer.MAX_VALUE;

		FacePosition thisPos = getCenterFace();
		FacePosition anotherPos = another.getCenterFace();
		return thisPos.getDistance(anotherPos);
	}

	public int getEffectiveId() {
		return (isValid) ? id : Integer.MAX_VALUE;
	}

	public void resetTime(long time) {
		faceStartedTime = time;
		mouthChangedTime = time;
	}

	public long getFaceStartedTime() {
		return (isValid) ? faceStartedTime : INVALID_TIME;
	}

	/**
	 * Mouth triggers are timed from the last mouth change; every other trigger is timed from when
	 * the face appeared.
	 */
	public long getStartTime(TriggerType triggerType) {
		switch (triggerType) {
		case MOUTH_OPEN:
		case MOUTH_CLOSE:
			return mouthChangedTime;
		default:
			return faceStartedTime;
		}
	}

	public static class FacePosition extends BaseModel {
		public PointF center = new PointF();
		public float radius = 0;

		/**
		 * p1 and p2 are landmark indices, doubled here into 2D offsets; the center is their
		 * midpoint.
		 */
		public void buildCenter(float[] pts, int p1, int p2) {
			p1 = p1 * 2;
			p2 = p2 * 2;
			float x1 = pts[p1];
			float y1 = pts[p1 + 1];

			float x2 = pts[p2];
			float y2 = pts[p2 + 1];

			center.set((x1 + x2) / 2, (y1 + y2) / 2);
		}

		@Override
		public String toString() {
			return String.format("c : %s, radius : %.2f", center.toString(), radius);
		}

		public void set(FacePosition val) {
			center.set(val.center);
			radius = val.radius;
		}

		public int getDistance(FacePosition another) {
			return (int) (1000 * GraphicUtils.getDistance(this.center, another.center));
		}
	}

	public void reset() {
		isValid = false;
	}

	public FacePosition getCenterFace() {
		return positions[faceIdx];
	}

	public void setIsValid(boolean valid) {
		this.isValid = valid;
	}

	/**
	 * Validity needs all three arrays present with exact lengths (132, 198 and 6). When the face
	 * is invalid, only mouthOpened is reset and the other derived fields keep their earlier
	 * values.
	 */
	public void build(final TakeCtrl tc) {
		setIsValid(mShape != null && mShape.length == SHAPE_SIZE_2D && mShape3d != null && mShape3d.length == SHAPE_SIZE_3D
				&& mPose != null && mPose.length == POSE_SIZE);

		if (isValid) {
			faceCenter.x = mPose[4];
			faceCenter.y = mPose[3];
			faceScale = mPose[5];

			// The 2D shape goes through shapeMatrix and then vertexMatrix into dstPts, which
			// supplies the location centers.
			matrix.reset();
			matrix.set(tc.faceDetection.ctrl.shapeMatrix);
			matrix.postConcat(tc.faceDetection.ctrl.vertexMatrix);
			matrix.mapPoints(dstPts, mShape);
			int w = tc.cm.getPreviewSize().height; // portrait width
			boolean front = tc.cm.isFacingFront();
			for (Sticker.FaceLocationType ft : Sticker.FaceLocationType.values()) {
				FacePosition pos = positions[ft.ordinal()];
				// The radius is the 3D distance between the type's p3 and p4 landmarks, times its
				// scale and faceScale, over the preview height: for example, 40 × 1.5 × 1.2 / 720
				// = 0.1.
				float r = getDistance(mShape3d, ft.p3 * 3, ft.p4 * 3);
				r *= ft.scale;
				pos.radius = faceScale * r / w;
				pos.buildCenter(dstPts, ft.getP1(front), ft.getP2(front));
				if (ft.isFace()) {
					float w2 = getDistance(mShape3d, 81, 87);
					faceY = w2 / r;
				}
			}
			FacePosition fp = getCenterFace();
			float aspect = (float) tc.composer.getSurfaceWidth() / tc.composer.getSurfaceHeight();
			float sx = fp.radius / aspect / 2;
			float sy = fp.radius / 2;
			// Shifting by 1 and halving maps the center from -1..1 to 0..1, so (0, 0) becomes
			// (0.5, 0.5). The half-height is radius/2, and the half-width is further divided by
			// the surface aspect; radius 0.4 with aspect 0.5625 gives about 0.356 by 0.2.
			PointF p = new PointF(fp.center.x, fp.center.y);
			p.offset(1, 1);
			p.set(p.x / 2, p.y / 2);

			normalizedFaceRect.set(p.x - sx, p.y - sy, p.x + sx, p.y + sy);

			float lx1 = mShape[Index.L_EYE_OUT.idx2];
			float ly1 = mShape[Index.L_EYE_OUT.idx2 + 1];
			float rx1 = mShape[Index.R_EYE_OUT.idx2];
			float ry1 = mShape[Index.R_EYE_OUT.idx2 + 1];

			// Roll is the angle of the line through the outer eye corners, shifted by the
			// compensated camera rotation plus 90, then normalized.
			roll = OrientationUtil.getNormalizedOrientation(
					GraphicUtils.getAngle(lx1, ly1, rx1, ry1) + (tc.cm.compensatedCameraRotation + 90));

			mirrorRoll = (front) ? -roll : roll;

			// The back camera at 90 or the front camera at 270 counts as reverted; mirror holds
			// for the front camera or a reverted back camera, but not for a reverted front camera.
			boolean backReverted = (!front && tc.cm.compensatedCameraRotation == 90);
			boolean frontReverted = (front && tc.cm.compensatedCameraRotation == 270);
			boolean revertedCamera = (backReverted || frontReverted);
			boolean mirror = ((front || backReverted) && !frontReverted);
			// In portrait, the first pose angle drives yaw and the second drives pitch; in
			// landscape they swap, and signs flip with the reverted and mirror flags.
			switch (tc.vm.orientation) {
			case PORTRAIT_0:
				relativeYaw = ((revertedCamera) ? -1 : 1) * (float) Math.toDegrees(mPose[0]);
				relativePitch = ((mirror) ? 1 : -1) * (float) Math.toDegrees(mPose[1]);
				break;
			case PORTRAIT_180:
				relativeYaw = ((revertedCamera) ? 1 : -1) * (float) Math.toDegrees(mPose[0]);
				relativePitch = ((mirror) ? -1 : 1) * (float) Math.toDegrees(mPose[1]);
				break;
			case LANDSCAPE_270:
				relativeYaw = ((mirror) ? -1 : 1) * (float) Math.toDegrees(mPose[1]);
				relativePitch = ((revertedCamera) ? -1 : 1) * (float) Math.toDegrees(mPose[0]);
				break;
			case LANDSCAPE_90:
				relativeYaw = ((mirror) ? 1 : -1) * (float) Math.toDegrees(mPose[1]);
				relativePitch = ((revertedCamera) ? 1 : -1) * (float) Math.toDegrees(mPose[0]);
				break;
			}

			compensatedPitch = tc.cm.compensatedCameraRotation + 90 + relativePitch;
			compensatedYaw = tc.cm.compensatedCameraRotation - 90 + ((revertedCamera) ? -1 : 1) * relativeYaw;

			// The mouth is open when its inner height over width exceeds 0.8, with width floored
			// at 0.001 so the division stays finite. For example, 18 over 20 gives 0.9, open; 8
			// over 20 gives 0.4, closed.
			float maxMoufWidth = getDistance(mShape3d, Index.INNER_LT_MOUTH.idx3, Index.INNER_RT_MOUTH.idx3);
			float t_maxMoufWidth = Math.max(maxMoufWidth, 0.001f);
			float maxMoufHeight = getDistance(mShape3d, Index.INNER_CT_MOUTH.idx3, Index.INNER_CB_MOUTH.idx3);
			final float openPer = maxMoufHeight / t_maxMoufWidth;
			mouthOpened = openPer > MOUTH_OPEN_RATIO;

			tc.faceDetection.ctrl.portraitMatrix.mapPoints(mShapePortrait, mShape);
		} else {
			mouthOpened = false;
		}
	}

	public void set(FaceData data) {
		set(data, false);
	}

	/**
	 * With changeTrigger set, a face turning valid restarts both timers, and a flip of the mouth
	 * state restarts the mouth timer; the flip is compared against this instance's mouthOpened
	 * before it is overwritten below. Without it, both times are copied, and the face start is
	 * INVALID_TIME when data is invalid.
	 */
	public void set(FaceData data, boolean changeTrigger) {
		if (changeTrigger) {
			long now = FilterOasisParam.getCurrentTimeMillis();
			if (data.isValid && !isValid) {
				faceStartedTime = now;
				mouthChangedTime = now;
			}
			boolean newMouth = data.mouthOpened;
			if (newMouth != mouthOpened) {
				mouthChangedTime = now;
			}
		} else {
			faceStartedTime = data.getFaceStartedTime();
			mouthChangedTime = data.mouthChangedTime;
		}
		displayOrder = data.displayOrder;
		isValid = data.isValid;
		mouthOpened = data.mouthOpened;

		// An invalid source stops the copy here, so the geometry from the last valid copy stays in
		// place.
		if (!isValid) {
			return;
		}

		rect.set(data.rect);

		// A source without a 2D shape clears all four arrays; otherwise each is copied with
		// Arrays.copyOf, so later writes to data's arrays don't reach this instance.
		if (data.mShape == null) {
			mShape = null;
			mShape3d = null;
			mShapePortrait = null;
			mPose = null;
		} else {
			mShape = Arrays.copyOf(data.mShape, data.mShape.length);
			mShape3d = Arrays.copyOf(data.mShape3d, data.mShape3d.length);
			mShapePortrait = Arrays.copyOf(data.mShapePortrait, data.mShapePortrait.length);
			mPose = Arrays.copyOf(data.mPose, data.mPose.length);
		}

		normalizedFaceRect.set(data.normalizedFaceRect);
		roll = data.roll;
		relativeYaw = data.relativeYaw;
		relativePitch = data.relativePitch;
		compensatedYaw = data.compensatedYaw;
		compensatedPitch = data.compensatedPitch;
		mirrorRoll = data.mirrorRoll;
		faceScale = data.faceScale;
		faceCenter.set(data.faceCenter);

		// Values are copied into this instance's own FacePosition objects rather than sharing the
		// source's.
		for (int i = 0; i < positions.length; ++i) {
			positions[i].set(data.positions[i]);
		}
		faceY = data.faceY;
	}
}
