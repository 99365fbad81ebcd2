/*
 * Runs the photo editing screen: it loads one input photo, keeps the working bitmaps, and switches
 * the edit, beauty and share fragments in and out of one container. On first creation loadImage
 * either takes a bitmap already waiting in EditImageCache or copies the input Uri into a temp
 * original file and decodes that copy; a restored instance reloads its bitmaps from temp files and
 * re-finds its fragments by tag. The fragmentState field (EDIT, RUNNING, BEAUTY) gates entering,
 * committing and leaving beauty so that only one of these steps runs at a time. Saving combines
 * the original with the edits on a background executor and hands the result to
 * photoBitmapOperator, which calls back onPhotoSaveComplete. That callback then moves on through
 * nextBtnClickAction to return a result, finish, or open sharing.
 */
package jp.quatenex.linecamera.android.activity;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.bumptech.glide.Glide;
import com.nhn.android.common.image.filter.FilterOasisRenderer;
import com.squareup.otto.Bus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.io.IOUtils;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.utils.helper.EndAnimatorListener;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.common.android.utils.helper.ThreadingPolicy;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.common.android.utils.util.ImageLoader;
import jp.quatenex.common.android.utils.util.NeloLogHelper;
import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.common.android.utils.widget.StatusChangeDialog;
import jp.quatenex.linecamera.android.CommonEventDispatcher;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.fragment.BeautyFragment;
import jp.quatenex.linecamera.android.activity.fragment.EditFragment;
import jp.quatenex.linecamera.android.activity.param.BeautyModel;
import jp.quatenex.linecamera.android.activity.param.EditParam;
import jp.quatenex.linecamera.android.common.attribute.BusAware;
import jp.quatenex.linecamera.android.common.exception.SaveException;
import jp.quatenex.linecamera.android.common.helper.CameraImageCaptureHelper;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.helper.DelayedRunner;
import jp.quatenex.linecamera.android.common.helper.ExifHelper;
import jp.quatenex.linecamera.android.common.helper.GlobalProfileHelper;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressDialog;
import jp.quatenex.linecamera.android.common.model.CameraLaunchType;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.model.NewMarkType;
import jp.quatenex.linecamera.android.common.otto.MainThreadBus;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.HandyPreference;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.strategy.DeviceStrategy;
import jp.quatenex.linecamera.android.common.util.ELog;
import jp.quatenex.linecamera.android.common.util.PermissionHelper;
import jp.quatenex.linecamera.android.common.util.PhotoBitmapOperator;
import jp.quatenex.linecamera.android.common.util.PhotoBitmapOperatorImpl;
import jp.quatenex.linecamera.android.common.util.PhotoSaveEventListener;
import jp.quatenex.linecamera.android.crop.helper.Util;
import jp.quatenex.linecamera.android.edit.controller.EditRestorable;
import jp.quatenex.linecamera.android.edit.filter.FilterModel;
import jp.quatenex.linecamera.android.edit.filter.FilterTypeHolder;
import jp.quatenex.linecamera.android.edit.fx.model.Fx2Model;
import jp.quatenex.linecamera.android.edit.helper.EditUIChanger;
import jp.quatenex.linecamera.android.edit.model.FrameTabType;
import jp.quatenex.linecamera.android.edit.model.PhotoInputType;
import jp.quatenex.linecamera.android.edit.model.StampTabType;
import jp.quatenex.linecamera.android.edit.util.EditImageCache;
import jp.quatenex.linecamera.android.edit.util.EditImageUtil;
import jp.quatenex.linecamera.android.edit.util.EditTempUtil;
import jp.quatenex.linecamera.android.resource.service.ResourceCleanerService;
import jp.quatenex.linecamera.android.share.Fragment.ShareFragment;
import jp.quatenex.linecamera.android.share.Fragment.ShareMoreFragment;
import jp.quatenex.linecamera.android.shooting.controller.CameraResetHolder;
import jp.quatenex.linecamera.android.shooting.controller.SaveTaskAdjuster;
import jp.quatenex.linecamera.android.shooting.model.ExifInfo;
import jp.quatenex.linecamera.android.shooting.model.ExifLocation;

/**
 * Acts as the bus owner, the save listener, the dialog positioner, the restore hook and the share
 * image source for its fragments, so most public methods here are called back by those fragments
 * rather than by the framework.
 */
