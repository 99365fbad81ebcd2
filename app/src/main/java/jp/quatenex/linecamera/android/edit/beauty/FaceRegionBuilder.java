/*
 * Builds the rectangles a cosmetic filter works on (both eyes, mouth, chin and face, plus the nose
 * in the tracker path) from a single detected face. The first overload takes the first face of a
 * face-detection result and collects six landmark points. It derives every rectangle from the eye
 * spacing and the mouth size, and returns null when there are no faces or too few landmark hits.
 * The second overload reads the first shape from a multi-face tracker and hands each rectangle to
 * UlsLandmark helpers. Neither overload keeps any state between calls.
 */
package jp.quatenex.linecamera.android.edit.beauty;

import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;
import com.nhn.android.common.image.filter.CosmeticFilter;
import com.uls.multifacetrackerlib.UlsMultiTracker;

import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.common.util.ELog;

public class FaceRegionBuilder {
	/**
	 * The chin centre lies past the lower lip by this fraction of the nose-to-lower-lip vector, so
	 * 0.7 places it 70% of that span further along the same direction.
	 */
	static float RATIO_FOR_CHIN_DISTANCE_FROM_NOSE_TO_BOTTOM_MOUTH = 0.7f;
	
	public static CosmeticFilter.FaceRegion buildFaceRegion(SparseArray<Face> faces) {
		CosmeticFilter.FaceRegion faceRegion = null;
		
		if (faces == null || faces.size() == 0) {
			return null;
		}
		
		// Only the first detected face is used; any other faces are ignored.
		Face face = faces.valueAt(0);
		
		PointF leftEye = new PointF();
		PointF rightEye = new PointF();
		PointF leftMouth = new PointF();
		PointF rightMouth = new PointF();
		PointF bottomMouth = new PointF();
		PointF noseBase = new PointF();
		
		// Counts hits of the six landmark types handled below; other landmark types fall through
		// the switch without being counted.
		int detectedLandMarkCount = 0;
		for (Landmark landmark : face.getLandmarks()) {
			switch (landmark.getType()) {
			case Landmark.LEFT_EYE:
				leftEye.set(landmark.getPosition());
				detectedLandMarkCount++;
				break;
			case Landmark.RIGHT_EYE:
				rightEye.set(landmark.getPosition());
				detectedLandMarkCount++;
				break;
			case Landmark.LEFT_MOUTH:
				leftMouth.set(landmark.getPosition());
				detectedLandMarkCount++;
				break;
			case Landmark.RIGHT_MOUTH:
				rightMouth.set(landmark.getPosition());
				detectedLandMarkCount++;
				break;
			case Landmark.BOTTOM_MOUTH:
				bottomMouth.set(landmark.getPosition());
				detectedLandMarkCount++;
				break;
			case Landmark.NOSE_BASE:
				noseBase.set(landmark.getPosition());
				detectedLandMarkCount++;
				break;
			}
		}
		
		// With fewer than six hits, at least one point would still sit at its default (0,0), so no
		// region is built and null is returned.
		if (detectedLandMarkCount < 6) {
			ELog.w("detectedLandMarkCount is too low : " + detectedLandMarkCount);
			return null;
		}
		
		// eye
		float eyeDistance = GraphicUtils.getDistance(leftEye, rightEye);
		// Eye boxes scale with the eye spacing. For eyes 120 px apart, the half-height is 20, the
		// half-width is 40 and the centre is lifted 20/3.5 ≈ 5.7 px, giving 80x40 boxes set
		// slightly above each eye point.
		float eyeHeightFromFaceSize = eyeDistance/6f;
		float eyeWidthFromFaceSize = eyeDistance/3f;
		float eyePosUpOffset = eyeHeightFromFaceSize/3.5f;  
				
		faceRegion = new CosmeticFilter.FaceRegion();
		// Each eye rect starts as a zero-size rect at the raised eye point, and the negative inset
		// then grows it outward on every side.
		faceRegion.leftEye.set((int)leftEye.x, (int)(leftEye.y-eyePosUpOffset), (int)leftEye.x, (int)(leftEye.y-eyePosUpOffset));
		faceRegion.leftEye.inset(-(int)eyeWidthFromFaceSize, -(int)eyeHeightFromFaceSize);
		faceRegion.rightEye.set((int)rightEye.x, (int)(rightEye.y-eyePosUpOffset), (int)rightEye.x, (int)(rightEye.y-eyePosUpOffset));
		faceRegion.rightEye.inset(-(int)eyeWidthFromFaceSize, -(int)eyeHeightFromFaceSize);
		
		// mouth
		faceRegion.mouth.left = (int)rightMouth.x;
		// The top is the higher of the two mouth corners (the smaller y), and the bottom is the
		// lower-lip landmark.
		faceRegion.mouth.top = Math.min((int)rightMouth.y, (int)leftMouth.y);
		faceRegion.mouth.right = (int)leftMouth.x;
		faceRegion.mouth.bottom = (int)bottomMouth.y;
		
		// The box grows by half its own height on every side, so a mouth 60 wide and 20 tall
		// becomes 80x40.
		float inset = faceRegion.mouth.height() / 2f;
		faceRegion.mouth.inset(-(int)(inset), -(int)(inset));
		
		// chin
		PointF mouthTopCenter = new PointF();
		mouthTopCenter.set((leftMouth.x + rightMouth.x)/2, (leftMouth.y + rightMouth.y)/2);
		
		PointF chinCenter = new PointF();
		// The chin centre is extrapolated past the lower lip along the nose-to-lip direction: a
		// nose base at (100,200) and a lower lip at (100,260) give (100, 260 + 0.7*60) = (100,
		// 302).
		chinCenter.set(bottomMouth.x + RATIO_FOR_CHIN_DISTANCE_FROM_NOSE_TO_BOTTOM_MOUTH * (bottomMouth.x - noseBase.x), 
					bottomMouth.y + RATIO_FOR_CHIN_DISTANCE_FROM_NOSE_TO_BOTTOM_MOUTH * (bottomMouth.y - noseBase.y));
		
		float ratio = 1.1f;
		// The chin box size follows the already enlarged mouth box, taking 110% of its width and
		// 80% of its height; an 80x40 mouth yields an 88x32 chin box around the chin centre.
		float halfWdith = faceRegion.mouth.width()/2f * ratio;
		float halfHeight = faceRegion.mouth.height()/2f * 0.8f;
		
		faceRegion.chin.set((int)(chinCenter.x - halfWdith), (int)(chinCenter.y - halfHeight),
				(int)(chinCenter.x + halfWdith), (int)(chinCenter.y + halfHeight));
		
		// face
		PointF leftTop = face.getPosition();
		
		faceRegion.face.set((int)leftTop.x, (int)leftTop.y, 
				(int)(leftTop.x + face.getWidth()),
				(int)(leftTop.y + face.getHeight()));
		// (int)eyeDistance/10 is integer division, so eyes 125.7 px apart trim 12 px from each
		// side of the detector's face bounds.
		faceRegion.face.inset((int)eyeDistance/10, 0);
		// The face box is extended downward when the chin box reaches below the detector's face
		// bounds.
		faceRegion.face.bottom = Math.max(faceRegion.face.bottom, faceRegion.chin.bottom);
		// The top moves a third of the way toward the higher eye-box top, which relies on the eye
		// rects computed above; a face top of 100 and an eye top of 250 give 100 + 150/3 = 150.
		faceRegion.face.top = faceRegion.face.top + ((Math.min(faceRegion.leftEye.top, faceRegion.rightEye.top) - faceRegion.face.top)/3);
		
		ELog.d(faceRegion.toString());
		return faceRegion;
	}
	
	public static CosmeticFilter.FaceRegion buildFaceRegion(UlsMultiTracker uls, int ulsAliveFaces) {
		// A zero or negative alive count returns null before the tracker is read.
		if(ulsAliveFaces <= 0) {
			return null;
		}
		
		CosmeticFilter.FaceRegion faceRegion = null;
		
		// Uses the shape of tracker face 0, and the same point array feeds every rectangle helper
		// below.
		float[] pointData = uls.getShape(0);
		
		faceRegion = new CosmeticFilter.FaceRegion();
		// The region's leftEye takes the tracker's right-eye rectangle, and rightEye takes the
		// left-eye one. This overload also fills the nose rect, which the landmark overload leaves
		// untouched.
		faceRegion.leftEye.set(UlsLandmark.buildRightEyeRect(pointData));
		faceRegion.rightEye.set(UlsLandmark.buildLeftEyeRect(pointData));
		faceRegion.nose.set(UlsLandmark.buildNoseRect(pointData));
		faceRegion.mouth.set(UlsLandmark.buildMouthRect(pointData));
		faceRegion.chin.set(UlsLandmark.buildChinRect(pointData));
		faceRegion.face.set(UlsLandmark.buildFaceRect(pointData));
		
		return faceRegion;
	}
}
