/*
 * Checks TouchParamsList's undo limit, how a new stroke after an undo drops the redo entries, and
 * its parcel round trip. It also checks that FaceRegionBuilder returns no region for a face
 * without a bottom-mouth landmark.
 */
package jp.quatenex.linecamera.android.edit.beauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.PointF;
import android.os.Parcel;
import android.util.SparseArray;

import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;
import com.nhn.android.common.image.filter.CosmeticFilter;
import com.nhn.android.common.image.filter.TouchParams;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the undo history and the face region rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class BeautyHistoryTest {

	/**
	 * A stamp whose X is the given value, so strokes can be told apart after a move or a parcel;
	 * the other arguments are the same for every stamp.
	 */
	private static TouchParams stamp(int x) {
		return new TouchParams(x, 0, 10, 50);
	}

	@Test
	public void strokesBeyondTheUndoSizeStayButCanNoLongerBeUndone() {
		// Undo size 2: after the null starting entry and three strokes only two steps back are
		// kept, yet the current list still holds all four stamps (1 + 2 + 1).
		TouchParamsList list = new TouchParamsList(2);
		list.add((List<TouchParams>) null);
		list.add(Arrays.asList(stamp(1)));
		list.add(Arrays.asList(stamp(2), stamp(3)));
		list.add(Arrays.asList(stamp(4)));

		assertEquals(2, list.getPrevSize());
		assertEquals(4, list.getCurrentList().size());
		// Moving to the first reachable position leaves one stamp in place rather than an empty
		// list.
		list.moveToFirst();
		assertEquals(1, list.getCurrentList().size());
	}

	@Test
	public void aNewStrokeAfterUndoDropsTheRedoneOnesAndSurvivesAParcel() {
		TouchParamsList list = new TouchParamsList(10);
		list.add((List<TouchParams>) null);
		list.add(Arrays.asList(stamp(1)));
		list.add(Arrays.asList(stamp(2)));
		// Positions are 0 (the null entry), 1 and 2. Stepping back to 1 and adding a stroke
		// replaces the stroke at 2, which leaves nothing to redo.
		list.move(-1);
		list.add(Arrays.asList(stamp(3)));
		assertEquals(0, list.getNextSize());

		Parcel parcel = Parcel.obtain();
		list.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// The read copy must keep position 2 and the list of stamp 1 then stamp 3.
		TouchParamsList read = TouchParamsList.CREATOR.createFromParcel(parcel);
		assertEquals(2, read.getCurrentPosition());
		assertEquals(3, read.getCurrentList().get(1).X);
	}

	@Test
	public void aFaceMissingALandmarkGivesNoRegion() {
		SparseArray<Face> faces = new SparseArray<Face>();
		// Unlike the face in BeautyTest, this one has no BOTTOM_MOUTH landmark.
		faces.put(1, new Face(1, new PointF(0, 0), 100, 100, new Landmark[] {
				new Landmark(new PointF(30, 40), Landmark.LEFT_EYE),
				new Landmark(new PointF(70, 40), Landmark.RIGHT_EYE),
				new Landmark(new PointF(50, 60), Landmark.NOSE_BASE),
				new Landmark(new PointF(40, 75), Landmark.RIGHT_MOUTH),
				new Landmark(new PointF(60, 75), Landmark.LEFT_MOUTH) }));
		CosmeticFilter.FaceRegion region = FaceRegionBuilder.buildFaceRegion(faces);
		assertNull(region);
	}
}
