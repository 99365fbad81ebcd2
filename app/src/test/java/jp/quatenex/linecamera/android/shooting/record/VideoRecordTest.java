package jp.quatenex.linecamera.android.shooting.record;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import jp.quatenex.linecamera.android.activity.CameraActivity;
import jp.quatenex.linecamera.android.activity.param.CameraParam;
import jp.quatenex.linecamera.android.common.model.CameraLaunchType;
import jp.quatenex.linecamera.android.shooting.controller.TakeCtrl;
import jp.quatenex.linecamera.android.shooting.record.model.RecordStatus;

@RunWith(RobolectricTestRunner.class)
public class VideoRecordTest {

    @Test
    public void recordButtonStartsClip() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        Intent intent = new Intent(app, CameraActivity.class);
        intent.putExtra("camera", new CameraParam.Builder().cameraLaunchType(CameraLaunchType.ROOT).build());
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        TakeCtrl tc = ReflectionHelpers.getField(activity.getCameraFragment(), "tc");
        tc.bottomMainMenu.bottomSwitchBtn.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("SV mode " + tc.vm.getCameraMode() + " " + tc.vm.takeViewModelType);
        tc.bottomMainMenu.recordBtn.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("SV status " + tc.videoModel.getRecordStatus() + " " + tc.vm.takeViewModelType);
    }
}
