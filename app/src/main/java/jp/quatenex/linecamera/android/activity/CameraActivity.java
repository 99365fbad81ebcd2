/*
 * Hosts the camera screen. It builds a CameraParam from the launching intent, hands it to
 * fragments through a shared CameraResource, and shows a CameraFragment in camera_container. After
 * a recording, a VideoSaveFragment replaces the camera fragment on the back stack. Back presses
 * and key events go first to any share or video-save fragment, then to the camera fragment, and
 * only then to the default handling. A main-thread Bus is registered at the start of onCreate and
 * unregistered in onDestroy, and the static helpers launch the activity with the param under the
 * "camera" extra.
 */
package jp.quatenex.linecamera.android.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.squareup.otto.Bus;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.linecamera.android.CommonEventDispatcher;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.fragment.CameraFragment;
import jp.quatenex.linecamera.android.activity.param.CameraParam;
import jp.quatenex.linecamera.android.common.attribute.BusAware;
import jp.quatenex.linecamera.android.common.helper.GlobalProfileHelper;
import jp.quatenex.linecamera.android.common.helper.NStatExecHelper;
import jp.quatenex.linecamera.android.common.helper.NewMarkHelper;
import jp.quatenex.linecamera.android.common.otto.MainThreadBus;
import jp.quatenex.linecamera.android.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.SavePreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.TooltipPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.push.PushRegisterEx;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.tooltip.TooltipCtrlImpl;
import jp.quatenex.linecamera.android.common.util.LocationUtil;
import jp.quatenex.linecamera.android.common.util.LowProfileModeUtil;
import jp.quatenex.linecamera.android.share.Fragment.VideoSaveFragment;
import jp.quatenex.linecamera.android.shooting.model.CameraResource;
import jp.quatenex.linecamera.android.shooting.record.model.VideoModel;

public class CameraActivity extends BaseFragmentActivity implements BusAware {

    /**
     * Assigned at the start of onCreate from buildCameraParam, so it is null only before onCreate
     * runs.
     */
    CameraParam cameraParam;
    
    /**
     * Shared with fragments through getCameraResource; onCreate fills in the param, the gallery
     * flag and the tooltip controller.
     */
    CameraResource cameraResource = new CameraResource(); 
    
    private TooltipCtrlImpl tooltipCtrl;
    
    /**
     * Null until initCameraFragment or setCameraFragment sets it, and isFragmentReady tests
     * exactly this. On recreation from saved state onCreate does not assign it, so key and back
     * routing skip the fragment until setCameraFragment is called.
     */
    private CameraFragment cameraFragment = null;
    
    /**
     * True between onResume and onPause, and key events are dropped while it is false.
     */
    private boolean isForeground = false;
    
    private Bus bus = new MainThreadBus();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        bus.register(this);
        
        GlobalProfileHelper.INSTANCE.tick();
        
        cameraParam = buildCameraParam();
        
        // A null bundle means a fresh launch rather than a recreation; the launch event, the
        // fragment creation and the tooltip check all depend on this.
        boolean createdFirst = savedInstanceState == null;
        
        if (createdFirst) {
            NStatExecHelper.sendEvent(
                    this,
                    savedInstanceState,
                    NStatExecHelper.ExecType.CAMERA);
        }
        
        // The resource is configured before super.onCreate, which is where the support library
        // recreates saved fragments, so restored fragments already find the param and the gallery
        // flag.
        cameraResource.setCameraParam(cameraParam);
        
        dispatcher.onEntryActivityStarted(this);
        
