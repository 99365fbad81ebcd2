package jp.quatenex.linecamera.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.nhncorp.nelo2.android.NeloLog;

import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.CameraActivity;
import jp.quatenex.linecamera.android.activity.ProxyActivity;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;
import jp.quatenex.linecamera.android.shooting.controller.TakeCtrl;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.nelo.NeloCollector;
import standin.notice.NoticeServer;
import standin.shop.ShopServer;

/** The camera screen's jobs, started as Home's camera start page starts it, with ShadowCamera as the device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraJobsTest {
    private static ShopServer shop;
    private static NeloCollector collector;
    private static NoticeServer notice;
    private Application app;

    @BeforeClass
    public static void start() throws Exception {
        shop = ShopServer.start();
        collector = NeloCollector.start();
        notice = new NoticeServer(0).start();
        System.setProperty(ServerTypeHelper.STANDIN_PROPERTY, shop.getBaseUrl());
        System.setProperty(NeloLog.COLLECTOR_HOST_PROPERTY, "127.0.0.1");
        System.setProperty(NeloLog.COLLECTOR_PORT_PROPERTY, String.valueOf(collector.getPort()));
        System.setProperty(LineNoticeConfig.SERVER_PROPERTY, notice.getBaseUrl());
    }

    @AfterClass
    public static void stop() {
        shop.stop();
        collector.stop();
        notice.stop();
    }

    @Before
    public void grant() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        AppPreferenceAsyncImpl.instance().setWelcomeShown(true);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    /** Starts CameraActivity through the launcher with camera as the start page, and waits for the preview. */
    private TakeCtrl openCamera(Intent extra) throws Exception {
        BasicPreferenceAsyncImpl.instance().setUseHomeFlag(false);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, ProxyActivity.class);
        ProxyActivity proxy = Robolectric.buildActivity(ProxyActivity.class, launch).setup().get();
        Intent next = shadowOf(proxy).getNextStartedActivity();
        ActivityController<CameraActivity> c = Robolectric.buildActivity(CameraActivity.class, next).setup().visible();
        TakeCtrl tc = ReflectionHelpers.getField(c.get().getCameraFragment(), "tc");
        SurfaceView surface = (SurfaceView) c.get().findViewById(R.id.camera_surface);
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            if (cb != surface) cb.surfaceCreated(surface.getHolder()); // the GL stand-in has no GL thread
        }
        waitOpened(tc);
        return tc;
    }

    private static void waitOpened(TakeCtrl tc) throws InterruptedException {
        for (int i = 0; i < 200 && !tc.cm.isReadyToPreviewAndOpened(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("preview opened", tc.cm.isReadyToPreviewAndOpened());
    }

    @Test
    public void job1_previewOpensOnBackCamera_andSwitchesFrontAndBack() throws Exception {
        TakeCtrl tc = openCamera(null);
        assertEquals(0, tc.cm.getCurCameraId());
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(tc.cm, "camera")).isPreviewing());

        tc.cameraCtrl.switchCamera();
        waitOpened(tc);
        assertEquals(1, tc.cm.getCurCameraId());
        tc.cameraCtrl.switchCamera();
        waitOpened(tc);
        assertEquals(0, tc.cm.getCurCameraId());
    }
}