@SuppressWarnings("deprecation")
public class EditActivity extends BaseFragmentActivity
                          implements BusAware, SimpleProgressDialog.DialogPositionUpdatable, PhotoSaveEventListener, EditRestorable, ShareFragment.ShareImage {

    /**
     * Bundle keys written in onSaveInstanceState and read back in the restore branch of onCreate;
     * a key used on one side must match the other.
     */
    private final String KEY_CREATE_TIME = "EDIT_ACTIVITY_CREATE_TIME";
    private final String KEY_LOCATION = "EDIT_LOCATION";
    private final String KEY_INPUT_URI = "EDIT_INPUT_URI";

    /**
     * Holds the longer side of a camera bitmap taken from the cache, so that loadImageSync can
     * decode the restored image at the same size.
     */
    private final String KEY_FROM_CAMERA_CACHE_MAX_LENGTH = "EDIT_FROM_CAMERA_CACHE_MAX_LENGTH";
    private final String KEY_IS_JPEG_FORMAT = "EDIT_KEY_IS_JPEG_FORMAT";

    /**
     * Used both as the delay for setFragmentState and as the positive delay that selects the
     * message branch of dismissStatusChangeDialog.
     */
    private static final int SAVE_DIALOG_DELAY = 500; //msec

    /**
     * Both names are appended to EditTempUtil.getTempRoot(). The source file is written when
     * beauty is entered and read when a beauty fragment is restored; the second file is written in
     * onSaveInstanceState once beauty has replaced the working image.
     */
    private final String BEAUTY_SOURCE_TEMP_FILE_NAME = "/EDIT.ONCREATE.BEAUTY.SOURCE.PHOTO";
    private final String BEAUTY_TEMP_FILE_NAME = "/EDIT.ONSAVEINSTANCE.BEAUTY.PHOTO";

    /**
     * Area codes given to sendEvent together with the current edit mode; AREA_CODE tags the
     * cancel-confirm choices in finishDecoWithAlert.
     */
    public static final String AREA_CODE = "cmr_edt";
    public static final String AREA_CODE_DMC = "cmr_dmc";
    public static final String AREA_CODE_DRM = "cmr_drm";

    /**
     * Public request codes shared with other screens for startActivityForResult calls.
     */
    public static final int REQ_CODE_SELECT_BRUSH = 2;
    public static final int REQ_CODE_SELECT_FONT = 3;
    public static final int REQ_CODE_WRITE_TEXT = 4;
    public static final int REQ_CODE_SHARE = 5;

    public static final int REQ_CODE_COLLAGE_TAKE_PHOTO_FROM_CAMERA = 7;
    public static final int REQ_CODE_COLLAGE_TAKE_PHOTO_FROM_ALBUM = 8;
    public static final int REQ_CODE_COLLAGE_TAKE_PHOTO_FROM_CROP = 9;

    /**
     * Fragment tags are the only way a recreated activity finds its fragments again through
     * findFragmentByTag, so renaming one breaks restore and back handling.
     */
    private final String FRAGMENT_BEAUTY = "FRAGMENT_BEAUTY";
    public final static String FRAGMENT_EDIT = "FRAGMENT_EDIT";
    private final String FRAGMENT_SHARE = "FRAGMENT_SHARE";
    private final String KEY_BEAUTY_MODEL = "EDIT.KEY.BeautyModel";
    private final String KEY_CHANGE_ORIGINAL = "EDIT.KEY_CHANGE_ORIGINAL";

    /**
     * Fixed dismiss delay for the message form of the status dialog; the delayTime argument of
     * dismissStatusChangeDialog only chooses that branch by being positive.
     */
    private final static int STATUS_CHAGE_DIALOG_DELAY = 1000;

    /**
     * EDIT is the normal editing state, BEAUTY means the beauty fragment is shown, and RUNNING
     * marks a background step or an animation in progress, during which loadingAndBeauty,
     * combineBeautyImage and hideBeauty do nothing.
     */
    enum FragmentState {
        EDIT,
        RUNNING,
        BEAUTY
    }

    /**
     * Key for fragmentState; it is restored only for non-collage edits.
     */
    private final String FRAMGENT_STATE = "EDIT_ACITIVITY.FRAMGENT_STATE";

    /**
     * Read from the "edit" intent extra, or built from the bare intent when that extra is absent.
     */
    private EditParam editParam;

    /**
     * Passed to the status dialog on dismissal and checked in the dismiss listener so that only
     * the save-complete dialog continues to nextBtnClickAction.
     */
    private static final int REQ_STATUS_CHANGE_DIALOG = 1;

    /**
     * Set once on first creation and restored from the Bundle afterwards; it names the temp
     * original file, so getOriginalUri finds the same copy only if this value survives recreation.
     */
    private long firstCreateTime;

    private EditFragment editFragment;
    private BeautyFragment beautyFragment;

    /**
     * Beauty settings: the filter and fx model snapshot taken on entry, plus the isEdited flag
     * that isBeautyDecorated reports.
     */
    private BeautyModel beautyModel;

    /**
     * Combined full-size result of the last combineAndSaveImage run, returned by
     * getSavedPhotoImage.
     */
    private Bitmap savedImage;

    /**
     * cropSourceImage is the working base photo (the decoded original, or the beauty result once
     * applied); cropImage starts as a mutable copy of it in prepareImages and can be replaced by
     * setCropImage.
     */
    private Bitmap cropSourceImage;
    private Bitmap cropImage;

    /**
     * Kept so that later save callbacks can dismiss or re-message the same dialog shown by
     * showStatusChangeDialog.
     */
    private StatusChangeDialog statusDialog;
    private FilterOasisRenderer renderer;

    /**
     * Read by back handling and the beauty methods; it is changed either directly or, through
     * setFragmentState, after a delay.
     */
    private FragmentState fragmentState = FragmentState.EDIT;

    public Bus bus = new MainThreadBus();

    private static LogObject LOG = new LogObject("EditActivity");

    /**
     * Becomes true once a beauty result replaced cropSourceImage; after that getOriginalImage
     * returns that bitmap instead of decoding the temp copy, and onSaveInstanceState writes it to
     * a temp file.
     */
    private boolean isChangeOriginal;
    private PhotoBitmapOperator photoBitmapOperator;

    /**
     * Mirrors the last code passed to setResultEx.
     */
    int resultCode = Activity.RESULT_CANCELED;

    /** Activity가 paused되었을때 메소드 호출을 무시하기위함.**/
    private boolean isPaused = false;

    /**
     * 0 means unset, in which case loadImageSync uses the device's crop source maximum.
     */
    private int fromCameraCacheMaxLength;
    /**
     * When false, every decoded bitmap is passed through makeWhiteBGImage before use.
     */
    private boolean isJpegFormat;

    /**
     * Ticked when a combine starts and tocked in onPhotoSaveComplete in debug builds, so it spans
     * combine plus save.
     */
    private HandyProfiler timeToSave = new HandyProfiler(LOG);

	  /**
	   * Stops a second confirmation dialog from opening on top of the first; cleared by the
	   * dialogs' dismiss listeners and at the end of the beauty exit animation.
	   */
	  boolean isFinishAlertShowing = false; 
    /**
     * Read from the EXIF data of the input Uri in copyOriginal and written as the EXIF location on
     * every save.
     */
    private ExifLocation gpsLocation;


    /**
     * Each value carries the string resource that showErrorDialog displays; SUCCEEDED carries 0
     * and has no message.
     */
    public enum InitPhotoResultType {
        SUCCEEDED(0),
        CANNOT_LOAD_FROM_FILE(R.string.photo_load_error),
        BELOW_MINIMUM_SIZE(R.string.crop_limited_px),
        ;
        public final int errResId;
        private InitPhotoResultType(int errResID) {
            this.errResId = errResID;
        }
    }

    /**
     * Builds EditParam from the caller's own intent with the new input Uri and input type, forces
     * EDIT mode, and sets the camera launch type to NULL or ROOT depending on the stored home
     * flag.
     */
    public static void startActivity(Activity activity, Uri fromUri, PhotoInputType photoInputType) {
        Intent intent = activity.getIntent();
        EditParam editParam = new EditParam.Builder(activity, intent)
                                           .setInputImageUri(fromUri)
                                           .setPhotoInputType(photoInputType)
                                           .build();
        editParam.cameraParam.setCameraLaunchType(BasicPreferenceAsyncImpl.instance().getUseHomeFlag() ? CameraLaunchType.NULL : CameraLaunchType.ROOT);
        editParam.editMode = EditMode.EDIT;
        startActivity(activity, editParam);
    }

    /**
     * The parameter travels as the "edit" extra, which getEditParam(Intent) reads back.
     */
    public static void startActivity(Activity owner, EditParam editParam) {
        Intent intent = new Intent(owner, EditActivity.class);
        intent.putExtra("edit", editParam);
        owner.startActivity(intent);
    }

    @Override
    public Bus getBus() {
        return bus;
    }

    @Override
    public void update(Dialog dialog) {
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); // getting the current values

        p.gravity = Gravity.TOP;

        p.y = (editFragment.getEditModel().getDecoAreaSize().height / 2) - GraphicUtils.dipsToPixels(55f);
    }

    @Override
    public Bundle saveStateByConfigChanged() {
        if (editFragment == null) {
            return null;
        } else {
            return editFragment.saveStateByConfigChanged();
        }
    }

    @Override
    public void restoreStateByConfigChanged() {
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (editFragment != null && editFragment.onKeyUp(keyCode, event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (editFragment != null && editFragment.onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_activity);
        // Paired with decreaseEditedCount in onDestroy so that the count tracks live edit screens.
        ResourceCleanerService.instance().increaseEditedCount();
        CameraResetHolder.INSTANCE.setReset(true);
        GlobalProfileHelper.INSTANCE.tock("ImageDecoActivity.onCreate");
        this.editParam = getEditParam(getIntent());

        // The operator receives savedInstanceState, which matches its own onSaveState call in
        // onSaveInstanceState.
        photoBitmapOperator = new PhotoBitmapOperatorImpl(this, editParam.isExternalRequest(), savedInstanceState);
        photoBitmapOperator.setImageCaptureUriFromExternalApp(editParam.getCaptureUriFromExternalApp());

        renderer = (FilterOasisRenderer) findViewById(R.id.renderer);

        if (savedInstanceState == null) {
            // first create
            editParam.photoInputType.sendNStat();

            beautyModel = new BeautyModel();

            firstCreateTime = System.currentTimeMillis();

            // Collage edits skip single-image loading and open the edit fragment at once; storage
            // permission is checked only when a collage Uri list was supplied.
            if (editParam.getEditMode() == EditMode.COLLAGE) {
                // 바로 edit로 넘어옴
                if ((editParam.collageUriList != null) && !PermissionHelper.checkOnlyPermission(this, PermissionHelper.Entry.EDIT)) {
                    showErrorNoPermission(R.string.alert_permission_storage);
                    return;
                }
                showEditFragment();
            } else {
                loadImage();
            }

            // Edit Activity가 시작된 이후에는 Grid 위치를 초기화한다.
            FrameTabType.resetGridYPosition();
            StampTabType.resetGridYPosition();

            CommonEventDispatcher.instance().onEntryActivityReady(this);
        } else {
            // On restore a missing permission ends the screen through a dialog instead of
            // reloading files.
            if (!PermissionHelper.checkOnlyPermission(this, PermissionHelper.Entry.EDIT)) {
                showErrorNoPermission(R.string.alert_permission_edit_exit);
                return;
            }

            // restore from saved state
            editFragment = (EditFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_EDIT);
            // Without a re-attached edit fragment nothing can be restored, so the load error
            // dialog is shown and its button finishes.
            if (editFragment == null) {
                showErrorDialog(InitPhotoResultType.CANNOT_LOAD_FROM_FILE);
                return;
            }


            editParam.inputImageUri = savedInstanceState.getParcelable(KEY_INPUT_URI);
            firstCreateTime = savedInstanceState.getLong(KEY_CREATE_TIME, 0);
            gpsLocation = savedInstanceState.getParcelable(KEY_LOCATION);
            beautyModel = savedInstanceState.getParcelable(KEY_BEAUTY_MODEL);
            fromCameraCacheMaxLength = savedInstanceState.getInt(KEY_FROM_CAMERA_CACHE_MAX_LENGTH);
            isJpegFormat = savedInstanceState.getBoolean(KEY_IS_JPEG_FORMAT);

            // Collage state lives in the edit fragment, so only single-photo edits reload
            // cropSourceImage and the beauty state here.
            if (editParam.getEditMode() != EditMode.COLLAGE) {
                fragmentState = (FragmentState) savedInstanceState.getSerializable(FRAMGENT_STATE);
                isChangeOriginal = savedInstanceState.getBoolean(KEY_CHANGE_ORIGINAL);
                if (isChangeOriginal) {
                    // beauty로 수정된 상태면 beauty가 끝난 이미지 출력.
                    cropSourceImage = loadBeautyImageSync();
                } else {
                    cropSourceImage = loadImageSync();
                }

                // Either temp decode can return null, for example when the file is missing, and
                // the screen then closes through the error dialog.
                if (cropSourceImage == null) {
                    showErrorDialog(InitPhotoResultType.CANNOT_LOAD_FROM_FILE);
                    return;
                }
                beautyFragment = (BeautyFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_BEAUTY);
                // The beauty source is re-supplied only when the beauty fragment still exists and
                // the saved state says it was showing.
                if ((beautyFragment != null) && (fragmentState == FragmentState.BEAUTY)) {
                    // reattached beauty fragment gets its source image from the temp file
                    Bitmap beautySrc = loadBeautySourceImageSync();
                    initBeautyFragment(beautySrc);
                }
            }
        }
    }

    /**
     * Hides the editing container and shows a dialog that cannot be cancelled, so the only way out
     * is the button that finishes.
     */
    private void showErrorNoPermission(int messageResId) {
        findViewById(R.id.edit_main_container).setVisibility(View.INVISIBLE);
        new CustomAlertDialog.Builder(this)
                .contentText(messageResId)
                .positiveText(R.string.ok)
                .positiveStyle(StyleGuide.RED)
                .positiveListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).cancelable(false)
                .show();
    }

    /**
     * Used on the cache path, where the photo is already on screen; the temp copy and EXIF
     * location are still needed for later saves, and a failure shows the load error dialog that
     * finishes the screen.
     */
    private void copyOriginalAsync() {
        HandyAsyncTaskEx<Void> task = new HandyAsyncTaskEx<Void>(new HandyAsyncCommandEx<Void, Void>() {
            @Override
            public boolean executeExceptionSafely() throws Exception {
                copyOriginal();
                return true;
            }

            @Override
            public void onResult(boolean result, Exception exception) {
                if (!result) {
                    LOG.warn(exception);
                    showImageLoadError();
                }
            }
        });
        task.executeOnExecutor(ThreadingPolicy.SAVE_IO_EXECUTOR);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        Glide.get(this).clearMemory();
        isPaused = false;
        super.onResume();

        if (editParam.startEditType.isFilter()) {
            GlobalProfileHelper.INSTANCE.tock("render EditActivity");
        }

        renderer.setVisibility(View.VISIBLE);
        renderer.onResume();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (editFragment != null) {
            if (editFragment.getToolTipCtrl() != null) {
                editFragment.getToolTipCtrl().hideAll();
            }
            if (beautyFragment != null && beautyFragment.getToolTipCtrl() != null) {
                beautyFragment.getToolTipCtrl().hideAll();
            }
        }
    }

    @Override
    protected void onPause() {
        isPaused = true;
        super.onPause();
        renderer.onPause();
        renderer.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_INPUT_URI, editParam.inputImageUri);
        outState.putParcelable(KEY_BEAUTY_MODEL, beautyModel);
        outState.putLong(KEY_CREATE_TIME, firstCreateTime);
        outState.putSerializable(FRAMGENT_STATE, fragmentState);
        outState.putParcelable(KEY_LOCATION, gpsLocation);
        outState.putInt(KEY_FROM_CAMERA_CACHE_MAX_LENGTH, fromCameraCacheMaxLength);
        outState.putBoolean(KEY_IS_JPEG_FORMAT, isJpegFormat);
        photoBitmapOperator.onSaveState(outState);

        if (isChangeOriginal) {
            outState.putBoolean(KEY_CHANGE_ORIGINAL, true);

            // beauty가 적용된 이미지를 임시 파일로 저장한다.
            final Bitmap bitmap = getCropSourceImage();
            final String filePath = EditTempUtil.getTempRoot() + BEAUTY_TEMP_FILE_NAME;

            HandyAsyncTaskEx<Void> task = new HandyAsyncTaskEx<Void>(new HandyAsyncCommandEx<Boolean, Void>() {
                @Override
                public boolean executeExceptionSafely() throws Exception {
                    long started = System.currentTimeMillis();
                    EditImageUtil.saveImage(filePath, bitmap);
                    LOG.debug("save image duration: " + (System.currentTimeMillis() - started));
                    return false;
                }
                @Override
                public void onResult(boolean result, Exception exception) {
                    // do nothing
                }
            });

            task.executeOnExecutor(ThreadingPolicy.SAVE_IO_EXECUTOR);
        }
    }

    @Override
    protected void onDestroy() {
        ELog.d("main -- onDestroy");
        cropSourceImage = null;
        cropImage = null;

        EditImageCache.clear();
        ResourceCleanerService.instance().decreaseEditedCount();
        super.onDestroy();

    }

    /**
     * Returns null while paused or before the edit fragment exists, so callers must check for
     * null.
     */
    public EditUIChanger getEditUIChanger() {
        if (isPaused || editFragment == null) {
            return null;
        } else {
            return editFragment.getEditUiChanger();
        }
    }

    /**
     * Lazily fills editParam from the launching intent.
     */
    public EditParam getEditParam() {
        if (editParam == null) {
            editParam = getEditParam(getIntent());
        }
        return editParam;
    }

    /**
     * Assigns the field as a side effect; when the "edit" extra is missing it builds a fresh
     * EditParam from the raw intent.
     */
    private EditParam getEditParam(Intent intent) {
        editParam = intent.getParcelableExtra("edit");
        if (editParam != null) {
            return editParam;
        }

        return new EditParam(new EditParam.Builder(this, intent));
    }

    /**
     * Blocks until SaveTaskAdjuster reports the camera save ready, then copies the input into the
     * temp original file named by firstCreateTime and reads its GPS EXIF location. IOExceptions
     * propagate to the calling task.
     */
    private void copyOriginal() throws IOException {
        HandyProfiler profiler = new HandyProfiler(GlobalProfileHelper.INSTANCE.LOG);

        // wait until save ready
        SaveTaskAdjuster.INSTANCE.waitUntilSaveReady(editParam);
        // For camera input the Uri saved by the camera flow replaces the input Uri and is cleared,
        // so it is taken only once.
        if (editParam.photoInputType.isCamera()) {
            editParam.inputImageUri = SaveTaskAdjuster.INSTANCE.savedUri; // 카메라에서 넣어준 정보를 설정해준다.
            SaveTaskAdjuster.INSTANCE.savedUri = null;
        }
        Uri uri = editParam.getInputImageUri();
        InputStream in = null;
        OutputStream out = null;

        int size = 0;

        // save original
        profiler.tick();
        File root = EditTempUtil.getTempRoot();
        root.mkdirs();

        try {
            in = getContentResolver().openInputStream(uri);
            File file = EditTempUtil.getOriginalImagePath(firstCreateTime);
            out = new FileOutputStream(file);
            LOG.debug("original file saved: " + file);

            byte[] bytes = new byte[1024];
            int len;

            // Copies in 1024-byte chunks until read returns no more bytes; size totals the bytes
            // copied and is only logged.
            while ((len = in.read(bytes)) > 0) {
                out.write(bytes, 0, len);
                size += len;
            }
        } finally {
            IOUtils.close(in);
            IOUtils.close(out);
        }

        gpsLocation = ExifHelper.getExifLocationFromUri(getContentResolver(), uri);
        profiler.tockWithDebug("EditActivity.copyOriginal size: " + size);
    }

    /**
     * File Uri of the temp copy written by copyOriginal; every later decode of the original goes
     * through it.
     */
    private Uri getOriginalUri() {
        File file = EditTempUtil.getOriginalImagePath(firstCreateTime);
        return Uri.fromFile(file);
    }

    /**
     * 원본 이미지를 동기로 로딩한다.
     */
    private Bitmap loadImageSync() {
        HandyProfiler profiler = new HandyProfiler(LOG);
        try {
            Bitmap bitmap = null;

            profiler.tick();
            int maxLength = DeviceStrategy.getCropSourceMax(this);
            if (fromCameraCacheMaxLength != 0) {
                maxLength = fromCameraCacheMaxLength;
            }
            bitmap = ImageLoader.loadBitmap(getContentResolver(), getOriginalUri(), 640, maxLength);
            if (!isJpegFormat) {
                bitmap = ImageLoader.makeWhiteBGImage(bitmap);
            }
            // A bitmap with no config is copied to a mutable ARGB_8888 bitmap, as prepareImages
            // also does.
            if (bitmap.getConfig() == null) {
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            profiler.tockWithDebug("loadImageSync completed");
        }

        return null;
    }

    /**
     * BeautyImage를 동기로 로딩한다.
     * 이미 save된 된 리소스파일을 사용한다.
     */
    private Bitmap loadBeautySourceImageSync() {
        Bitmap bitmap;
        try {
            String filePath = EditTempUtil.getTempRoot() + BEAUTY_SOURCE_TEMP_FILE_NAME;
            bitmap = BitmapFactory.decodeFile(filePath);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * BeautyImage를 동기로 로딩한다.
     * 이미 save된 된 리소스파일을 사용한다.
     */
    private Bitmap loadBeautyImageSync() {
        Bitmap bitmap;
        try {
            String filePath = EditTempUtil.getTempRoot() + BEAUTY_TEMP_FILE_NAME;
            bitmap = BitmapFactory.decodeFile(filePath);
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }

	/**
	 * Returns at once when permission is missing; onRequestPermissionsResult calls this again
	 * after a grant.
	 */
	private void loadImage() {
        if (!PermissionHelper.checkPermission(PermissionHelper.Entry.EDIT, this)) {
            return;
        }
        final HandyProfiler imageLoadProfiler = new HandyProfiler(LOG);
        imageLoadProfiler.tick();
        // A bitmap in the cache lets the screen open without waiting for the temp copy, which is
        // then made in the background.
        Bitmap bitmap = EditImageCache.pop(); // NOTE: bitmap can be null
        final Uri uri = editParam.getInputImageUri();
        if (bitmap != null) {
            // Camera output counts as JPEG, and its size is kept in fromCameraCacheMaxLength for
            // restore.
            if (editParam.photoInputType.isCamera()) {
                isJpegFormat = true;
                fromCameraCacheMaxLength = Math.max(bitmap.getWidth(), bitmap.getHeight());
            } else {
                isJpegFormat = Util.isJpegFormat(getContentResolver(), uri);
            }
            if (!isJpegFormat) {
                bitmap = ImageLoader.makeWhiteBGImage(bitmap);
            }

            prepareImages(bitmap);
            imageLoadProfiler.tockWithDebug("load image from cache, size is " + cropSourceImage.getWidth() + ", " + cropSourceImage.getHeight());
            showEditFragment();
            copyOriginalAsync();
        } else {
            // Slow path behind a progress dialog that cannot be cancelled: copy first, then detect
            // the format on the input Uri and decode the temp copy at the device maximum.
            SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(this, new HandyAsyncCommandEx<Boolean, Void>() {
                @Override
                public boolean executeExceptionSafely() throws Exception {
                    copyOriginal();
                    isJpegFormat = Util.isJpegFormat(getContentResolver(), editParam.getInputImageUri());
                    boolean result = false;
                    Bitmap bitmap = ImageLoader.loadBitmap(getContentResolver(), getOriginalUri(), 640, DeviceStrategy.getCropSourceMax(EditActivity.this));
                    if(bitmap != null){
                        if (!isJpegFormat) {
                            bitmap = ImageLoader.makeWhiteBGImage(bitmap);
                        }
                        prepareImages(bitmap);
                        if (cropSourceImage != null) {
                            result = true;
                        }
                    }
                    return result;
                }

                @Override
                public void onResult(boolean result, Exception exception) {
                    // Failure covers both a false result and an exception thrown in the task.
                    if (!result || cropSourceImage == null) {
                        showErrorDialog(InitPhotoResultType.CANNOT_LOAD_FROM_FILE);
                        return;
                    }

                    // A load that finishes after the screen was paused finishes the activity
                    // instead of committing a fragment.
                    if (isPaused) {
                        finish();
                    } else {
                        imageLoadProfiler.tockWithDebug("load image from uri, size is " + cropSourceImage.getWidth() + ", " + cropSourceImage.getHeight());
                        showEditFragment();
                    }
                }
            });
            task.setCancelable(false);
            task.executeOnExecutor(ThreadingPolicy.SAVE_IO_EXECUTOR);
        }
    }

    /**
     * Ensures cropSourceImage has a config and gives cropImage its own mutable copy, so edits to
     * cropImage leave cropSourceImage untouched.
     */
    private void prepareImages(Bitmap bitmap) {
        Bitmap.Config config = bitmap.getConfig();
        cropSourceImage = config == null ? bitmap.copy(Bitmap.Config.ARGB_8888, true) : bitmap;
        cropImage = cropSourceImage.copy(cropSourceImage.getConfig(), true);
    }

    public Bitmap getCropSourceImage() {
        return cropSourceImage;
    }

    public void setCropImage(Bitmap cropImage) {
        this.cropImage = cropImage;
    }

    public Bitmap getCropImage() {
        return cropImage;
    }

    /**
     * Reports the ORIGINAL filter until the edit fragment exists.
     */
    public FilterTypeHolder getCurrentFilter() {
        if (editFragment == null) {
            return new FilterTypeHolder(FilterModel.ORIGINAL);
        }
        return editFragment.getFilterCtrl().getCurrentFilterHolder();
    }

    /**
     * Decodes the temp copy again on each call at the maximum edit size, flattening non-JPEG
     * input; after beauty it returns cropSourceImage itself. An IOException yields null.
     */
    public Bitmap getOriginalImage() {
        Bitmap bitmap = null;
        if (isChangeOriginal) {
            bitmap = cropSourceImage;
        } else {
            try {
                bitmap = ImageLoader.loadBitmap(getContentResolver(), getOriginalUri(), 640, DeviceStrategy.strategy.getMaxEditSize(), !isJpegFormat);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    @Override
    public Bitmap getSavedPhotoImage() {
        return savedImage;
    }

    public boolean isChangeOriginal() {
        return isChangeOriginal;
    }

    /**
     * The change lands SAVE_DIALOG_DELAY (500 ms) later, so code that needs the state at once
     * assigns the field directly; for example after hideBeauty the state stays RUNNING for 500 ms,
     * which blocks loadingAndBeauty.
     */
    public void setFragmentState(final FragmentState fragmentState) {
        DelayedRunner.runDelayed(new Runnable() {

            @Override
            public void run() {
                EditActivity.this.fragmentState = fragmentState;
            }

        }, SAVE_DIALOG_DELAY);
    }

    @Override
    public void onBackPressed() {
        if (editFragment == null) {
            super.onBackPressed();
        } else if (fragmentState == FragmentState.BEAUTY) {
            // After recreation the field may be null while the fragment still exists, so it is
            // looked up by tag; with no fragment the default back runs.
            if (beautyFragment == null) {
                beautyFragment = (BeautyFragment)getSupportFragmentManager().findFragmentByTag(FRAGMENT_BEAUTY);
                if (beautyFragment == null) {
                    super.onBackPressed();
                    return;
                }
            }
            if (beautyFragment.onBackPressed()) {
                hideBeauty(beautyFragment.isModifiedByUser());
            }
        } else {
            ShareFragment shareFragment = (ShareFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_SHARE);
            if (shareFragment != null) {
                ShareMoreFragment shareMoreFragment = (ShareMoreFragment) getSupportFragmentManager().findFragmentByTag("ShareMoreFragment");
                if (shareMoreFragment != null) {
                    shareMoreFragment.onBackPressed();
                } else {
                    shareFragment.onBackPressed();
                }
            } else {
                if (editFragment.onBackPressed()) {
                    finishDecoWithAlert();
                }
            }
        }
    }

    public EditFragment getEditFragment() {
    	return editFragment;
    }

    /**
     * Acts only from EDIT and sets RUNNING at once to block re-entry. The background step builds
     * the beauty source image and writes it to the source temp file so that a restore can
     * re-supply it.
     */
    public void loadingAndBeauty() {
        if(fragmentState == FragmentState.EDIT){
            fragmentState = FragmentState.RUNNING;

            SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(this, new HandyAsyncCommandEx<Boolean, Void>() {
                Bitmap beautySourceImage;
                @Override
                public boolean executeExceptionSafely() throws Exception {
                    boolean isTransformed = editFragment.getPhotoTransformer().isEdited();
                    // A transformed photo is rebuilt from the original in CROP mode; otherwise
                    // cropSourceImage is used, passed to scaleBitmap with 1280 when its longer
                    // side exceeds 1280 (a 4000x3000 image is scaled, a 1280x960 image is used as
                    // is).
                    if (isTransformed) {
                        Bitmap originalBitmap = getOriginalPhotoImage();
                        beautySourceImage = editFragment.getCombineImage(originalBitmap, CombineMode.CROP);
                    } else {
                        int bitmapSize = Math.max(cropSourceImage.getWidth(), cropSourceImage.getHeight());
                        if (bitmapSize > 1280) {
                            beautySourceImage = ImageLoader.scaleBitmap(cropSourceImage, 1280);
                        } else {
                            beautySourceImage = cropSourceImage;
                        }
                    }

                    if(beautySourceImage != null){
                      String filePath = EditTempUtil.getTempRoot() + BEAUTY_SOURCE_TEMP_FILE_NAME;
                      long started = System.currentTimeMillis();
                      EditImageUtil.saveImage(filePath, beautySourceImage);
                      LOG.debug("save image duration: " + (System.currentTimeMillis() - started));
                    }

                    return beautySourceImage != null;
                }

                @Override
                public void onResult(boolean result, Exception exception) {
                    // On failure the error dialog is shown and the state goes back to EDIT so that
                    // beauty can be entered again.
                    if (!result) {
                        showErrorDialog(InitPhotoResultType.CANNOT_LOAD_FROM_FILE);
                        fragmentState = FragmentState.EDIT;
                        return;
                    }

                    // The beauty model records the filter and a copy of the fx model that are
                    // current when beauty is entered.
                    beautyModel.filterTypeHolder = getCurrentFilter();
                    beautyModel.fx2Model = new Fx2Model(editFragment.getFilterHandler().getFx2Model());

                    beautyFragment = new BeautyFragment();
                    initBeautyFragment(beautySourceImage);
                    showBeautyFragment();
                }
            }, EditActivity.this);
            task.setCancelable(false);
            task.executeOnExecutor(ThreadingPolicy.SAVE_IO_EXECUTOR);
        }
    }

    /**
     * Creates the edit fragment only once and adds it under FRAGMENT_EDIT; an exception from the
     * transaction is logged and the fragment is not shown.
     */
    public void showEditFragment() {
        if (editFragment == null) {
            editFragment = new EditFragment();
        }
        try {
          getSupportFragmentManager().beginTransaction()
          .add(R.id.edit_main_container, editFragment, FRAGMENT_EDIT)
          .commit();
        } catch (Exception e) {
          LOG.warn(e);
        }
    }

    /**
     * Expects beautyFragment to be set already.
     */
    public void initBeautyFragment(Bitmap sourceImg) {
        beautyFragment.setBeautySourceImage(sourceImg);
    }

    public RectF getPreviewRect() {
        return editFragment.getPreviewRect();
    }

    /**
     * Adds the beauty fragment to the back stack so that hideBeauty can remove it with
     * popBackStack; it also marks beauty as entered and turns off its new mark. On an exception
     * the state is set back to EDIT, after the same delay.
     */
    public void showBeautyFragment() {
        try {
            setFragmentState(FragmentState.BEAUTY);
            getSupportFragmentManager().beginTransaction()
                                       .setCustomAnimations(R.anim.slide_up, 0, 0, R.anim.slide_down)
                                       .add(R.id.edit_main_container, beautyFragment, FRAGMENT_BEAUTY)
                                       .addToBackStack(null)
                                       .commit();
            AppPreferenceAsyncImpl.instance().setBeautyEntered(true);
            EditUIChanger.setGnbNewMarkEnable(EditActivity.this, NewMarkType.BEAUTY, false);
        } catch (Exception e) {
            LOG.warn(e);
            setFragmentState(FragmentState.EDIT);
        }
    }

    /**
     * Acts only in BEAUTY and holds RUNNING until the exit animation ends. When confirmation is
     * requested and the beauty fragment reports edits, a dialog asks first; choosing negative or
     * cancelling restores BEAUTY.
     */
    public void hideBeauty(boolean isConfirmNeeded) {
        if (fragmentState == FragmentState.BEAUTY) {
            fragmentState = FragmentState.RUNNING;
            final EndAnimatorListener listener = new EndAnimatorListener() {
                // If the animation ends while paused, the state returns to BEAUTY and the fragment
                // stays; otherwise the fragment is popped and EDIT follows after the delay.
                @Override
                public void onAnimationEnd(Animator animation) {
            				isFinishAlertShowing = false;
                    if (isPaused) {
                        fragmentState = FragmentState.BEAUTY;
                    } else {
                        beautyFragment = null;
                        getSupportFragmentManager().popBackStack();
                        setFragmentState(FragmentState.EDIT);
                    }
                }
            };
            if (isConfirmNeeded && beautyFragment.isEdited()) {
                if (isFinishAlertShowing) {
                	  LOG.warn("== isFinishAlertShowing ==");
                  } else {
        					isFinishAlertShowing = true;
                    new CustomAlertDialog.Builder(this)
                                         .contentText(R.string.beauty_cancel)
                                         .positiveText(R.string.alert_cancel_message_positive)
                                         .positiveStyle(StyleGuide.RED)
                                         .positiveListener(new DialogInterface.OnClickListener() {
                                             @Override
                                             public void onClick(DialogInterface dialog, int which) {
                                                 beautyFragment.beautyEndAnimation(listener);
                                             }
                                         })
                                         .negativeText(R.string.alert_common_cancel)
                                         .negativeListener(new DialogInterface.OnClickListener() {
                                             @Override
                                             public void onClick(DialogInterface dialog, int which) {
                                                 fragmentState = FragmentState.BEAUTY;
                                             }
                                         })
                                         .onDismissListener(new DialogInterface.OnDismissListener() {
          													 @Override
          													 public void onDismiss(DialogInterface dialog) {
          													     isFinishAlertShowing = false;
          													 }
          												 })
          												.onCancelListener(new DialogInterface.OnCancelListener() {
          													 @Override
          													 public void onCancel(DialogInterface dialog) {
          														  fragmentState = FragmentState.BEAUTY;
          													 }
          												 })
                                         .show();
                  }
            } else {
                beautyFragment.beautyEndAnimation(listener);
            }
        }
    }

    /**
     * False before a model exists; otherwise the model's isEdited flag, which combineBeautyImage
     * sets and nextBtnClickAction clears.
     */
    public boolean isBeautyDecorated() {
        if (beautyModel == null) {
            return false;
        }
        return beautyModel.isEdited;
    }

    /**
     * The OK button finishes the activity, so every caller of this dialog ends the screen.
     */
    public void showErrorDialog(InitPhotoResultType type) {
        new CustomAlertDialog.Builder(this)
                .contentText(type.errResId)
                .positiveText(R.string.ok)
                .positiveListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Acts only in BEAUTY; the old working bitmaps are released before the beauty fragment builds
     * the combined image, which becomes the new cropSourceImage.
     */
    public void combineBeautyImage() {
        if (fragmentState != FragmentState.BEAUTY) {
            return;
        }

        fragmentState = FragmentState.RUNNING;
        beautyFragment.showSaveProgress();
        timeToSave.tick();

        HandyAsyncTaskEx<Void> task = new HandyAsyncTaskEx<Void>(new HandyAsyncCommandEx<Boolean, Void>() {

            @Override
            public boolean executeExceptionSafely() {

                HandyProfiler profiler = new HandyProfiler(LOG);

                boolean result = false;

                try {
                    cropImage = null;
                    cropSourceImage = null;
                    cropSourceImage = beautyFragment.getCombineImage();

                    return (cropSourceImage != null);
                } finally {
                    profiler.tockWithDebug("=== combine === " + result);
                }

            }

            @Override
            public void onResult(boolean result, Exception exception) {
                beautyFragment.dismissSaveProgress();
                if (!result || cropSourceImage == null) {
                    LOG.warn("fail to save : " + exception);
                    showImageLoadError();
                } else {
                    // The state is put back to BEAUTY so that the guard in hideBeauty passes, and
                    // false skips its confirmation; cropImage stays null after this.
                    editFragment.changeBitmap(cropSourceImage);
                    fragmentState = FragmentState.BEAUTY;
                    hideBeauty(false);
                    isChangeOriginal = beautyModel.isEdited = true;
                }
            }

        });

        task.executeOnExecutor(ThreadingPolicy.SAVE_IO_EXECUTOR);
    }

    /**
     * When the internal save already exists and nothing changed, the operator gets a null bitmap
     * and only the save step runs; otherwise the status dialog is shown and a combine runs first.
     */
    public void combineAndSaveImage() {
        if (photoBitmapOperator.isInternalEditSaved() && !isChanged()) {
            ExifInfo exifInfo = new ExifInfo();
            exifInfo.location = gpsLocation; // EXIF용 Location은 Original기준으로 한다.
            photoBitmapOperator.saveEditedAsync(null, this, exifInfo, editParam.ableToSaveImage);
            return;
        }

        showStatusChangeDialog();
        timeToSave.tick();

        HandyAsyncTaskEx<Void> task = new HandyAsyncTaskEx<Void>(new HandyAsyncCommandEx<Boolean, Void>() {

            private boolean removedOriginal;

            @Override
            public boolean executeExceptionSafely() {
                HandyProfiler profiler = new HandyProfiler(LOG);

                removedOriginal = false;

                try {
                    Bitmap originalBitmap = getOriginalPhotoImage();

                    // A missing original is reported like any save failure, but removedOriginal
                    // keeps the next button disabled afterwards.
                    if (originalBitmap == null) {
                        // original 이미지를 읽을 수 없으면 다른 save오류 처럼 처리를 해준다.
                        removedOriginal = true;
                        throw new SaveException(SaveException.Type.CANNOT_LOAD_IMAGE);
                    }

                    // Combines the full original with the edits in DEFAULT mode; a null result
                    // becomes CANNOT_BUILD_IMAGE.
                    savedImage = editFragment.getCombineImage(originalBitmap, CombineMode.DEFAULT);
                    if (savedImage == null) {
                        throw new SaveException(SaveException.Type.CANNOT_BUILD_IMAGE);
                    }
                    editFragment.sendNClick();
                    return true;

                } finally {
                    profiler.tockWithDebug("=== combine === " + (savedImage != null));
                }
            }

            @Override
            public void onResult(boolean result, Exception exception) {
                if (!result) {
                    LOG.warn("fail to save : " + exception);
                    SaveException saveException = SaveException.build(result, exception);
                    showSaveError(saveException);

                    // The next button and overlap buttons are enabled again only when the original
                    // was still readable.
                    if (!removedOriginal) {
                        View nextBtn = findViewById(R.id.next_btn);
                        if (nextBtn != null) {
                            nextBtn.setClickable(true);
                            editFragment.setOverlapBtnVisibility(true, true);
                        }
                    }

                } else {
                    ExifInfo exifInfo = new ExifInfo();
                    exifInfo.location = gpsLocation; // EXIF용 Location은 Original기준으로 한다.
                    // On success the operator saves asynchronously and reports through
                    // onPhotoSaveComplete.
                    photoBitmapOperator.saveEditedAsync(savedImage, EditActivity.this, exifInfo, editParam.ableToSaveImage);
                }
            }

        });

        task.executeOnExecutor(ThreadingPolicy.SAVE_IO_EXECUTOR);
    }

    /**
     * Closes the status dialog at once (a delay of -1), sends a warning log, then shows the
     * exception message with only an OK button.
     */
    public void showSaveError(SaveException saveException) {
        dismissStatusChangeDialog(-1, -1, 0, 0, null);
        NeloLogHelper.sendWarn(saveException);
        new CustomAlertDialog.Builder(this)
                            .contentText(saveException.getMessage())
                            .positiveText(R.string.ok)
                            .show();
    }

    public void showImageLoadError() {
        showErrorDialog(InitPhotoResultType.CANNOT_LOAD_FROM_FILE);
    }

    public BeautyModel getBeautyModel() {
        return beautyModel;
    }

  /**
   * Collage edits take their original from the edit fragment; single photos go through
   * getOriginalImage.
   */
  public Bitmap getOriginalPhotoImage() {
    return (editParam.getEditMode() == EditMode.COLLAGE) ? editFragment
        .getCollageOriginalImage() : getOriginalImage();
  }

  /**
   * Three exits: an external capture request returns the image, a caller that allows no share gets
   * RESULT_OK and the screen closes, otherwise the share screen opens if the share preference is
   * enabled.
   */
  public void nextBtnClickAction() {
    if (editParam.isCaptureRequestedFromExternalApp()) {
      ELog.d("== ImageDecoActivity.transferResult ==");
      final Intent intent = new Intent(this, CameraActivity.class);
      // Without an output Uri the saved internal photo is turned into a bitmap (makeBitmap is
      // given 51200) and put in the "data" extra; if that fails, a warning is shown but RESULT_OK
      // is still returned.
      if (editParam.getCaptureUriFromExternalApp() == null) {
        final String path = CameraImageCaptureHelper
            .getFilePathFromMediaUri(
                this.getContentResolver(),
                Uri.parse(this.photoBitmapOperator.getInternalPhotoPath()));
        final Bitmap bitmap = CameraImageCaptureHelper.makeBitmap(path,
            51200);

        if (bitmap != null) {
          intent.putExtra("data", bitmap);
        } else {
          CustomToastHelper.showWarn(this, R.string.exception_out_of_memory);
        }
      } else {
        intent.setData(editParam.getCaptureUriFromExternalApp());
      }
      this.setResultEx(Activity.RESULT_OK, intent);
      this.finish();
    } else {
      if (editParam.ableToGoToShare == false) {
        setResultEx(Activity.RESULT_OK, null);
        this.finish();
      } else {
        HandyPreference defaultPreferences = new HandyPreference(this,
            "prefShareActivity", MODE_PRIVATE);
        // default is true.
        if (defaultPreferences.getBoolean("prefShareEnabled", true)) {
          beautyModel.isEdited = false;
          showShareFragment();
        } else {
          setResult(Activity.RESULT_OK);
          finish();
        }
      }
    }
  }

    /**
     * Keeps resultCode in step with the result actually set.
     */
    void setResultEx(int resultCode, Intent intent) {
        this.resultCode = resultCode;
        setResult(resultCode, intent);
    }

    /**
     * The dialog cannot be cancelled and is placed by update before it is shown.
     */
    public void showStatusChangeDialog() {
        statusDialog = new StatusChangeDialog.Builder(this).setProgressBar(true).create();
        statusDialog.setCancelable(false);
        update(statusDialog);
        statusDialog.show();
    }

    /**
     * Does nothing before a dialog was shown. A delayTime of 0 or less dismisses at once; a
     * positive one re-shows the dialog with a message and icon, then dismisses after
     * STATUS_CHAGE_DIALOG_DELAY and passes reqCode to the listener.
     */
    private void dismissStatusChangeDialog(int reqCode,
            int delayTime, int stringResId,
            int iconResId, StatusChangeDialog.OnDialogDismissListener listener) {
        if (statusDialog != null) {
            if(delayTime <= 0) {
                statusDialog.setDelayMillsBeforeDismiss(0);
                statusDialog.dismiss();
            } else {
                statusDialog.show();
                statusDialog.setDelayMillsBeforeDismiss(STATUS_CHAGE_DIALOG_DELAY);
                statusDialog.setProgress(false);
                statusDialog.setMessage(stringResId);
                statusDialog.setIcon(iconResId);
                statusDialog.setOnDismissListener(listener);
                statusDialog.dismiss(reqCode);
            }
        }
    }

    private void showShareFragment() {
        // The share screen gets the saved Uri when anything was edited, otherwise the input Uri,
        // plus the deco area height for its preview.
        boolean isDecorated = isEdited() && (editParam.getEditMode() != EditMode.COLLAGE);

        Bundle bundle = new Bundle();
        bundle.putBoolean("share.const.isDecorated", isDecorated);
        bundle.putParcelable("share.const.savedPhotoPath", (isEdited() ? photoBitmapOperator.getSavedUri() : editParam.getInputImageUri()));
        bundle.putParcelable("share.const.inputPhotoPath", editParam.getInputImageUri());
        bundle.putInt("share.const.previewTop", 0);
        bundle.putInt("share.const.previewHeight", editFragment.getEditModel().getDecoAreaSize().height);

        ShareFragment newFragment = new ShareFragment();
        newFragment.setArguments(bundle);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.edit_main_container, newFragment, FRAGMENT_SHARE);
        ft.addToBackStack(FRAGMENT_SHARE);
        // State loss is allowed because this can run from a save callback.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onPhotoSaveComplete(SaveException saveException, int width, int height) {

        if(AppConfig.isDebug()){
            timeToSave.tockWithDebug(String.format("=== onPhotoSaveComplete (%s, %d*%d) ===", saveException, width, height));
        }
        View nextBtn = findViewById(R.id.next_btn);
        if (nextBtn != null) {
            nextBtn.setClickable(true);
        }

        StatusChangeDialog.OnDialogDismissListener listener = new StatusChangeDialog.OnDialogDismissListener() {
            @Override
            public void onDialogDimissed(int reqCode) {
                if(reqCode == REQ_STATUS_CHANGE_DIALOG) {
                    nextBtnClickAction();
                }
            }
        };

        // Without an external save the flow moves on at once; with one, a "saved" message is shown
        // and nextBtnClickAction runs from the dismiss listener.
        if(!handleErrorState(saveException)) {
            if(!photoBitmapOperator.isExternalEditSaved()) {
              dismissStatusChangeDialog(-1, -1, 0, 0, null);
              nextBtnClickAction();
            } else {
              dismissStatusChangeDialog(REQ_STATUS_CHANGE_DIALOG, SAVE_DIALOG_DELAY, R.string.alert_saved, R.drawable.alert_icon_check, listener);
            }

            // The current edit state is recorded so later isChanged calls compare against this
            // save, and the next button switches to the save image.
            editFragment.saveCurrentState();

            // 저장이되었으면 저장버튼으로 변경해준다.
            editFragment.getEditUiChanger().setNextBtnImgToSave(editFragment.buildSaveBtnVisible());
        }
    }

    /**
     * Returns true when an error was shown, telling the caller to stop.
     */
    private boolean handleErrorState(SaveException saveException) {
        if (saveException != null) {
            showSaveError(saveException);
            return true;
        }
        return false;
    }

    @Override
    public boolean isChanged() {
        if (editFragment == null) {
            return false;
        } else {
            return editFragment.isChanged();
        }
    }

    @Override
    public boolean isEdited() {
        return (editFragment.isEdited() || isChangeOriginal);
    }

    /**
     * Finishes at once when nothing was modified; otherwise asks for confirmation, where
     * confirming sets RESULT_CANCELED before finishing, and either choice is logged.
     */
    private void finishDecoWithAlert() {
        if (editFragment == null || !editFragment.isModifiedByUser()) {
            finish();
        } else if (isFinishAlertShowing) {
			  LOG.warn("== isFinishAlertShowing ==");
        } else {
    			isFinishAlertShowing = true;
            new CustomAlertDialog.Builder(this)
                                 .contentText(R.string.cancel_message)
                                 .positiveText(R.string.alert_cancel_message_positive)
                                 .positiveStyle(StyleGuide.RED)
                                 .positiveListener(new DialogInterface.OnClickListener() {
                                     @Override
                                     public void onClick(DialogInterface dialog, int which) {
                                         sendEvent(AREA_CODE, "editcancelok");
                                         setResultEx(Activity.RESULT_CANCELED, null);
                                         finish();
                                     }
                                 })
                                 .negativeText(R.string.alert_common_cancel)
                                 .negativeListener(new DialogInterface.OnClickListener() {
                                     @Override
                                     public void onClick(DialogInterface dialog, int which) {
                                         sendEvent(AREA_CODE, "editcancelno");
                                     }
                                 })
                                 .onDismissListener(new DialogInterface.OnDismissListener() {
  																	 @Override
  																	 public void onDismiss(DialogInterface dialog) {
  																	     isFinishAlertShowing = false;
  																	 }
                                 })
                                 .show();
	    }
    }

    /**
     * Events are tagged with the current edit mode.
     */
    public void sendEvent(String areaCode, String itemCode) {
        NStatHelper.sendEvent(editParam.getEditMode(), areaCode, itemCode);
    }

    public void sendEvent(String areaCode, String itemCode, String doc) {
        NStatHelper.sendEvent(editParam.getEditMode(), areaCode, itemCode, doc);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionHelper.Entry.EDIT.getRequestCode()) {
            new PermissionHelper.PermissionResultHandler(this, PermissionHelper.Entry.EDIT, grantResults)
                    .successAction(new Runnable() {
                        @Override
                        public void run() {
                            loadImage();
                        }
                    })
                    .failedAction(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    })
                    .run(editParam.ableToGoToHome);
        }
    }

    /**
     * Modes for getCombineImage: this class uses DEFAULT for the final save and CROP for the
     * beauty source.
     */
    public enum CombineMode {
        DEFAULT,
        PREVIEW,
        BEAUTY,
        CROP
    }
}