        // The gallery is enabled exactly when the launch type does not disable it.
        cameraResource.setLineGalleryEnabled(!cameraParam.getCameraLaunchType().isGalleryDisabled());
        
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.camera_main);
        
        // The controller takes the decor view, so it is created only after setContentView has
        // built the layout.
        tooltipCtrl = new TooltipCtrlImpl(this, getWindow().getDecorView());
        cameraResource.setTooltipCtrl(tooltipCtrl);
        
        // On recreation the fragment manager restores the earlier fragment itself, so a new one is
        // added only on a fresh launch.
        if (savedInstanceState == null) {
            initCameraFragment();
        }
        
        checkTooltip(createdFirst);
        
        GlobalProfileHelper.INSTANCE.tock("CameraActivity.onCreate");
        
        NewMarkHelper.instance().runVersionUpdateIfNotLoaded();
    }

    /**
     * Runs only for home-camera launches on fresh creation, and counts them until the alert is
     * due. With a stored count of 3 the increment gives 4, which is below HOME_ALERT_MAX (5), so 4
     * is saved. With a stored count of 4 the increment gives 5, so the flag is cleared and the
     * dialog is shown.
     */
    private void checkTooltip(boolean createdFirst) {

        if (cameraParam.getCameraLaunchType().isHomeCamera()) {
            if (createdFirst) {
                TooltipPreferenceAsyncImpl tooltipPref = TooltipPreferenceAsyncImpl.instance();

                // tooltip id of the startup alert shown by the home camera
                int tooltipId = 5000;

                if (tooltipPref.getNeedToShowTooltipFlag(tooltipId)) {
                    int cnt = tooltipPref.pref.getCheckedTooltipCount(tooltipId);
                    if (++cnt < HOME_ALERT_MAX) {
                        tooltipPref.pref.updateCheckedTooltipCount(tooltipId, cnt);
                    } else {
                        
                        // Clearing the flag before showing the dialog means the alert is shown
                        // once and later launches skip the whole branch; 5000 is the same id as
                        // tooltipId.
                        tooltipPref.clearNeedToShowTooltipFlag(5000);
                        
                        new CustomAlertDialog.Builder(this)
                        .contentText(R.string.camera_home_alert_message)
                        .negativeText(R.string.cancel)
                        .positiveText(R.string.camera_home_ok)
                        .positiveListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                NStatHelper.sendEvent("hom_mem", "defaultcameraok");
                                // Accepting turns the use-home flag off; cancelling only sends an
                                // event and leaves the flag set.
                                BasicPreferenceAsyncImpl.instance().setUseHomeFlag(false);
                            }
                        })
                        .negativeListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                NStatHelper.sendEvent("hom_mem", "defaultcameracancel");
                            }
                        })
                        .titleStyle(StyleGuide.FG04_01)
                        .cancelable(false)
                        .show();
                    }
                }
            }
        }
        
    }
    
    /**
     * Subclasses can override this to supply the param from somewhere other than the intent.
     */
    protected CameraParam buildCameraParam() {
        return CameraParam.build(getIntent());
    }
    
    @Override
    protected void onResume() {
        // Low-profile mode is applied before the base resume runs, on every resume.
        LowProfileModeUtil.setup(this);
        
        super.onResume();
        
        isForeground = true;
        
        GlobalProfileHelper.INSTANCE.tock("CameraActivity.onResume");
        
        NStatHelper.sendLCS();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    static CommonEventDispatcher dispatcher = CommonEventDispatcher.instance();
    
    /**
     * The launch count at which the home alert appears instead of the count being stored.
     */
    static final int HOME_ALERT_MAX = 5; 
    
    @Override
    public void onBackPressed() {
        
        // A ShareMoreFragment, if present, is popped first and the press goes no further.
        Fragment f = getSupportFragmentManager().findFragmentByTag("ShareMoreFragment");
        if (f != null) {
            getSupportFragmentManager().popBackStack();
            return;
        }
        
        VideoSaveFragment viedoShare = this.getVideoShareFragment();
        
        // The video-save fragment gets the first chance to consume the press; if it does not,
        // popping the back stack returns to the camera fragment.
        if (viedoShare != null) {
            if (!viedoShare.onBackPressed()) {
                getSupportFragmentManager().popBackStack();
            }
            
            return;
        }
        
        // The default behaviour, normally finishing the activity, runs only when no fragment
        // consumed the press.
        if (isFragmentReady() && cameraFragment.onBackPressed()) {
            return;
        }
        
        super.onBackPressed();
    }
    
    @Override
    public void finish() {
        CameraActivity.super.finish();
    }
    
    private void initCameraFragment() {
        Bundle args = new Bundle();
        // Fixed argument passed to every camera fragment created here.
        args.putInt("keyid", 0);
        
        cameraFragment = new CameraFragment();
        
        cameraFragment.setArguments(args);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction tx = fm.beginTransaction();
        // Added without a tag, so this activity reaches it only through the cameraFragment field.
        tx.replace(R.id.camera_container, cameraFragment).commit();
        
    }

    /**
     * A location is attached only when GPS saving is enabled; otherwise the fragment gets null.
     * "VideoShare" is both the fragment tag that getVideoShareFragment looks up and the back stack
     * name, so popping restores the camera fragment.
     */
    public void initVideoEndFragment(VideoModel videoModel) {
        Location location = null;
        
        if (SavePreferenceAsyncImpl.instance().isTakenPhotoGPSInfoSaving()) {
            LocationUtil locationUtil = new LocationUtil();
            location = locationUtil.getCurrentLocation();
        }
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out)
                .replace(R.id.camera_container, VideoSaveFragment.newInstance(videoModel, location), "VideoShare")
                .addToBackStack("VideoShare")
                .commit();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
    }
    
    @Override
    protected void onDestroy() {
        
        // Pairs with the register call at the start of onCreate.
        bus.unregister(this);
        
        PushRegisterEx.instance().release();

        super.onDestroy();
    }
    
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Any touch or key interaction hides every tooltip shown through the controller.
        tooltipCtrl.hideAll();
    }
    
    /**
     * Key events are handled only while resumed and while a camera fragment is attached.
     */
    private boolean isForeground() {
        return isForeground && isFragmentReady();
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
       // the enter key is handled as the camera key
       if (KeyEvent.KEYCODE_ENTER == event.getKeyCode()) {
           // The replacement event keeps only the action of the original and drops its repeat
           // count, timing and meta state.
           return CameraActivity.super.dispatchKeyEvent(new KeyEvent(event.getAction(), KeyEvent.KEYCODE_CAMERA));
       } else {
           return CameraActivity.super.dispatchKeyEvent(event);
       }
    }
    
    private VideoSaveFragment getVideoShareFragment() {
        return (VideoSaveFragment) getSupportFragmentManager().findFragmentByTag("VideoShare");
    }
    
    private boolean isVideoShare() {
        return this.getVideoShareFragment() != null;
    }
    
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        
        // Returning false reports the key as unhandled and skips the base handling too.
        if (!isForeground()) {
            return false;
        }
        
        // While the video-save fragment is showing, the camera fragment gets no key events.
        if (isVideoShare()) {
            return CameraActivity.super.onKeyUp(keyCode, event);
        }

        // The field is non-null here because isForeground already checked isFragmentReady.
        if (cameraFragment.onKeyUp(keyCode, event)) {
            return true;
        }
        
        return CameraActivity.super.onKeyUp(keyCode, event);
    }
    
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (!isForeground()) {
            return false;
        }

        if (isVideoShare()) {
            return CameraActivity.super.onKeyDown(keyCode, event);
        }
        
        if (cameraFragment.onKeyDown(keyCode, event)) {
            return true;
        }
        
        return CameraActivity.super.onKeyDown(keyCode, event);
    }

    public CameraResource getCameraResource() {
        return cameraResource;
    }

    private boolean isFragmentReady() {
        return cameraFragment != null;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera fragment sees the result before the base activity dispatches it.
        if (isFragmentReady()) {
            cameraFragment.onActivityResult(requestCode, resultCode, data);
        }
        
        CameraActivity.super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * All three launchers put the param under the "camera" extra and differ only in what starts
     * the activity and whether a result is expected.
     */
    public static void startActivity(Activity activity, CameraParam cameraParam) {
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra("camera", cameraParam);
        activity.startActivity(intent);
    }
    
    public static void startActivityForResult(Activity activity, CameraParam cameraParam, int requestCode) {
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra("camera", cameraParam);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startActivityForResult(Fragment fragment, CameraParam cameraParam, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), CameraActivity.class);
        intent.putExtra("camera", cameraParam);
        fragment.startActivityForResult(intent, requestCode);
    }
    
    public static final LogObject LOG = new LogObject("njapp");
    
    public Fragment getCameraFragment() {
        return cameraFragment;
    }

    @Override
    public Bus getBus() {
        return bus;
    }
    
    /**
     * Setting the fragment turns back-press, key and activity-result forwarding back on after a
     * recreation, which leaves the field null.
     */
    public void setCameraFragment(CameraFragment cameraFragment) {
        this.cameraFragment = cameraFragment;
    }
}
