/*
 * Drives the camera screen end to end under Robolectric. Each test starts CameraActivity with the
 * intent that ProxyActivity starts on a launcher launch, or with an intent of its own. It tells
 * the surface's callbacks that the surface exists and waits until the camera is ready. Then it
 * presses buttons, sends keys or taps, and polls until the device's parameters, the media store or
 * the started activity show the result. The nested JpegCamera shadow answers the shutter with an
 * encoded JPEG of known colours, and FrameGl fills read-backs with a known two-colour frame, so
 * saved photos can be checked pixel by pixel. JpegCamera's static switches and the app's
 * preference singletons persist between tests, so grant() resets them before each test and close()
 * waits for the device to be released before the next test opens it.
 */
package jp.quatenex.linecamera.android.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.graphics.PointF;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import java.io.File;
import com.linecorp.b612.android.utils.DeviceLevel;
import com.nhn.android.common.image.filter.FilterOasisRenderer;
import jp.quatenex.linecamera.android.shooting.controller.StickerContainer;
import jp.quatenex.linecamera.android.shooting.controller.StickerHelper;
import jp.quatenex.linecamera.android.shooting.controller.StickerOverviewBo;
import jp.quatenex.linecamera.android.shooting.controller.StickerStatus;
import jp.quatenex.linecamera.android.shooting.model.Sticker;
import jp.quatenex.linecamera.android.shooting.widget.CustomSeekBar;
import org.robolectric.shadows.ShadowDialog;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import android.text.Editable;
import android.text.TextWatcher;
import java.util.Map;
import jp.quatenex.linecamera.android.activity.LineGalleryActivity;
import jp.quatenex.linecamera.android.common.preference.CameraPreferenceImpl;
import jp.quatenex.linecamera.android.edit.filter.FilterModel;
import jp.quatenex.linecamera.android.shooting.controller.LiveFilter;
import jp.quatenex.linecamera.android.shooting.controller.TopSettingsPopup;
import jp.quatenex.linecamera.android.shooting.model.AspectRatioType;
import jp.quatenex.linecamera.android.shooting.model.FlashType;
import com.nhn.android.common.image.filter.BlurType;
import jp.quatenex.linecamera.android.shooting.model.SectionGuideInfo;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.TextView;
import java.util.concurrent.TimeUnit;
import jp.quatenex.linecamera.android.activity.param.CameraParam;
import jp.quatenex.linecamera.android.common.model.SavedImageInfo;
import jp.quatenex.linecamera.android.common.preference.CameraPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.CameraStatePreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.SavePreferenceAsyncImpl;
import jp.quatenex.linecamera.android.gallery.FakeMediaStore;
import jp.quatenex.linecamera.android.shooting.model.TimerType;
import jp.quatenex.linecamera.android.shooting.model.TouchShotType;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import com.linecorp.b612.android.filter.oasis.VignetteParam;
import com.nhn.android.common.image.filter.FilterParam;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.opengl.GLES20;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import jp.quatenex.linecamera.android.shooting.record.VideoHost;
import org.robolectric.shadows.ShadowGLES20;

import java.io.ByteArrayOutputStream;
import android.view.SurfaceHolder;
import android.view.SurfaceView;


import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.CameraActivity;
import jp.quatenex.linecamera.android.activity.ProxyActivity;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.activity.EditActivity;
import jp.quatenex.linecamera.android.shooting.controller.CameraWait;
import jp.quatenex.linecamera.android.shooting.controller.SaveTaskAdjuster;
import jp.quatenex.linecamera.android.shooting.controller.TakeCtrl;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;


