/*
 * Runs the beauty fragment inside the editor activity. Each test writes a 400x400 flat-coloured
 * photo, may hand FaceDetector a face with fixed landmarks, opens the editor and taps its beauty
 * button. It then drives sliders, touch strokes, undo/redo and the close and apply buttons.
 * Results are read from the activity's beauty model, the controller's history position, and the
 * snapshot taken by saving the controller's state. Background work is awaited with waitFor and by
 * idling the main looper, so each check runs after the work it started has settled.
 */
package jp.quatenex.linecamera.android.edit.beauty;

import static jp.quatenex.linecamera.android.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.app.Dialog;
import android.widget.TextView;
import android.widget.SeekBar;

import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.Landmark;
import com.nhn.android.common.image.filter.CosmeticFilter;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import jp.quatenex.linecamera.android.Editors;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.EditActivity;
import jp.quatenex.linecamera.android.activity.fragment.BeautyFragment;

/**
 * The beauty screen opened from the editor's beauty button on a photo.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BeautyTest {
	private Application app;
	/**
	 * The photo each test opens; setUp writes it again before every test.
	 */
	private File photo;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		photo = Editors.photo("face.jpg", 400, 400, Color.rgb(200, 160, 140));
	}

	@After
	public void tearDown() {
		// Called with no faces to clear what a test gave the detector, so a test that never calls
		// giveFaces sees no face.
		FaceDetector.giveFaces();
	}

	/**
	 * Eyes 100 apart at y 160, with the mouth corners and mouth bottom below the nose base. All
	 * six landmarks are present, unlike the five-landmark face in BeautyHistoryTest.
	 */
	private static Face face() {
		return new Face(1, new PointF(100, 80), 200, 240, new Landmark[] {
				new Landmark(new PointF(150, 160), Landmark.LEFT_EYE),
				new Landmark(new PointF(250, 160), Landmark.RIGHT_EYE),
				new Landmark(new PointF(200, 210), Landmark.NOSE_BASE),
				new Landmark(new PointF(170, 250), Landmark.RIGHT_MOUTH),
				new Landmark(new PointF(230, 250), Landmark.LEFT_MOUTH),
				new Landmark(new PointF(200, 265), Landmark.BOTTOM_MOUTH) });
	}

	/** Opens the editor on the photo and then beauty. */
	private BeautyFragment openBeauty() throws Exception {
		return openBeautyAgain(Editors.open(photo).get());
	}

	/**
	 * Null while no beauty fragment is attached, which the waits use to tell when it has opened or
	 * closed.
	 */
	private static BeautyFragment beauty(EditActivity activity) {
		return (BeautyFragment) activity.getSupportFragmentManager().findFragmentByTag("FRAGMENT_BEAUTY");
	}

	/**
	 * Saves the controller's state into a fresh bundle and takes the current item of the auto
	 * history list, so tests read the operation as it would be restored.
	 */
	private static Snapshot currentSnapshot(BeautyCtrl ctrl) {
		Bundle state = new Bundle();
		ctrl.onSaveState(state);
		return ((Snapshot.SnapshotList) state.getParcelable("beauty_key_history_auto")).getCurrentItem();
	}

	/**
	 * Plays a full drag through the bar's own listener: start, progress reported with fromUser
	 * true, then stop. The bar's progress is also set, so listener code that reads it sees the
	 * same value.
	 */
	private static void slide(View seekBar, int progress) {
		SeekBar.OnSeekBarChangeListener listener = shadowOf((SeekBar) seekBar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch((SeekBar) seekBar);
		((SeekBar) seekBar).setProgress(progress);
		listener.onProgressChanged((SeekBar) seekBar, progress, true);
		listener.onStopTrackingTouch((SeekBar) seekBar);
	}

	@Test
	public void aFoundFaceGetsItsRegionFromTheLandmarks() throws Exception {
		FaceDetector.giveFaces(face());
		BeautyFragment fragment = openBeauty();
		EditActivity activity = (EditActivity) fragment.getActivity();

		CosmeticFilter.FaceRegion region = activity.getBeautyModel().faceRegion;
		assertNotNull(region);
		// eye distance 100: boxes 2*33 wide and 2*16 high around the eye point raised by 16.7/3.5
		assertEquals(150 - 33, region.leftEye.left);
		// With the eye point raised to y 155, the left box's bottom is 155 + 16 = 171, and its
		// left edge is 150 - 33 = 117.
		assertEquals(155 + 16, region.leftEye.bottom);
		assertEquals(250 + 33, region.rightEye.right);
		assertTrue(fragment.findViewById(R.id.beauty_set_face_area_button).isSelected());
	}

	@Test
	public void withoutAFaceTheFaceTabOpensTheManualFaceAreaSetting() throws Exception {
		BeautyFragment fragment = openBeauty();
		EditActivity activity = (EditActivity) fragment.getActivity();
		assertNull(activity.getBeautyModel().faceRegion);

		fragment.findViewById(R.id.beauty_face_btn).performClick();
		// Idling lets the UI change posted by the face tab run before visibilities are checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(View.VISIBLE, fragment.findViewById(R.id.beauty_bottom_menubar_inflated_id).getVisibility());
		assertEquals(View.VISIBLE, fragment.findViewById(R.id.beauty_face_detection_fail_layout).getVisibility());
		assertTrue(fragment.findViewById(R.id.beauty_bottom_menubar_ok_btn).isEnabled());
	}

	@Test
	public void bigEyesWithBalanceSetsTheLevelsOfEachSide() throws Exception {
		FaceDetector.giveFaces(face());
		BeautyFragment fragment = openBeauty();
		EditActivity activity = (EditActivity) fragment.getActivity();
		BeautyCtrl ctrl = fragment.getBeautyController();
		int position = ctrl.getHistoryPosition();

		fragment.findViewById(R.id.beauty_eyes_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		slide(fragment.findViewById(R.id.beauty_eyes_big_seekbar), 30);
		slide(fragment.findViewById(R.id.beauty_eyes_big_balance_seekbar), 35);
		// Each slider release adds one history entry, hence position + 2 below.
		shadowOf(Looper.getMainLooper()).idle();

		CosmeticFilter.Operation operation = currentSnapshot(ctrl).operation;
		// With balance 35 the left eye goes to 45, while the right keeps the big-eye level of 30.
		assertEquals(45, operation.getLLevels(CosmeticFilter.AutoOperationType.EYES_BIG));
		assertEquals(30, operation.getRLevels(CosmeticFilter.AutoOperationType.EYES_BIG));
		assertEquals(position + 2, ctrl.getHistoryPosition());

		// Undo drops only the balance entry, so the left side is back at 30.
		fragment.findViewById(R.id.beauty_undo).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(position + 1, ctrl.getHistoryPosition());
		assertEquals(30, currentSnapshot(ctrl).operation.getLLevels(CosmeticFilter.AutoOperationType.EYES_BIG));
	}

	/**
	 * Calls the layout's touch listener directly and then idles the looper, so work posted for
	 * each event runs before the next event.
	 */
	private static void touch(View layout, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
		shadowOf(layout).getOnTouchListener().onTouch(layout, event);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aSlimStrokeIsUndoneAndOkKeepsItAsANewBaseFile() throws Exception {
		FaceDetector.giveFaces(face());
		BeautyFragment fragment = openBeauty();
		final EditActivity activity = (EditActivity) fragment.getActivity();
		BeautyCtrl ctrl = fragment.getBeautyController();
		int autoPosition = ctrl.getHistoryPosition();

		fragment.findViewById(R.id.beauty_touch_shape_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((ViewGroup) fragment.findViewById(R.id.beauty_touch_layout)).getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, fragment.findViewById(R.id.beauty_drawable_view).getVisibility());

		View layout = fragment.findViewById(R.id.deco_main_layout);
		View photo = fragment.findViewById(R.id.picture_image);
		// The stroke runs from the photo view's centre to 80 pixels below it in two moves.
		float x = photo.getWidth() / 2f;
		float y = photo.getHeight() / 2f;
		touch(layout, MotionEvent.ACTION_DOWN, x, y);
		touch(layout, MotionEvent.ACTION_MOVE, x, y + 40);
		touch(layout, MotionEvent.ACTION_MOVE, x, y + 80);
		touch(layout, MotionEvent.ACTION_UP, x, y + 80);
		final View ok = fragment.findViewById(R.id.beauty_bottom_menubar_ok_btn);
		waitFor(() -> ok.isEnabled());
		// This position counts the touch history, which goes from 0 to 1 for the one stroke, apart
		// from the auto history stored in autoPosition.
		assertEquals(1, ctrl.getHistoryPosition());

		fragment.findViewById(R.id.beauty_undo).performClick();
		// Ok follows whether there is a stroke to keep: off after the undo and on again after the
		// redo.
		waitFor(() -> !ok.isEnabled());
		assertEquals(0, ctrl.getHistoryPosition());
		fragment.findViewById(R.id.beauty_redo).performClick();
		waitFor(() -> ok.isEnabled());

		ok.performClick();
		waitFor(() -> fragment.findViewById(R.id.beauty_bottom_menubar_inflated_id).getVisibility() != View.VISIBLE);
		// Ok adds the stroke to the auto history as one new entry. Its snapshot points to base
		// file 1 and carries the touch params for combining.
		assertEquals(autoPosition + 1, ctrl.getHistoryPosition());
		Snapshot saved = currentSnapshot(ctrl);
		assertEquals(1, saved.baseFileNum);
		assertNotNull(saved.operationForCombine.getTouchParams());
		assertTrue(new File(Snapshot.getBaseFileName(1)).exists());
	}

	@Test
	public void applyReplacesTheEditorsPhotoAndCancelKeepsIt() throws Exception {
		BeautyFragment fragment = openBeauty();
		final EditActivity activity = (EditActivity) fragment.getActivity();
		slide(fragment.findViewById(R.id.beauty_skin_whitening_seekbar), 60);
		// Close shows a confirmation dialog; its positive button, found by its text, leaves beauty
		// without decorating the editor's photo.
		fragment.findViewById(R.id.beauty_close_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		findText(dialog.getWindow().getDecorView(), app.getString(R.string.alert_cancel_message_positive)).performClick();
		waitFor(() -> beauty(activity) == null);
		assertTrue(!activity.isBeautyDecorated());

		fragment = openBeautyAgain(activity);
		slide(fragment.findViewById(R.id.beauty_skin_whitening_seekbar), 60);
		// Kept by reference so the identity check at the end can tell whether apply put a
		// different bitmap in the editor.
		final Bitmap before = activity.getCropSourceImage();
		fragment.findViewById(R.id.next_btn).performClick();
		waitFor(() -> beauty(activity) == null);
		assertTrue(activity.isBeautyDecorated());
		assertTrue(before != activity.getCropSourceImage());
	}

	@Test
	public void restoredWithoutStorageAccessItSavesItsStateAgain() throws Exception {
		ActivityController<EditActivity> editor = Editors.open(photo);
		openBeautyAgain(editor.get());
		Bundle state = new Bundle();
		// State is saved while beauty is open, so the restore has to rebuild the fragment.
		editor.pause().stop().saveInstanceState(state).destroy();

		// Storage write permission is denied before the restore. The test passes if the restore
		// and the later state save both run without throwing.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ActivityController<EditActivity> restored = Robolectric.buildActivity(EditActivity.class, editor.getIntent())
				.setup(state);
		assertNotNull(beauty(restored.get()));
		restored.pause().stop().saveInstanceState(new Bundle());
	}

	/**
	 * Depth-first search for the first TextView whose text is exactly the given string; returns
	 * null if there is none.
	 */
	private static View findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the editor's beauty button and waits until face detection has answered. */
	private BeautyFragment openBeautyAgain(final EditActivity activity) throws Exception {
		// the editor takes half a second to count a screen change as done
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		activity.findViewById(R.id.beauty_btn).performClick();
		// Waits until the fragment is resumed, not just added, before its views are looked up.
		waitFor(() -> beauty(activity) != null && beauty(activity).isResumed());
		final View undoRedo = beauty(activity).findViewById(R.id.beauty_undo_redo_progress_layout);
		waitFor(() -> undoRedo.getVisibility() == View.VISIBLE);
		// Idles another 600 ms so the change into beauty also counts as done before the test acts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		return beauty(activity);
	}
}
