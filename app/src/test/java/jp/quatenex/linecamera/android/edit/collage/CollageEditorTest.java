package jp.quatenex.linecamera.android.edit.collage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.quatenex.linecamera.android.CameraApplication;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.EditActivity;
import jp.quatenex.linecamera.android.activity.param.CameraParam;
import jp.quatenex.linecamera.android.activity.param.EditParam;
import jp.quatenex.linecamera.android.common.model.CameraLaunchType;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.edit.collage.controller.CollageCtrl;
import jp.quatenex.linecamera.android.edit.collage.model.CollageLayoutModel;
import jp.quatenex.linecamera.android.edit.collage.model.CollageLayoutRatioType;
import jp.quatenex.linecamera.android.edit.collage.widget.CollageLayoutView;
import jp.quatenex.linecamera.android.edit.model.PhotoInputType;

/**
 * The collage editor opened as the home screen's collage button opens it: a layout from the app's
 * layout data is shown as frames, and the ratio button steps the ratio.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CameraApplication.class)
public class CollageEditorTest {

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	@Test
	public void chosenLayoutShowsItsFramesAndTheRatioButtonStepsTheRatio() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		EditParam param = new EditParam(new CameraParam());
		param.cameraParam.setCameraLaunchType(CameraLaunchType.NULL);
		param.editMode = EditMode.COLLAGE;
		param.photoInputType = PhotoInputType.COLLAGE;
		Intent intent = new Intent(app, EditActivity.class).putExtra("edit", param);
		final EditActivity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
		waitFor(() -> activity.getEditFragment() != null && activity.getEditFragment().isResumed());

		CollageCtrl ctrl = activity.getEditFragment().getCollageController();
		assertEquals(CollageLayoutRatioType.ONE_TO_ONE, ctrl.getCollageModel().layoutRatio);
		assertFalse(ctrl.isModifiedByUser());
		CollageLayoutModel four = null;
		for (CollageLayoutModel layout : ctrl.getCollageModel().layoutList) {
			if (layout.isGridLayoutType() && layout.getFrameSize() == 4) {
				four = layout;
			}
		}
		ctrl.setCollageLayoutModel(four, true);
		CollageLayoutView layoutView = (CollageLayoutView) activity.findViewById(R.id.collage_layout);
		assertEquals(4, layoutView.getChildFrameViews().size());

		activity.findViewById(R.id.collage_ratio_btn).performClick();
		assertEquals(CollageLayoutRatioType.FOUR_TO_THREE, ctrl.getCollageModel().layoutRatio);
		assertEquals(four, ctrl.getCurrentLayoutModel());
		assertTrue(ctrl.isModifiedByUser());
	}
}