/** The camera screen's jobs, started as Home's camera start page starts it, with ShadowCamera as the device. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraJobsTest.JpegCamera.class)
public class CameraJobsTest {
    /** The device: the shutter answers with a real JPEG, as a camera's driver would, and the preview gives frames. */
    @Implements(Camera.class)
    public static class JpegCamera extends VideoHost.PreviewCamera {
        /** The next shot hands back broken data, as a failing driver may. */
        static boolean corruptNextShot;
        /** The colour of each shot, and of the next shot's left half if set (0: none). */
        static final int SHOT = Color.rgb(200, 120, 40);
        /**
         * takePicture clears this after one use, so only a single shot gets the two-colour
         * picture.
         */
        static int leftHalfOfNextShot;
        /** The exposure range of the next opened device, low and high (null: ShadowCamera's -6..6). */
        static int[] exposureRange;

        /** The device also zooms (ShadowCamera's defaults have no zoom). */
        @Override
        @Implementation
        protected Camera.Parameters getParameters() {
            // The zoom-supported key shows whether these values were already written back. The
            // block therefore runs only on the first call that lacks it, and the exposure range is
            // applied only then.
            Camera.Parameters p = super.getParameters();
            if (p.get("zoom-supported") == null) {
                p.set("zoom-supported", "true");
                p.set("max-zoom", "4");
                p.set("zoom-ratios", "100,125,150,175,200");
                p.set("zoom", "0");
                // These override ShadowCamera's default exposure limits. For example,
                // job5_exposureSliderDraggedNextToNeutral sets {-12, 10}, so the device reports
                // min -12 and max 10.
                if (exposureRange != null) {
                    p.set("min-exposure-compensation", exposureRange[0]);
                    p.set("max-exposure-compensation", exposureRange[1]);
                }
                // The values are written back through the shadow, so later reads, including the
                // one takePicture makes, see the same zoom and exposure keys.
                super.setParameters(p);
            }
            return p;
        }

        /** Rotating the preview leaves the sensor as it is mounted (ShadowCamera writes it into the camera's info). */
        @Override
        @Implementation
        protected void setDisplayOrientation(int degrees) {
        }

        /**
         * Calls the shutter callback, then the JPEG callback, directly on the calling thread. The
         * raw callback is never called.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            if (shutter != null) shutter.onShutter();
            // The flag is reset before answering, so only one shot is broken and the next shutter
            // press gets a real picture. The three bytes are not a decodable JPEG.
            if (corruptNextShot) {
                corruptNextShot = false;
                jpeg.onPictureTaken(new byte[] {1, 2, 3}, null);
                return;
            }
            // The picture size the app set on the device is read through the shadow's realCamera
            // field, so the JPEG has the dimensions the app asked for.
            Camera.Size size = ((Camera) ReflectionHelpers.getField(this, "realCamera")).getParameters().getPictureSize();
            Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            picture.eraseColor(SHOT);
            if (leftHalfOfNextShot != 0) {
                Canvas canvas = new Canvas(picture);
                // Clipping to x in [0, width / 2), e.g. columns 0..1999 of a 4000-wide picture,
                // makes drawColor fill only the left half. The flag is then cleared, so the
                // following shot is plain again.
                canvas.clipRect(0, 0, size.width / 2, size.height);
                canvas.drawColor(leftHalfOfNextShot);
                leftHalfOfNextShot = 0;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The picture is compressed as a real JPEG, so the app decodes compressed data.
            // assertPixel allows up to 8 per channel for the compression error.
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    /**
     * Shared by every test of the class: it is created once before the first test and stopped
     * after the last.
     */
    private static StandIns standIns;
    private Application app;
    /**
     * The current test's screen. close() pauses, stops and destroys it, and one job2 test restarts
     * it through this field.
     */
    private ActivityController<CameraActivity> camera;
    /**
     * The TakeCtrl of the last opened screen. close() hands it to CameraWait.released before the
     * next test opens the device.
     */
    private TakeCtrl opened;

    @BeforeClass
    public static void start() throws Exception {
        standIns = StandIns.start();
    }

    @AfterClass
    public static void stop() {
        standIns.stop();
    }

    @Before
    public void grant() {
        app = RuntimeEnvironment.getApplication();
        // Installed before each test, ahead of any screen that saves or queries photos.
        FakeMediaStore.install();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        AppPreferenceAsyncImpl.instance().setWelcomeShown(true);
        // the app's preference singletons outlive each test's application: start every job from the same settings
        CameraPreferenceAsyncImpl.instance().setDirectEdit(false);
        // Touch shot and the timer are reset as well, so a tap or shutter press in one test is not
        // changed by settings an earlier test left.
        CameraPreferenceAsyncImpl.instance().setTouchShotType(TouchShotType.OFF);
        CameraStatePreferenceAsyncImpl.instance().setTimerType(TimerType.SEC_OFF);
        // Cleared so that only the test that sets it gets a wider range. The others see
        // ShadowCamera's default, whose top of 6 job5_zoomSliderAndKeys expects.
        JpegCamera.exposureRange = null;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 faces back and camera 1 faces front, matching the ids that the switch tests
        // await. frontCameraShot later replaces id 1's info with one that has an orientation.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    /**
     * Closes the screen as leaving it would, so no camera screen of an earlier job keeps listening, and waits
     * until its camera thread has released the device that the next job opens.
     */
    @After
    public void close() throws InterruptedException {
        // The isDestroyed check keeps a second destroy off a screen that is already destroyed.
        // Otherwise the lifecycle runs in the order pause, stop, destroy.
        if (camera != null && !camera.get().isDestroyed()) camera.pause().stop().destroy();
        // Runs what the teardown posted to the main looper before the release wait.
        ShadowLooper.idleMainLooper();
        // Skipped when no test opened a camera, for example when a test failed before openCamera
        // stored its TakeCtrl.
        if (opened != null) CameraWait.released(opened);
        // Ended only after the release wait above, once the device is free.
        VideoHost.PreviewCamera.endPreviews();
        VideoHost.GlThread.endThreads();
    }

    /** Starts CameraActivity through the launcher with camera as the start page, and waits for the preview. */
    private TakeCtrl openCamera(Intent next) throws Exception {
        // A null intent means a normal launch. The home flag is cleared, and the intent
        // ProxyActivity starts becomes the one CameraActivity is built with. The capture-request
        // test passes its own intent instead.
        if (next == null) {
            BasicPreferenceAsyncImpl.instance().setUseHomeFlag(false);
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, ProxyActivity.class);
            ProxyActivity proxy = Robolectric.buildActivity(ProxyActivity.class, launch).setup().get();
            next = shadowOf(proxy).getNextStartedActivity();
        }
        // Only create and start run here. The rest of the lifecycle waits until the surface
        // callbacks below have run.
        ActivityController<CameraActivity> c = Robolectric.buildActivity(CameraActivity.class, next).create().start();
        camera = c;
        // tc is read by reflection from the camera fragment and stored in opened at once, so
        // close() can wait on it even if a later step fails.
        TakeCtrl tc = ReflectionHelpers.getField(c.get().getCameraFragment(), "tc");
        opened = tc;
        // the host's part as soon as the views stand: the open that onStart queued waits for the surface (10 s at most)
        SurfaceView surface = (SurfaceView) c.get().findViewById(R.id.camera_surface);
        // Every callback that the fake holder registered, except the SurfaceView itself, is told
        // the surface exists. The view's own callback is left to the GL test, which calls it with
        // FrameGl shadowed.
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            if (cb != surface) cb.surfaceCreated(surface.getHolder()); // the GL stand-in has no GL thread
        }
        // postCreate(null), resume and visible finish the lifecycle after the surface has been
        // announced.
        c.postCreate(null).resume().visible();
        // openCamera returns only after CameraWait reports the device ready to shoot.
        waitOpened(tc);
        return tc;
    }

    /**
     * Shared by openCamera and the tests that reopen the screen after a restart or a camera
     * switch.
     */
    private static void waitOpened(TakeCtrl tc) throws InterruptedException {
        CameraWait.readyToShoot(tc);
    }

    @Test
    public void job1_previewOpensOnBackCamera_andSwitchesFrontAndBack() throws Exception {
        TakeCtrl tc = openCamera(null);
        // The first open uses camera 0, the back camera added in grant().
        assertEquals(0, tc.cm.getCurCameraId());
        // The device is taken from tc.cm's private camera field so the shadow can be asked whether
        // the preview runs.
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(tc.cm, "camera")).isPreviewing());

        tc.cameraCtrl.switchCamera();
        // The wait also needs isReadyToPreviewAndOpened, not only the new id, so the next switch
        // starts from an opened device.
        await(tc, () -> tc.cm.getCurCameraId() == 1 && tc.cm.isReadyToPreviewAndOpened());
        assertEquals(1, tc.cm.getCurCameraId());
        tc.cameraCtrl.switchCamera();
        await(tc, () -> tc.cm.getCurCameraId() == 0 && tc.cm.isReadyToPreviewAndOpened());
        assertEquals(0, tc.cm.getCurCameraId());
    }

    /** Polls the main looper (and the camera's auto focus) until the condition holds or 30 s pass. */
    private static void await(TakeCtrl tc, java.util.function.BooleanSupplier done) throws InterruptedException {
        // 1500 rounds of 20 ms give 30 000 ms. The loop returns quietly when the time runs out,
        // which is why the callers assert their condition again afterwards.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); // the looper's clock runs with the wait
            // Read again in each round, so a device reopened during the wait is also answered.
            Camera device = ReflectionHelpers.getField(tc.cm, "camera");
            // Any requested auto focus is answered as successful, so flows that wait on focus can
            // go on.
            if (device != null && shadowOf(device).hasRequestedAutoFocus()) shadowOf(device).invokeAutoFocusCallback(true, device);
        }
    }

    @Test
    public void job2_shutterButtonSavesPhotoWithExif_andOpensEditor() throws Exception {
        // Direct edit on makes the shot start EditActivity. grant() turns it off again for the
        // next test.
        CameraPreferenceAsyncImpl.instance().setDirectEdit(true);
        TakeCtrl tc = openCamera(null);
        // Cleared so the later wait sees this shot's Uri, not one left by an earlier test.
        SaveTaskAdjuster.INSTANCE.savedUri = null;
        tc.owner.findViewById(R.id.take_bottom_shutter_btn).performClick();
        Intent[] edit = new Intent[1];
        // The one-element array keeps the first started activity. getNextStartedActivity removes
        // it from the shadow's list, so a later call would return null.
        await(tc, () -> (edit[0] != null || (edit[0] = shadowOf(tc.owner).getNextStartedActivity()) != null));
        assertNotNull("editor started", edit[0]);
        assertEquals(EditActivity.class.getName(), edit[0].getComponent().getClassName());
        await(tc, () -> SaveTaskAdjuster.INSTANCE.savedUri != null);
        assertNotNull("photo saved", SaveTaskAdjuster.INSTANCE.savedUri);
        // The saved photo is read back through the content resolver, so its EXIF is checked as
        // stored.
        ExifInterface exif = new ExifInterface(app.getContentResolver().openInputStream(SaveTaskAdjuster.INSTANCE.savedUri));
        assertNotNull(exif.getAttribute(ExifInterface.TAG_DATETIME));
    }

    @Test
    public void job2_directEditShot_backFromTheEditor_aVolumeKeySavesAPhoto() throws Exception {
        CameraPreferenceAsyncImpl.instance().setDirectEdit(true);
        TakeCtrl tc = openCamera(null);
        tc.bottomMainMenu.shutterBtn.performClick();
        // peekNextStartedActivity leaves the editor intent in place, unlike
        // getNextStartedActivity.
        await(tc, () -> shadowOf(tc.owner).peekNextStartedActivity() != null && countPhotos() == 1);
        assertTrue("input blocked while the shot runs", tc.eventDisabler.activated);
        camera.pause().stop(); // the editor opens over the camera screen, and Back returns to it
        // restart then resume brings the screen back, and waitOpened holds the key press until the
        // device is open again.
        camera.restart().resume();
        waitOpened(tc);
        // A full key down and key up is sent. The wait then expects a second photo, so the volume
        // key shoots while direct edit is still on.
        tc.owner.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        tc.owner.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        await(tc, () -> countPhotos() == 2);
    }

    @Test
    public void job2_touchShotTakesThePictureOnATap() throws Exception {
        // grant() sets touch shot off again for the later tests.
        CameraPreferenceAsyncImpl.instance().setTouchShotType(TouchShotType.ON);
        TakeCtrl tc = openCamera(null);
        // The tap goes through dispatchTouchEvent, so the screen's own touch handling decides to
        // shoot.
        tap(tc, 100, 150);
        await(tc, () -> countPhotos() == 1);
        assertEquals(1, countPhotos());
    }

    @Test
    public void job2_captureRequestWithTimerAndVolumeKey_returnsSavedImageWithGps() throws Exception {
        // Turned off again at the end of this test.
        SavePreferenceAsyncImpl.instance().setTakePhotoGPSInfoSaving(true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(35.5);
        here.setLongitude(139.25);
        here.setTime(System.currentTimeMillis());
        // This last known GPS fix at 35.5, 139.25 is what the saved EXIF is expected to carry.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // A 3 s timer makes the shot wait. grant() resets it to off.
        CameraStatePreferenceAsyncImpl.instance().setTimerType(TimerType.SEC_3);
        // An ACTION_IMAGE_CAPTURE intent is used directly instead of going through ProxyActivity.
        // The screen is expected to set a result and finish rather than stay open.
        TakeCtrl tc = openCamera(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).setClass(app, CameraActivity.class));

        TextView timer = (TextView) tc.owner.findViewById(R.id.take_timer_tv);
        List<String> shown = new ArrayList<>();
        // Records each non-empty text the timer view shows, skipping a repeat of the last entry,
        // so a countdown of 3, 2, 1 gives exactly those first three entries.
        timer.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence t, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence t, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable t) {
                if (t.length() > 0 && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(t.toString()))) shown.add(t.toString());
            }
        });
        tc.owner.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Right after the key down, before any looper time passes, 3 s remain.
        assertEquals(3, tc.cameraCtrl.getTimerRemainedTime());
        // The screen finishing marks the end of the capture request.
        await(tc, () -> tc.owner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tc.owner).getResultCode());
        assertEquals(Arrays.asList("3", "2", "1"), shown.subList(0, 3)); // then the timer setting shows again
        // SavedImageInfo carries a file path, so the EXIF is read straight from the file.
        SavedImageInfo saved = shadowOf(tc.owner).getResultIntent().getParcelableExtra(CameraParam.RESULT_PARAM_SAVED_IMAGE);
        ExifInterface exif = new ExifInterface(saved.path);
        float[] latLong = new float[2];
        assertTrue("GPS saved", exif.getLatLong(latLong));
        // The 0.01 tolerance allows for EXIF storing latitude as degree, minute and second
        // rationals.
        assertEquals(35.5, latLong[0], 0.01);
        SavePreferenceAsyncImpl.instance().setTakePhotoGPSInfoSaving(false);
    }

    /** A finger's tap on the screen at (x, y), dispatched through the window as the system does. */
    private static void tap(TakeCtrl tc, float x, float y) {
        // Both events share the down time. The up event comes 50 ms later at the same point, with
        // meta state 0.
        long now = SystemClock.uptimeMillis();
        tc.owner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        tc.owner.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static Camera device(TakeCtrl tc) {
        // Read again on each call, because a camera switch can replace the device object in tc.cm.
        return ReflectionHelpers.getField(tc.cm, "camera");
    }

    /** Taps a row of the top settings popup, as a finger would (taps further apart than the repeat guard). */
    private static void tapSetting(TakeCtrl tc, TopSettingsPopup.MenuType type) {
        // Advancing the looper clock by 600 ms, rather than sleeping, separates this tap from the
        // one before.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // Rows are looked up by menu type in the popup's private map. A type with no row would
        // give null here.
        Map<TopSettingsPopup.MenuType, View> rows = ReflectionHelpers.getField(tc.topSettingsPopup, "menuTypeAndViewMap");
        rows.get(type).performClick();
        // Idles afterwards so the click's posted work has run before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** The level guide's frames waiting on the main looper: one while its loop runs. */
    private static int levelFrames(TakeCtrl tc) {
        // Counts the main queue's messages whose target is the level guide's draw handler. It
        // walks the queue's private linked list from mMessages through each next.
        Handler draw = ReflectionHelpers.getField(tc.takeSurface.levelGuide, "drawHandler");
        MessageQueue queue = Looper.getMainLooper().getQueue();
        int frames = 0;
        // The walk holds the queue's own lock, which MessageQueue uses to guard its list, so a
        // post from another thread cannot change the list mid-walk.
        synchronized (queue) {
            for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
                if (m.getTarget() == draw) frames++;
            }
        }
        return frames;
    }

    @Test
    public void job3_settingsChangeCameraState_andPersist() throws Exception {
        TakeCtrl tc = openCamera(null);
        CameraPreferenceAsyncImpl pref = tc.cameraPref;
        // Each setting's starting value is kept, so the checks below expect every one of them to
        // be flipped rather than set to a fixed value.
        boolean grid = pref.isGridOn(), level = pref.isLevelOn(), mute = pref.isMuteOn(), direct = pref.isDirectEdit();
        boolean touch = pref.getTouchShotType().isOn();
        tc.topMainMenu.topMoreBtn.performClick();
        ShadowLooper.idleMainLooper();
        // The popup's rows can only be tapped once it is open.
        assertTrue(tc.vm.isTopSettingsPopupOpened);

        FlashType flash = pref.getFlashType();
        tapSetting(tc, TopSettingsPopup.MenuType.FLASH);
        // FLASH steps to the next type given by getNext on tc.cm, and that type's paramName must
        // reach the device's flash mode.
        assertEquals(flash.getNext(tc.cm), pref.getFlashType());
        assertEquals(pref.getFlashType().paramName, device(tc).getParameters().getFlashMode());
        tapSetting(tc, TopSettingsPopup.MenuType.GRID);
        // GRID shows the guide if it was off and hides it (GONE) if it was on.
        assertEquals(!grid ? View.VISIBLE : View.GONE, tc.owner.findViewById(R.id.grid_guide).getVisibility());
        tapSetting(tc, TopSettingsPopup.MenuType.LEVEL);
        tapSetting(tc, TopSettingsPopup.MenuType.TOUCH_SHOT);
        tapSetting(tc, TopSettingsPopup.MenuType.MUTE);
        tapSetting(tc, TopSettingsPopup.MenuType.DIRECT_EDIT);
        // The camera is switched to the front so the MIRROR row can be tapped on it.
        tc.topMainMenu.switchBtn.performClick();
        waitOpened(tc);
        await(tc, () -> tc.cm.isFacingFront());
        assertTrue(tc.cm.isFacingFront());
        boolean mirror = pref.isMirrorMode();
        tapSetting(tc, TopSettingsPopup.MenuType.MIRROR); // its row is there once the reopened camera rebuilt the popup
        // After the LEVEL tap, a guide that was off now runs and one that was on stops, so exactly
        // 1 or 0 draw messages are waiting.
        assertEquals(level ? 0 : 1, levelFrames(tc)); // and the level guide still runs one frame loop

        // Polled rather than read once: the test waits for the stored values to catch up with what
        // pref returns.
        CameraPreferenceImpl stored = pref.impl;
        await(tc, () -> stored.isGridOn() != grid && stored.isLevelOn() != level && stored.isMuteOn() != mute
                && stored.isDirectEdit() != direct && stored.getTouchShotType().isOn() != touch
                && stored.isMirrorMode() != mirror && stored.getFlashType() == pref.getFlashType());
        assertEquals(!grid, stored.isGridOn());
        assertEquals(!level, stored.isLevelOn());
        assertEquals(!mute, stored.isMuteOn());
        assertEquals(!direct, stored.isDirectEdit());
        assertEquals(!touch, stored.getTouchShotType().isOn());
        assertEquals(!mirror, stored.isMirrorMode());
        assertEquals(pref.getFlashType(), stored.getFlashType());
    }

    @Test
    public void job4_ratioAndSections_oneShotPerSection_combinedIntoOnePhoto() throws Exception {
        TakeCtrl tc = openCamera(null);
        // The ratio button opens the section guide, where 1:1 is picked from its pager.
        tc.topMainMenu.ratioBtn.performClick();
        ShadowLooper.idleMainLooper();
        tc.sectionGuide.viewPager.findViewById(R.id.take_section_ratio_1_1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(AspectRatioType.ONE_TO_ONE, tc.tm.getRawAspectRatioType());

        // Opened a second time to pick a section layout.
        tc.topMainMenu.ratioBtn.performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView layouts = (RecyclerView) tc.sectionGuide.viewPager.findViewById(R.id.section_pager_recycler_view);
        // Measured and laid out by hand at 720 × 720 so the recycler has child views to click.
        layouts.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        layouts.layout(0, 0, 720, 720);
        layouts.getChildAt(0).findViewById(R.id.section_layout_view_container).performClick(); // top and bottom halves
        ShadowLooper.idleMainLooper();
        SectionGuideInfo guide = tc.sectionGuide.ctrl.getSectionGuideInfo();
        assertEquals(2, guide.getSectionCount());

        // Two passes, one per section. After the first shot the guide's section index must reach
        // 1, and after the second the combined photo is saved, so exactly one photo exists.
        for (int shot = 0; shot < 2; shot++) {
            await(tc, tc.cm::isReadyToShot);
            tc.bottomMainMenu.shutterBtn.performClick();
            // Copied into an effectively final local so the lambda can use it.
            int next = shot;
            await(tc, () -> next == 0 ? tc.sectionGuide.ctrl.guideInfo.sectionIdx == 1 : countPhotos() == 1);
        }
        assertEquals(1, countPhotos());
        Bitmap collage = savedPhoto(); // each section holds its shot
        // Both samples lie at x 0.75, one in each half (y 0.25 and 0.75), and both must show SHOT.
        assertPixel(JpegCamera.SHOT, collage, 0.75f, 0.25f);
        assertPixel(JpegCamera.SHOT, collage, 0.75f, 0.75f);
    }

    /** The newest photo of the media store, decoded. */
    private Bitmap savedPhoto() {
        // Sorting by _ID descending makes the first row the newest insert. Its DATA column holds
        // the file path that is decoded.
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media._ID + " DESC")) {
            // Fails the test when the store is empty.
            assertTrue("a photo saved", c.moveToFirst());
            return BitmapFactory.decodeFile(c.getString(0));
        }
    }

    /** The photo's pixel at (x, y), in fractions of its size, has the colour (within JPEG's error). */
    private static void assertPixel(int colour, Bitmap photo, float x, float y) {
        // Fractions map to pixels by truncation, so x 0.75 of a 1000-wide photo reads column 750.
        int p = photo.getPixel((int) (x * photo.getWidth()), (int) (y * photo.getHeight()));
        // The error is the largest of the three channel differences. Alpha is ignored.
        int error = Math.max(Math.abs(Color.red(p) - Color.red(colour)),
                Math.max(Math.abs(Color.green(p) - Color.green(colour)), Math.abs(Color.blue(p) - Color.blue(colour))));
        // For example, a pixel of (205, 118, 40) against SHOT (200, 120, 40) has an error of 5 and
        // passes.
        assertTrue(String.format("pixel %08x at (%.2f, %.2f), expected %08x", p, x, y, colour), error <= 8);
    }

    private int countPhotos() {
        try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // A null cursor counts as no photos.
            return c == null ? 0 : c.getCount();
        }
    }

    @Test
    public void job5_zoomSliderAndKeys_exposureSlider_tapToFocus() throws Exception {
        TakeCtrl tc = openCamera(null);
        // Zoom index 2 stands for ratio 150 in the zoom-ratios list that JpegCamera sets.
        tc.overlayCtrl.zoomSeekBar.setProgress(2, true);
        await(tc, () -> device(tc).getParameters().getZoom() == 2);
        assertEquals(2, device(tc).getParameters().getZoom());
        // Only the key down is awaited to raise the zoom above 2. The key up follows, and the zoom
        // must stay above 2.
        tc.owner.onKeyDown(KeyEvent.KEYCODE_ZOOM_IN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ZOOM_IN));
        await(tc, () -> device(tc).getParameters().getZoom() > 2);
        tc.owner.onKeyUp(KeyEvent.KEYCODE_ZOOM_IN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ZOOM_IN));
        assertTrue(device(tc).getParameters().getZoom() > 2);

        // The full bar must reach the device's maximum, which is 6 with ShadowCamera's default
        // range.
        tc.overlayCtrl.exposureSeekBar.setProgress(tc.overlayCtrl.exposureSeekBar.getMax(), true);
        await(tc, () -> device(tc).getParameters().getExposureCompensation() == device(tc).getParameters().getMaxExposureCompensation());
        assertEquals(6, device(tc).getParameters().getExposureCompensation());

        tap(tc, 100, 150);
        // The tap must become the focus centre and leave exactly one focus area on the device.
        await(tc, () -> new PointF(100, 150).equals(tc.focusCtrl.getGlobalFocusCenter()));
        assertEquals(new PointF(100, 150), tc.focusCtrl.getGlobalFocusCenter());
        assertEquals(1, device(tc).getParameters().getFocusAreas().size());
    }

    /** A wide range gives the exposure slider a neutral mark that drags next to it snap to: the camera gets what the bar shows. */
    @Test
    public void job5_exposureSliderDraggedNextToNeutral_snapsAndSetsNeutral() throws Exception {
        // Set before openCamera, because JpegCamera applies the range on the first parameter read
        // of the opened device.
        JpegCamera.exposureRange = new int[] {-12, 10};
        TakeCtrl tc = openCamera(null);
        CustomSeekBar bar = tc.overlayCtrl.exposureSeekBar;
        bar.setProgress(bar.getMax(), true);
        await(tc, () -> device(tc).getParameters().getExposureCompensation() == 10);
        // One step below the bar's middle is set. For a max of 22 that would be 10, and the bar
        // must end on 11 with the device at 0.
        bar.setProgress(bar.getMax() / 2 - 1, true);
        // Awaited as any change from 10, so the asserts below check the value it settled on.
        await(tc, () -> device(tc).getParameters().getExposureCompensation() != 10);
        assertEquals(bar.getMax() / 2, bar.getProgress());
        assertEquals(0, device(tc).getParameters().getExposureCompensation());
    }

    @Test
    public void job6_liveFilters_setTheRenderersParameters() throws Exception {
        TakeCtrl tc = openCamera(null);
        tc.bottomMainMenu.filterBtn.performClick();
        ShadowLooper.idleMainLooper();
        LiveFilter.ViewEx filters = tc.liveFilter;
        // Two positions past the selected one, so the chosen filter differs from the live one.
        // position + 1 must also exist for the next-filter step.
        int position = filters.model.getSelectedPosition() + 2;
        FilterModel chosen = filters.model.positionToFilterItem(position).filter;
        // The controller is driven directly, with a null view, instead of through the list.
        filters.ctrl.onItemClick(null, position);
        ShadowLooper.idleMainLooper();
        assertEquals(chosen, tc.renderCtrl.getLiveFilterModel());

        filters.ctrl.nextRandomFilter(); // a swipe inside the filter list steps to the next filter
        ShadowLooper.idleMainLooper();
        // The next filter must be the model's item one position further on.
        assertEquals(filters.model.positionToFilterItem(position + 1).filter, tc.renderCtrl.getLiveFilterModel());

        // Whether the live filter starts as a favourite, so the click is checked to toggle it
        // either way.
        boolean favorite = filters.model.getFavoriteIdList().contains(tc.renderCtrl.getLiveFilterModel().getTypeId());
        filters.favoriteBtn.performClick();
        // Idles 600 ms of looper time before the favourite list is checked.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertEquals(!favorite, filters.model.getFavoriteIdList().contains(tc.renderCtrl.getLiveFilterModel().getTypeId()));

        filters.opacitySeekbar.setProgress(40);
        // The bar's effective progress, not the raw 40, is what the live filter's opacity must
        // equal.
        assertEquals(filters.opacitySeekbar.getEffectiveProgress(), tc.renderCtrl.getLiveFilterModel().opacity);

        boolean vignetting = tc.fx2Param.vp.vignettingFlag;
        tc.owner.findViewById(R.id.filter_vignetting_layout).performClick();
        // Vignetting toggles, and blur steps to next(tc.cm) of the type it had before.
        assertEquals(!vignetting, tc.fx2Param.vp.vignettingFlag);
        BlurType blur = tc.fx2Param.op.getBlurType();
        tc.owner.findViewById(R.id.filter_blur_layout).performClick();
        assertEquals(blur.next(tc.cm), tc.fx2Param.op.getBlurType());
    }

    @Test
    public void job6_liveFilterOpacityVignetteAndBlur_reachTheRenderer_andTheShotSavesItsPixels() throws Exception {
        TakeCtrl tc = openCamera(null);
        tc.bottomMainMenu.filterBtn.performClick();
        ShadowLooper.idleMainLooper();
        LiveFilter.ViewEx filters = tc.liveFilter;
        filters.ctrl.onItemClick(null, filters.model.getSelectedPosition() + 2);
        ShadowLooper.idleMainLooper();
        filters.opacitySeekbar.setProgress(40);
        // Each click is made only when the effect is off, so both vignetting and blur end up on,
        // whatever an earlier test left.
        if (!tc.fx2Param.vp.vignettingFlag) tc.owner.findViewById(R.id.filter_vignetting_layout).performClick();
        if (!tc.fx2Param.op.getBlurType().isOn()) tc.owner.findViewById(R.id.filter_blur_layout).performClick();
        ShadowLooper.idleMainLooper();

        FilterParam live = tc.renderCtrl.getLiveFilterParam();
        // The renderer's own parameters are checked: opacity 40, medium vignette, and the same
        // blur type as tc.fx2Param.
        assertEquals(40, live.filterTypeHolder.opacity);
        assertEquals(VignetteParam.VIGNETTE_MEDIUM, live.fx2Model.getVignetteParam());
        assertTrue(live.fx2Model.getBlurType().isOn());
        assertEquals(tc.fx2Param.op.getBlurType(), live.fx2Model.getBlurType());

        await(tc, tc.cm::isReadyToShot);
        tc.bottomMainMenu.shutterBtn.performClick();
        await(tc, () -> countPhotos() == 1);
        tc.liveFilter.ctrl.setVignettingFlag(false); // the next jobs start without them
        tc.fx2Param.op.setBlurType(BlurType.OFF);
        // Only the photo's centre is compared with SHOT.
        assertPixel(JpegCamera.SHOT, savedPhoto(), 0.5f, 0.5f);
    }

    @Test
    public void frontCameraShot_savesTheShotUpright_unmirroredWithMirrorModeOff() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270; // as a phone's front sensor is mounted: the picture's left is the bottom of the upright photo
        // Replaces camera 1's info from grant() with one that carries the mounting angle.
        ShadowCamera.addCameraInfo(1, front);
        // Mirror mode off means the saved photo must not be flipped.
        CameraPreferenceAsyncImpl.instance().setMirrorMode(false);
        TakeCtrl tc = openCamera(null);
        tc.cameraCtrl.switchCamera();
        await(tc, () -> tc.cm.getCurCameraId() == 1 && tc.cm.isReadyToShot());
        // Set after the switch is ready, so only the front camera's first shot gets the blue left
        // half.
        JpegCamera.leftHalfOfNextShot = Color.BLUE;
        tc.bottomMainMenu.shutterBtn.performClick();
        await(tc, () -> countPhotos() == 1);
        tc.cameraPref.setPictureCameraId(0); // the next jobs start on the back camera
        Bitmap saved = savedPhoto();
        // The two samples on the centre column, above and below the middle, fall one in each half
        // of the original shot.
        assertPixel(JpegCamera.SHOT, saved, 0.5f, 0.25f);
        assertPixel(Color.BLUE, saved, 0.5f, 0.75f);
    }

    @Test
    public void job8_albumThumbnailShowsNewestPhoto_andOpensGallery() throws Exception {
        File dir = app.getExternalFilesDir(null);
        FakeMediaStore.addPhoto(new File(dir, "old.jpg").getPath(), 1000L, Color.RED);
        // Two photos are added, and the second one, kept in newest, is the Uri the thumbnail must
        // end on.
        Uri newest = FakeMediaStore.addPhoto(new File(dir, "new.jpg").getPath(), 2000L, Color.BLUE);
        TakeCtrl tc = openCamera(null);
        // albumCtrl's private lastContentUri is compared as a string with the newest Uri.
        await(tc, () -> newest.toString().equals(ReflectionHelpers.getField(tc.albumCtrl, "lastContentUri")));
        assertEquals(newest.toString(), ReflectionHelpers.getField(tc.albumCtrl, "lastContentUri"));
        assertEquals(View.VISIBLE, tc.topMainMenu.previewThumbnail.getVisibility());

        tc.topMainMenu.previewThumbnail.performClick();
        // A click on the thumbnail must start LineGalleryActivity.
        Intent gallery = shadowOf(tc.owner).getNextStartedActivity();
        assertEquals(LineGalleryActivity.class.getName(), gallery.getComponent().getClassName());
    }

    @Test
    public void job7_stickers_loadFromStandIn_downloadUnpackChoose_andDelete() throws Exception {
        AppPreferenceAsyncImpl.instance().setDeviceLevel(DeviceLevel.C_LOW); // the stand-in holds the 1.0 scale package
        TakeCtrl tc = openCamera(null);
        tc.bottomMainMenu.stickerBtn.performClick();
        ShadowLooper.idleMainLooper();
        // getNonNullSticker gives an object even before the list loads, so the wait checks its
        // stickerId instead of null.
        tc.owner.findViewById(R.id.sticker_reload_button).performClick();
        StickerContainer stickers = StickerOverviewBo.INSTANCE.container;
        await(tc, () -> stickers.getNonNullSticker(9001L).stickerId == 9001L);
        Sticker dot = stickers.getNonNullSticker(9001L);
        assertEquals("pink dot", dot.name);

        StickerStatus status = stickers.getNonNullStatus(dot);
        tc.stickerPopup.ctrl.setSticker(stickers.getNonNullSticker(9001L), true); // not downloaded yet: queued
        // Waits for the download and unpacking, after which a file named dot must be in the
        // sticker's directory.
        await(tc, () -> status.getReadyStatus().ready());
        assertTrue("unpacked", new File(StickerHelper.getStickerDir(9001L), "dot").isFile());

        FilterOasisRenderer renderer = tc.renderCtrl.getRenderer();
        await(tc, () -> { // the user taps it in the list as now shown (again, if the download's own status change reset the choice)
            if (tc.vm.liveState.stickerId != 9001L) tc.stickerPopup.ctrl.setSticker(stickers.getNonNullSticker(9001L), true);
            // The renderer's private pendingSticker shows what was handed to it.
            Sticker handed = ReflectionHelpers.getField(renderer, "pendingSticker");
            return tc.vm.liveState.stickerId == 9001L && handed != null && handed.stickerId == 9001L;
        });
        assertEquals(9001L, tc.vm.liveState.stickerId);
        Sticker handed = ReflectionHelpers.getField(renderer, "pendingSticker");
        // The handed sticker must hold a single item.
        assertEquals(1, handed.items.size());

        // The settings controller is private, so it is opened by reflection.
        Object settings = ReflectionHelpers.getField(tc.stickerSettings, "ctrl");
        ReflectionHelpers.callInstanceMethod(settings, "open");
        ShadowLooper.idleMainLooper();
        // Select all, then delete, which asks for confirmation in a dialog.
        tc.owner.findViewById(R.id.select_all_tv).performClick();
        tc.owner.findViewById(R.id.delete_btn).performClick();
        ShadowLooper.idleMainLooper();
        // The dialog's positiveButton field is clicked directly.
        View confirm = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "positiveButton");
        confirm.performClick();
        // Deleting must reset the status to initial and remove the sticker's directory.
        await(tc, () -> status.getReadyStatus().isInitial() && !StickerHelper.getStickerDir(9001L).exists());
        assertFalse(StickerHelper.getStickerDir(9001L).exists());
        assertTrue(status.getReadyStatus().isInitial());
    }

    /**
     * The host's GL for the frame loop: Robolectric's draws nothing, so a read-back gives the camera's frame as the
     * chain would hand it on unchanged: FRAME, its lower half MAGENTA (GL's rows come bottom first). Red and blue are
     * alike in both, as this host's bitmaps keep those bytes in the other order than a device's.
     */
    @Implements(GLES20.class)
    public static class FrameGl extends ShadowGLES20 {
        /**
         * Fills the buffer row by row with 4 bytes per pixel (red, green, blue, alpha 255).
         */
        static final int FRAME = Color.rgb(90, 180, 90);

        @Implementation
        protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
            // Writes use absolute indices, so the buffer's position is not moved.
            ByteBuffer out = (ByteBuffer) pixels;
            for (int i = 0; i < width * height; i++) {
                // The first width * height / 2 pixels are MAGENTA. For a 3 × 3 read that is 9 / 2
                // = 4, so pixels 0..3 are MAGENTA and 4..8 are FRAME.
                int c = i < width * height / 2 ? Color.MAGENTA : FRAME;
                out.put(i * 4, (byte) Color.red(c)).put(i * 4 + 1, (byte) Color.green(c)).put(i * 4 + 2, (byte) Color.blue(c)).put(i * 4 + 3, (byte) 255);
            }
        }
    }

    @Test
    @Config(shadows = {VideoHost.GlThread.class, FrameGl.class})
    public void stickerShot_savesTheFrameTheRendererHandsOn_atThePreviewsSizeUpright() throws Exception {
        AppPreferenceAsyncImpl.instance().setDeviceLevel(DeviceLevel.C_LOW); // the stand-in holds the 1.0 scale package
        TakeCtrl tc = openCamera(null);
        SurfaceView surface = (SurfaceView) tc.owner.findViewById(R.id.camera_surface); // the window system makes the GL surface
        ((SurfaceHolder.Callback) surface).surfaceCreated(surface.getHolder());
        ((SurfaceHolder.Callback) surface).surfaceChanged(surface.getHolder(), PixelFormat.RGBA_8888, surface.getWidth(), surface.getHeight());
        tc.bottomMainMenu.stickerBtn.performClick();
        ShadowLooper.idleMainLooper();
        tc.owner.findViewById(R.id.sticker_reload_button).performClick();
        StickerContainer stickers = StickerOverviewBo.INSTANCE.container;
        await(tc, () -> stickers.getNonNullSticker(9001L).stickerId == 9001L);
        await(tc, () -> { // the user taps it (again once downloaded) until the frame loop draws it
            if (tc.vm.liveState.stickerId != 9001L) tc.stickerPopup.ctrl.setSticker(stickers.getNonNullSticker(9001L), true);
            // The loop ends once the renderer has a live sticker and the camera can shoot.
            return tc.renderCtrl.getRenderer().getLiveSticker() != null && tc.cm.isReadyToShot();
        });
        tc.bottomMainMenu.shutterBtn.performClick();
        await(tc, () -> countPhotos() == 1);
        Bitmap saved = savedPhoto();
        // The saved height is compared with the preview's width because the upright photo has the
        // preview's sides swapped.
        assertEquals(tc.cm.getPreviewSize().width, saved.getHeight()); // upright at the preview's size (cut to the screen's ratio)
        // FRAME comes from the read-back's second half and MAGENTA from its first, so the
        // read-back reached the file.
        assertPixel(FrameGl.FRAME, saved, 0.5f, 0.25f);
        assertPixel(Color.MAGENTA, saved, 0.5f, 0.75f);
    }

    @Test
    public void brokenPictureFromTheDevice_savesNothing_andTheCameraShootsAgain() throws Exception {
        TakeCtrl tc = openCamera(null);
        // Set after openCamera, so only the first shutter press gets the three-byte picture.
        JpegCamera.corruptNextShot = true;
        tc.bottomMainMenu.shutterBtn.performClick();
        // Waits until the flag has been used, the camera is ready again and no save is running, so
        // the zero count below is final for the broken shot.
        await(tc, () -> !JpegCamera.corruptNextShot && tc.cm.isReadyToShot() && !tc.cm.isSavingInProgress());
        assertEquals(0, countPhotos());

        // The second press must then save normally.
        tc.bottomMainMenu.shutterBtn.performClick();
        await(tc, () -> countPhotos() == 1);
        assertEquals(1, countPhotos());
    }

    @Test
    public void stickerPackageMissingOnTheServer_rollsBack_andKeepsTheLiveSticker() throws Exception {
        AppPreferenceAsyncImpl.instance().setDeviceLevel(DeviceLevel.A_HIGH); // no 2.0 scale package on the stand-in
        TakeCtrl tc = openCamera(null);
        tc.bottomMainMenu.stickerBtn.performClick();
        ShadowLooper.idleMainLooper();
        tc.owner.findViewById(R.id.sticker_reload_button).performClick();
        StickerContainer stickers = StickerOverviewBo.INSTANCE.container;
        await(tc, () -> stickers.getNonNullSticker(9001L).stickerId == 9001L);
        Sticker dot = stickers.getNonNullSticker(9001L);
        StickerStatus status = stickers.getNonNullStatus(dot);
        // The live sticker before the failed download, which must be unchanged afterwards.
        long live = tc.vm.liveState.stickerId;

        await(tc, () -> { // the user taps it in the list as now shown
            // Tapped again only while the status is initial, so a running download is not started
            // twice.
            if (status.getReadyStatus().isInitial()) tc.stickerPopup.ctrl.setSticker(stickers.getNonNullSticker(9001L), true);
            return status.getReadyStatus() == StickerStatus.ReadyStatus.FAILED_OR_UPDATED;
        });
        assertEquals(StickerStatus.ReadyStatus.FAILED_OR_UPDATED, status.getReadyStatus());
        // No directory is left for the sticker after the rollback.
        assertFalse(StickerHelper.getStickerDir(9001L).exists());
        assertEquals(live, tc.vm.liveState.stickerId);
    }
}
