/*
 * Hosts the gallery screens as fragments in one container: a folder list at the root, a photo list
 * pushed on the back stack, a pager ("end") view added on top of it, and info, preview and share
 * fragments above those. It observes the shared GalleryModel singleton. onCreate triggers the
 * load, the first update() runs initGallery once (guarded by isInited) to open the screen chosen
 * by the start mode, and later updates refresh every Refreshable child fragment. In collage mode a
 * bottom strip mirrors the CollageGalleryModel singleton's selection, which is saved and restored
 * with the instance state and cleared on destroy. Back-stack entry names double as fragment tags,
 * and getTag reads the topmost one to drive back handling, touch forwarding and bottom-bar
 * visibility.
 */
package jp.quatenex.linecamera.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.nstat.NstatFactory;
import jp.quatenex.common.android.utils.attribute.BackPressable;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.common.android.utils.helper.ThreadingPolicy;
import jp.quatenex.common.android.utils.util.DeviceUtils;
import jp.quatenex.common.android.utils.util.NetworkUtils;
import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.param.CameraParam;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.gtm.GTMPreference;
import jp.quatenex.linecamera.android.common.helper.BaseActivityHelper;
import jp.quatenex.linecamera.android.common.preference.GalleryPreference;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.SkinHelper;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.util.PermissionHelper;
import jp.quatenex.linecamera.android.crop.helper.CameraResultChainHelper;
import jp.quatenex.linecamera.android.edit.model.HistoryType;
import jp.quatenex.linecamera.android.gallery.animation.ZoomAnimationCtrl;
import jp.quatenex.linecamera.android.gallery.attribute.Refreshable;
import jp.quatenex.linecamera.android.gallery.enums.GalleryType;
import jp.quatenex.linecamera.android.gallery.enums.StartMode;
import jp.quatenex.linecamera.android.gallery.fragment.FolderListFragment;
import jp.quatenex.linecamera.android.gallery.fragment.InfoFragment;
import jp.quatenex.linecamera.android.gallery.fragment.PhotoListFragment;
import jp.quatenex.linecamera.android.gallery.fragment.PhotoPagerFragment;
import jp.quatenex.linecamera.android.gallery.media.MediaItem;
import jp.quatenex.linecamera.android.gallery.media.MediaSet;
import jp.quatenex.linecamera.android.gallery.model.CollageGalleryModel;
import jp.quatenex.linecamera.android.gallery.model.GalleryModel;
import jp.quatenex.linecamera.android.gallery.model.GalleryPosition;
import jp.quatenex.linecamera.android.gallery.view.ImageHorizontalScrollView;
import jp.quatenex.linecamera.android.resource.dao.HistoryDao;
import jp.quatenex.linecamera.android.share.Fragment.ShareFragment;
import jp.quatenex.linecamera.android.share.Fragment.ShareMoreFragment;
import jp.quatenex.linecamera.android.share.Fragment.VideoShareFragment;

/**
 * 갤러리 메인 액티비티.
 */
public class LineGalleryActivity extends FragmentActivity implements Observer, ShareFragment.ShareImage {  

    /**
     * Passed together with NCLICK_AREA_CODE_PHT to NstatFactory.click in deleteFile, once per
     * confirmed delete.
     */
    private static final String NCLICK_AREA_CODE_DELETEBTN = "deletebtn";
    private static final String NCLICK_AREA_CODE_PHT = "pht";

    /**
     * Used only for the debug line in update().
     */
    private LogObject LOG = new LogObject("Gallery");

    /**
     * Captured at construction; it is the same singleton that other methods fetch again through
     * GalleryModel.getInstance().
     */
    private GalleryModel model = GalleryModel.getInstance();

    /**
     * Stays NONE when the intent has no "gallery.const.startMode" extra. It picks the first screen
     * in initGallery, and SAVED also makes back at the root and cancel write the gallery position.
     */
    private StartMode startMode = StartMode.NONE;

    /**
     * When true, finish() applies the custom exit transition; cancel(position, true) clears it
     * first.
     */
    private boolean isStartWithAnimation = false;
    /**
     * Read from the "camera" extra and forwarded to the pager fragment only when non-null.
     */
    private CameraParam cameraParam;
    /**
     * Receives onCreate, onResume, onPause and onDestroy from the matching lifecycle methods.
     */
    private BaseActivityHelper baseActivityHelper = new BaseActivityHelper(this, true);
    /**
     * Set when the permission result chose the settings action, so the next onStart reloads the
     * model if permission is now granted; every onStart resets it.
     */
    private boolean goSettings;

    /**
     * Read from the "gallaryType" extra; initData calls isMultiSelect on it and switches on it, so
     * the launching intent must supply it.
     */
    private GalleryType galleryType;
    private boolean isHideExtraButton;
    private boolean admobEnabled;
    private boolean isPhotoStamp;
    private boolean isFromCamera;
    private boolean isDirectOpen;
    /**
     * Stays 0 outside collage mode. In that case the counter text drops its "/ layout" part.
     */
    private int selectableCount;

    public static final String TAG_PHOTO_LIST = "PHOTO_LIST";  // 폴더 선택 다음에.
    /**
     * Tag of the pager fragment; its back-stack entry is added only when openPhotoEnd is called
     * with isBackToList false.
     */
    public static final String TAG_PHOTO_END = "PHOTO_END";
    public static final String TAG_PHOTO_INFO = "PHOTO_INFO"; // END 다음에
    public static final String TAG_PHOTO_SHARE = "PHOTO_SHARE";
    /**
     * Used only as a back-stack entry name by showSelectionPhoto; the preview fragment itself is
     * added without a tag.
     */
    public static final String TAG_PREVIEW_END = "PREVIEW_END";

    // 리스트 -> end로 갈때, end -> 리스트로 돌아갈때 쓰이는 컨트롤
    private ZoomAnimationCtrl zoomAnimationCtrl = new ZoomAnimationCtrl();
    /**
     * Bundle key for isInited, so a recreated activity does not run initGallery a second time over
     * the fragments that were restored.
     */
    private final String KEY_INITED = "Gallery.KEY_INITED";
    /**
     * 권한 Dialog중 여부.
     */
    private final String KEY_SHOW_DIALOG = "Gallery.KEY_SHOW_DIALOG";

    /**
     * True while a gallery permission request is pending. onStart skips its check while this is
     * set, and onRequestPermissionsResult clears it. The value is saved across recreation.
     */
    private boolean isShowPermissionDialog;

    /**
     * Shown in onCreate when the model is not yet loaded and hidden by every update().
     */
    private View progressLayout;

    /** 초기화를 수행했는지 아닌지 유무. startMode 1회 처리에 이용 */
    private boolean isInited;

    /**
     * 앨범보기 하단에 선택 이미지 리스트를 담고 있습니다.
     */

    private LinearLayout detailBottom;
    /**
     * Assigned only when the async history check finds saved stamps, so it stays null otherwise
     * and the visibility code null-checks it.
     */
    private View bottomHistoryLayout;
    /**
     * Set only by initCollageView, so it is non-null only in collage mode, where the selection
     * callbacks use it.
     */
    private ImageHorizontalScrollView detailImgScrollView;
    /**
     * initGallery does nothing while this is true, which leaves isInited false so a later model
     * update can still run it.
     */
    private boolean isPaused;
    private TextView detailSelectedPhotoText;
    /**
     * The thumbnail's view tag holds its MediaItem, and tapping it opens that item in the preview
     * pager.
     */
    private View.OnClickListener scrollImageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            MediaItem item = (MediaItem)v.getTag();
            showSelectionPhoto(item);
        }
    };

    /**
     * True for collage, photo stamp, or when the extra buttons are hidden; the result is passed to
     * the folder, list and pager fragments as "gallery.const.isImageOnly".
     */
    private boolean isImageOnly() {
        return (galleryType == GalleryType.COLLAGE || isPhotoStamp || isHideExtraButton) ? true : false;
    }


    /**
     * Items flagged as external came from the intent's earlier selection and are removed from the
     * previous list, while others leave the regular selection. The counter is then updated without
     * rebuilding the strip, the thumbnail is dropped from the strip, and the child fragments
     * refresh their check marks.
     */
    private View.OnClickListener scrollDelBtnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            MediaItem item = (MediaItem)v.getTag();
            if(item.mIsExternalEntryImageItem){
                CollageGalleryModel.getInstance().removeFromPrev(item);
            } else {
                CollageGalleryModel.getInstance().removeItem(item);
            }

            setBottomActionBarVisibility(false);
            detailImgScrollView.removeItem(item);
            refreshChildFragment();
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseActivityHelper.onCreate();

        // The layout must be set before initData, because initCollageView and the history bar look
        // up views in it.
        setContentView(R.layout.gallery_main);
        progressLayout = findViewById(R.id.gallery_loading_layout);

        // Registration happens before loadIfNeeded, so the update that ends loading reaches
        // update().
        GalleryModel.getInstance().addObserver(this);

        // Reads the intent before restoring collage state, because the collage branch of initData
        // clears the collage model and refills it from the intent.
        initData(getIntent());

        zoomAnimationCtrl.restore(savedInstanceState);

        model.loadIfNeeded();

        // The spinner stays visible until the first update() hides it.
        if (model.isLoaded() == false) {
            progressLayout.setVisibility(View.VISIBLE);
        }

        // A null bundle means a fresh launch. Otherwise the fragment manager restores the
        // fragments itself, and only the flags and the collage selection are reloaded here.
        boolean initByNewActivity = (savedInstanceState == null);

        if (initByNewActivity == false) {
            // initData has already refilled the collage model from the intent. restore then loads
            // the saved selection over it, and the strip is rebuilt from it with initImgs true.
            if(galleryType == GalleryType.COLLAGE){
                CollageGalleryModel.getInstance().restore(savedInstanceState);
                setBottomActionBarVisibility(true);
                setVisibleMultiSelectionLayout();

            }
            // If this restores true, later model updates only refresh the child fragments instead
            // of reopening the start screen.
            isInited = savedInstanceState.getBoolean(KEY_INITED, false);
            isShowPermissionDialog = savedInstanceState.getBoolean(KEY_SHOW_DIALOG, false);
        }
        else {
            // When the data is already loaded the start screen opens here; otherwise the first
            // update() opens it.
            if (model.isLoaded()) {
                initGallery();
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Called for GalleryModel notifications. The first call after load opens the start screen,
        // and later calls refresh the open fragments.
        LOG.debug("gallery updated: " + isInited);
        progressLayout.setVisibility(View.GONE);
        if (isInited == false) {
            initGallery();
        }
        else {
            refreshChildFragment();
        }
    }



    @Override
    protected void onStart() {
        super.onStart();

        // No permission check is made while a request is pending; the flag is cleared only in
        // onRequestPermissionsResult.
        if(!isShowPermissionDialog) {
            // A failed check marks the request as pending, so following onStart calls skip the
            // check until the result arrives.
            if (!PermissionHelper.checkPermission(PermissionHelper.Entry.GALLERY, this)) {
                isShowPermissionDialog = true;
            } else if (goSettings) {
                model.loadAsync(-1);
            }
        }
        // Reset on every start, so the reload above happens only on the first start after the
        // settings action.
        goSettings = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from child screens and other activities.
        GalleryModel.getInstance().refreshFolderIfDirty();
        isPaused = false;
        baseActivityHelper.onResume();
    }

    private boolean isPagerFragment() {
        // The result is true when the top back-stack entry is PHOTO_END. It is also true when the
        // stack is empty in END start mode and the pager exists, because initGallery opens that
        // pager with isBackToList true, which adds no entry.
        boolean result = false;
        String tag = getTag();
        if (tag == null) {
            if (startMode == StartMode.END) {
                if (getSupportFragmentManager().findFragmentByTag(TAG_PHOTO_END) != null) {
                    result = true;
                }
            }
        }
        else {
            result = tag.equals(TAG_PHOTO_END);
        }
        return result;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch is first forwarded to the pager, and its return value is ignored, so normal
        // dispatch below always runs as well.
        if (isPagerFragment()) {
            Fragment pager = getSupportFragmentManager().findFragmentByTag(TAG_PHOTO_END);
            if (pager instanceof PhotoPagerFragment) {
                ((PhotoPagerFragment)pager).dispatchTouchEvent(ev);
            }
        }
        return super.dispatchTouchEvent(ev);
    }



    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
        baseActivityHelper.onPause();
    }

    public boolean isPaused() {
        return isPaused;
    }

    public String getTag() {
        // Returns the name of the topmost back-stack entry, or null when the stack is empty. For
        // example, after openPhotoList and then openPhotoEnd the count is 2 and the result is
        // "PHOTO_END".
        int count = getSupportFragmentManager().getBackStackEntryCount();
        return count == 0 ? null : getSupportFragmentManager().getBackStackEntryAt(count - 1) == null ? null
                : getSupportFragmentManager().getBackStackEntryAt(count - 1).getName();
    }



    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_INITED, isInited);
        outState.putBoolean(KEY_SHOW_DIALOG, isShowPermissionDialog);
        // Saves the zoom control's state; onCreate restores it through zoomAnimationCtrl.restore.
        zoomAnimationCtrl.save(outState);
        // Collage selection is saved only in collage mode, which matches the restore branch in
        // onCreate.
        if (galleryType == GalleryType.COLLAGE) {
            CollageGalleryModel.getInstance().save(outState);
        }
    }

    @Override
    public void onBackPressed() {
        // 줌 애니메이션 중이면 리턴
        if ( zoomAnimationCtrl.isAnimating() ) {
            return;
        }

        // Back handling depends on how many entries the back stack holds. 0 means only the folder
        // list is shown, 1 or 2 means a list, pager, preview or info screen is on top, and more
        // means deeper screens.
        switch(getSupportFragmentManager().getBackStackEntryCount()){
            case 0 :
                // At the root in SAVED mode, the stored position is reset to a fresh
                // GalleryPosition before super finishes the activity.
                if(startMode == StartMode.SAVED) {
                    GalleryPreference.setGalleryPosition(new GalleryPosition());
                }
                break;
            case 1 :
            case 2 :
                // 앤딩 -> 리스트 로 갈 때 애니메이션
                String tag = getTag();
                // When the photo list is on top in multi-select mode, back only leaves select mode
                // and is consumed.
                if(TAG_PHOTO_LIST.equals(tag)) {
                    PhotoListFragment photoListFragment = (PhotoListFragment) getSupportFragmentManager().findFragmentByTag(TAG_PHOTO_LIST);
                    if (photoListFragment != null && photoListFragment.isSelectMode()) {
                        NstatFactory.click("agy", "multiselectcancel");
                        photoListFragment.setSelectMode(false);
                        return;
                    }
                } else if (TAG_PHOTO_END.equals(tag) ) {
                    closeEndFragment();
                }

                // Leaving the pager or preview brings the bottom bars back, because opening those
                // screens hid them.
                if (TAG_PHOTO_END.equals(tag) || TAG_PREVIEW_END.equals(tag)) {
                    setVisibleMultiSelectionLayout(true);
                }

                break;
            default:
                String tag1 = getTag();
                // On deeper stacks only the pager gets the close handling; other screens fall
                // through to the share checks and super.
                if (TAG_PHOTO_END.equals(tag1)) {
                    closeEndFragment();
                }
                break;
        }
        String tag = getTag();
        // The more-share screen handles back itself and always consumes it.
        if("ShareMoreFragment".equals(tag)) {
            ShareMoreFragment fragment = (ShareMoreFragment) getSupportFragmentManager().findFragmentByTag("ShareMoreFragment");
            fragment.onBackPressed();
            return;
        } else if(TAG_PHOTO_SHARE.equals(tag)) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_PHOTO_SHARE);
            // The share fragment may consume back; if it returns false, super pops it as usual.
            if(fragment instanceof BackPressable){
                if(((BackPressable)fragment).onBackPressed()){
                    return;
                }
            }
        }
        // Pops the top back-stack entry, or finishes the activity when the stack is empty.
        super.onBackPressed();
    }

    private void closeEndFragment() {
        // Callers reach this only when the top tag is PHOTO_END, so the pager is expected to
        // exist. The photo list underneath then starts its close animation if present.
        PhotoPagerFragment endFragment = (PhotoPagerFragment) getSupportFragmentManager().findFragmentByTag(TAG_PHOTO_END);
        endFragment.onBackPressed();

        PhotoListFragment photoListFragment = (PhotoListFragment) getSupportFragmentManager().findFragmentByTag(TAG_PHOTO_LIST);
        if(photoListFragment != null) {
            photoListFragment.startCloseAnimation();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters from the singleton, which outlives the activity, and empties the collage
        // selection so the next collage session starts clean.
        GalleryModel.getInstance().deleteObserver(this);
        CollageGalleryModel.getInstance().clear();
        super.onDestroy();
        baseActivityHelper.onDestroy();
    }

    private void initData(Intent intent) {
        cameraParam = intent.getParcelableExtra("camera");
        if(intent.hasExtra("gallery.const.startMode")){
            startMode = (StartMode) intent.getSerializableExtra("gallery.const.startMode");
        }

        isStartWithAnimation = intent.getBooleanExtra("isStartWithAnimation",false);
        // The "gallaryType" key is spelled the same way in every bundle built here, and the
        // receiving fragments read it under that key.
        galleryType = (GalleryType)intent.getSerializableExtra("gallaryType");
        // Ads are enabled only for single-select types with a network connection and the
        // admobOnOff flag on; the result is passed to the photo list.
        admobEnabled = !galleryType.isMultiSelect() && NetworkUtils.isNetworkAvaliable() && GTMPreference.instance().admobOnOff();

        isFromCamera = intent.getBooleanExtra("gallery.const.isFromCamera",false);
        isDirectOpen = intent.getBooleanExtra("gallery.const.direct_open", false);

        isHideExtraButton = intent.getBooleanExtra("gallery.const.hideExtraButton", false);
        switch (galleryType) {
            case ALBUM:
                // The photo stamp flag exists only for ALBUM, and it triggers the async check that
                // may show the history bar.
                isPhotoStamp = intent.getBooleanExtra("gallery.const.isPhotoStamp", false);
                if(isPhotoStamp) {
                    initHistoryBar();
                }
                break;
            case COLLAGE :
                // Defaults to 2 when the extra is missing.
                selectableCount = intent.getIntExtra("gallery.const.KEY_COLLAGE_SELECTABLE_COUNT", 2);
                initCollageView();
                // Clears any selection left in the singleton before the previous items are
                // re-added. Those items are flagged as external so the strip's delete button
                // removes them from the previous list.
                CollageGalleryModel.getInstance().clear();
                ArrayList<MediaItem> previousList = intent.getParcelableArrayListExtra("gallery.const.KEY_COLLAGE_BEFORE_SELECTED_ITEMS");
                if(previousList != null) {
                    for (MediaItem item : previousList) {
                        item.mIsExternalEntryImageItem = true;
                        CollageGalleryModel.getInstance().addToPrev(item);
                    }
                }
                // Builds the counter and the strip from the items just added, then shows the bar
                // unless the pager, info or preview screen is on top.
                setBottomActionBarVisibility(true);
                setVisibleMultiSelectionLayout();
                break;
        }
    }

    private void initGallery() {
        // Runs once per activity, and never while paused.
        if( isInited == false && isPaused == false ){
            isInited = true;
            switch ( startMode ) {
                case NONE:
                    openFolderList();
                    break;
                // SAVED rebuilds the stack stored in preferences: the folder root, then the list,
                // then the pager, but only if the stored photo id still resolves to an item.
                case SAVED:
                    openFolderList();
                    GalleryPosition position = GalleryPreference.getGalleryPosition();
                    switch (position.getDepth()) {
                        case LIST:
                            openPhotoList(position.getBucketId(), position.getBucketName());
                            break;
                        case END:
                            openPhotoList(position.getBucketId(), position.getBucketName());
                            MediaItem item = GalleryModel.getInstance().findItemById(position.getPhotoId());
                            if (item != null) {
                                openPhotoEnd(position.getBucketId(), position.getBucketName(), item);
                            }
                            break;
                    }
                    break;
                // END opens the newest item's pager straight over the container, with no
                // back-stack entry and info visible. It falls back to the folder root when there
                // is no item.
                case END:
                    MediaItem item = GalleryModel.getInstance().getLastItem();
                    if (item == null) {
                        openFolderList();
                        return;
                    }
                    String bucketName = getString(R.string.gallery_camera);
                    openPhotoEnd(0, bucketName, item, true, true);
                    break;
            }
        }
    }

    public void openAllFolder() {
        // Opens the root, then pushes the list for bucket id 0 with the camera string as its
        // title.
        openFolderList();
        String bucketName = getString(R.string.gallery_camera);
        openPhotoList(0L, bucketName);
    }


    /**
     * 앨범의 루트 화면.
     */
    public void openFolderList() {

        Bundle extra = new Bundle();
        extra.putSerializable("gallaryType", galleryType);
        extra.putBoolean("gallery.const.isImageOnly", isImageOnly());

        Fragment fragment = new FolderListFragment();
        fragment.setArguments(extra);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // replace with no back-stack entry makes this the root screen, so the back stack is empty
        // while it shows.
        ft.replace(R.id.fragment_container, fragment);
        ft.commit();
    }

    /**
     * 폴더에 속하는 사진 목록 화면.
     */
    public void openPhotoList(long bucketID, String bucketName) {

        Bundle extra = new Bundle();
        extra.putSerializable("gallaryType", galleryType);

        extra.putLong("bucketId", bucketID);
        extra.putString("bucketName", bucketName);
        extra.putSerializable("sortType", GalleryPreference.getSortType());
        extra.putBoolean("gallery.const.isFromCamera", isFromCamera);
        extra.putBoolean("gallery.const.admobEnabled", admobEnabled);
        extra.putBoolean("gallery.const.hideExtraButton", isHideExtraButton);
        extra.putBoolean("gallery.const.isImageOnly", isImageOnly());


        Fragment fragment = new PhotoListFragment();
        fragment.setArguments(extra);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Pushed so that back returns to the folder list.
        ft.replace(R.id.fragment_container, fragment, TAG_PHOTO_LIST);
        ft.addToBackStack(TAG_PHOTO_LIST);
        ft.commit();
    }

    /**
     * 포토 엔드 화면.
     */

    public void openPhotoEnd(long bucketID, String bucketName, MediaItem selectedItem) {
        // Equivalent to isBackToList false and isInfoVisible false.
        openPhotoEnd(bucketID, bucketName, selectedItem, false);
    }

    public void openPhotoEnd(long bucketID, String bucketName, MediaItem selectedItem, boolean isBackToList) {
        openPhotoEnd(bucketID, bucketName, selectedItem, isBackToList, false);
    }

    public void openPhotoEnd(long bucketID, String bucketName, MediaItem selectedItem, boolean isBackToList, boolean isInfoVisible) {

        Bundle extra = new Bundle();
        extra.putSerializable("gallaryType", galleryType);

        extra.putLong("bucketId", bucketID);
        extra.putString("bucketName", bucketName);
        extra.putString("uri", selectedItem.mContentUri);
        extra.putBoolean("gallery.const.showSelect", true);
        extra.putBoolean("gallery.const.direct_open", isDirectOpen);
        extra.putBoolean("gallery.const.isFromCamera", isFromCamera);
        extra.putBoolean("gallery.const.hideExtraButton", isHideExtraButton);
        extra.putBoolean("gallery.const.backToList", isBackToList);
        extra.putBoolean("gallery.const.info.visible", isInfoVisible);
        extra.putBoolean("gallery.const.isImageOnly", isImageOnly());
        if(cameraParam != null){
            extra.putParcelable("camera", cameraParam);
        }

        Fragment fragment = new PhotoPagerFragment();

        fragment.setArguments(extra);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The pager is added rather than replaced, so the photo list stays underneath it for the
        // zoom animation back. With isBackToList true no entry is pushed, and back handling finds
        // the pager by tag instead.
        ft.add(R.id.fragment_container, fragment, TAG_PHOTO_END);
        if(!isBackToList) {
            ft.addToBackStack(TAG_PHOTO_END);
        }
        ft.commit();

        // Hides the bottom bars while the pager is open; onBackPressed shows them again.
        setVisibleMultiSelectionLayout(false);
    }

    private static void updateViewRect(View view, Rect rect) {
        // 윈도의 좌측, 위치
        int[] location = new int[2];
        view.getLocationInWindow(location);
        rect.left = location[0];
        rect.top = location[1];
        rect.right = rect.left + view.getWidth();
        rect.bottom = rect.top + view.getHeight();
    }

    /**
     * 포토 정보 화면.
     */
    public void openPhotoInfo(MediaItem photoitem) {
        Bundle extra = new Bundle();
        extra.putParcelable("gallery.const.photoItem", photoitem);

        InfoFragment fragment = new InfoFragment();

        fragment.setArguments(extra);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Added over the pager with its own entry, so back removes only the info screen.
        ft.add(R.id.fragment_container, fragment, TAG_PHOTO_INFO);
        ft.addToBackStack(TAG_PHOTO_INFO);

        ft.commit();
    }

    public void showSelectionPhoto(MediaItem selectedItem) {
        // Opens the tapped strip item in preview mode, with bucket id 0 and the select control
        // off.
        Bundle extra = new Bundle();
        extra.putSerializable("gallaryType", galleryType);

        extra.putLong("bucketId", 0);
        extra.putString("uri", selectedItem.mContentUri);
        extra.putBoolean("gallery.const.showSelect", false);
        extra.putBoolean("gallery.const.direct_open", isDirectOpen);
        extra.putBoolean("gallery.key.preview", true);
        extra.putBoolean("gallery.const.info.visible", true);

        Fragment fragment = new PhotoPagerFragment();

        fragment.setArguments(extra);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // replace removes the current fragments from the container, and the PREVIEW_END entry lets
        // back restore them.
        ft.replace(R.id.fragment_container, fragment);
        ft.addToBackStack(TAG_PREVIEW_END);
        ft.commit();

        setVisibleMultiSelectionLayout(false);
    }

    public void showShareFragment(MediaItem selectedItem) {
        Fragment fragment = null;
        // Videos use the video share fragment, and other items use ShareFragment with a preview
        // area from the top of the screen to the full display height.
        if(selectedItem.isVideo()){
            fragment = VideoShareFragment.newInstance(selectedItem);
        } else {
            Bundle extra = new Bundle();
            extra.putParcelable("share.const.savedPhotoPath", selectedItem.getUri());

            extra.putInt("share.const.previewTop", 0);
            extra.putInt("share.const.previewHeight", DeviceUtils.getDisplayHeight());
            fragment = new ShareFragment();
            fragment.setArguments(extra);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.fragment_container, fragment, TAG_PHOTO_SHARE);
        ft.addToBackStack(TAG_PHOTO_SHARE);
        // commitAllowingStateLoss lets the transaction proceed even after the state has been
        // saved; the entry may then be lost if the activity is recreated.
        ft.commitAllowingStateLoss();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result from stamp history is passed straight back to this activity's caller and
        // closes the gallery; other requests go to the camera result chain helper.
        if(requestCode == StampHistoryActivity.REQ_CODE_STAMP_HISTORY) {
            if(resultCode == RESULT_OK){
                setResult(RESULT_OK, data);
                finish();
            }
        } else {
            CameraResultChainHelper cameraChainHelper = new CameraResultChainHelper(this);
            cameraChainHelper.onActivityResultAtGallery(requestCode, resultCode, data);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The transition override has to follow super.finish() to replace the default exit
        // animation.
        if (isStartWithAnimation) {
            overridePendingTransition(R.anim.gallery_end_enter, R.anim.gallery_end_exit);
        }
    }

    public void cancel(GalleryPosition position) {
        // Logs the click, then cancels with the animation left as configured.
        NstatFactory.click("agy", "cancel");
        cancel(position, false);
    }

    public void cancel(GalleryPosition position, boolean forceDisableAnimation) {
        if (forceDisableAnimation) {
            isStartWithAnimation = false;
        }
        // In SAVED mode the given position is stored, so the next SAVED launch reopens it in
        // initGallery.
        if (startMode == StartMode.SAVED) {
            GalleryPreference.setGalleryPosition(position);
        }
        setResult(RESULT_CANCELED);

        finish();
    }

    private void initHistoryBar(){
        // The stamp history query runs on the DB executor; it returns true when at least one photo
        // stamp entry exists.
        HandyAsyncTaskEx task = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {

            @Override
            public boolean executeExceptionSafely() throws Exception {
                DBContainer dbc = DBContainer.instance();
                List<HistoryDao.HistoryDaoItem> photoDaoHistory = dbc.historyDao.getMyStampList(HistoryType.MYSTAMP_PHOTO);
                return !photoDaoHistory.isEmpty() ? true : false;
            }

            @Override
            public void onResult(boolean isPhotoHistoryAvailable, Exception exception) {
                if(isPhotoHistoryAvailable){
                    // The bar is looked up only after a positive result, so bottomHistoryLayout
                    // stays null when there is no history.
                    bottomHistoryLayout = findViewById(R.id.gallery_bottom_history);
                    if(bottomHistoryLayout!=null){
                        bottomHistoryLayout.setVisibility(View.VISIBLE);
                        findViewById(R.id.gallery_bottom_history_bar).setVisibility(View.VISIBLE);
                        Button historyBtn = (Button) findViewById(R.id.btn_history);
                        historyBtn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Statistics
                                // 없음
                                StampHistoryActivity.startActivityForResult(LineGalleryActivity.this, HistoryType.MYSTAMP_PHOTO);
                            }
                        });
                        // Applies skin styles to the button's drawable, text and background.
                        ResType.LEFT_DRAWABLE.apply(historyBtn, Option.DEEPCOPY, StyleGuide.SIMPLE_FG);
                        ResType.TEXT.apply(historyBtn, Option.DEEPCOPY, StyleGuide.SIMPLE_FG);
                        ResType.BG.apply(historyBtn, Option.DEEPCOPY, StyleGuide.BG01_01, StyleGuide.LINE01_01);
                    }
                }
            }

        });
        task.executeOnExecutor(ThreadingPolicy.DB_IO_EXECUTOR);
    }

    private void initCollageView() {
        // Called from initData during onCreate, after setContentView. It shows the collage bar and
        // wires the strip's thumbnail and delete listeners.
        detailBottom = (LinearLayout)findViewById(R.id.gallery_bottom_collage_attach);
        detailBottom.setVisibility(View.VISIBLE);
        detailImgScrollView = (ImageHorizontalScrollView)findViewById(R.id.bottom_detail_horizontal_scroll);
        detailImgScrollView.init(this);
        detailImgScrollView.setOnImageClickListener(scrollImageClickListener);
        detailImgScrollView.setOnDelBtnClickListener(scrollDelBtnClickListener);
        detailSelectedPhotoText = (TextView)detailBottom.findViewById(R.id.bottom_detail_selected_photo_text);
        //attach
        TextView detailAttachLayout = (TextView)findViewById(R.id.bottom_detail_layout_attach);
        // The attach button returns the current selection through onClickCollageAttach.
        if(detailAttachLayout != null){
            detailAttachLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onClickCollageAttach();
                }
            });
            // 하단 선택사헝을 전달하는 버튼
            ResType.BG.apply(StyleGuide.P1_01, Option.DEFAULT, detailAttachLayout);
        }
        // 버튼 위에 호감이미지 색상지정
        ImageView detailScrollableImg = (ImageView)findViewById(R.id.bottom_detail_horizontal_scrollable_img);
        if (detailScrollableImg != null) {
            ResType.IMAGE.apply(StyleGuide.BG01_03, Option.DEFAULT, detailScrollableImg);
        }
    }


    public void onClickCollageAttach(){
        // Copies every selected item, including those carried in from the intent, into
        // EXTRA_STREAM and returns RESULT_OK.
        ArrayList<MediaItem> list = new ArrayList<MediaItem>();
        list.addAll(CollageGalleryModel.getInstance().getAllMediaSet().getItems());
        Intent data = new Intent();
        data.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
        setResult(RESULT_OK, data);
        finish();
    }

    public void refreshChildFragment() {
        // Does nothing before initGallery has run. Afterwards it refreshes every attached fragment
        // that implements Refreshable.
        if (isInited) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if(fragment instanceof Refreshable){
                    ((Refreshable)fragment).refresh();
                }
            }
        }
    }

    /**
     * 콜라주 모드의 선택사항 처리.
     * @param selectedItem
     * @param selected 리스트로부터 요청된 selected 값.
     */
    public void onCollageSelectedItem(MediaItem selectedItem, boolean selected) {
        CollageGalleryModel model = CollageGalleryModel.getInstance();
        // selected is the item's state before the tap, so true removes it from the model and strip
        // and false adds it. The counter is then updated without rebuilding the strip.
        if(selected){
            model.removeItem(selectedItem);
            detailImgScrollView.removeItem(selectedItem);
        } else {
            model.addItem(selectedItem);
            detailImgScrollView.addItem(selectedItem);

        }
        setBottomActionBarVisibility(false);
    }


    private void setBottomActionBarVisibility(boolean initImgs){
        setBottomActionBarVisibility(CollageGalleryModel.getInstance().getAllMediaSet(), initImgs);
    }
    /**
     * Despite its name, this does not change visibility. It rewrites the counter text and, when
     * initImgs is true, reloads the strip from the media set.
     */
    private void setBottomActionBarVisibility(MediaSet allMediaSet, boolean initImgs) {
        int photoCount = allMediaSet.size();

        // 0/3 선택 텍스트 변경
        String selectedphoto = String.format(getString(R.string.selected_photo), photoCount);
        if(selectableCount>0) {
            selectedphoto += " / ";
            // The total shown is the larger of the picked and allowed counts. For example, 4
            // picked with 3 allowed shows 4 in the layout part, and 2 picked with 3 allowed shows
            // 3.
            int layoutCount = photoCount > selectableCount ? photoCount : selectableCount;
            String format = String.format(getString(R.string.selected_photo_layout), layoutCount);
            SpannableStringBuilder selectedPhotoText = new SpannableStringBuilder();
            selectedPhotoText.append(selectedphoto).append(format);
            // Colors are set only when the selection exceeds the limit. The first span stops one
            // character short of the count part, excluding its trailing space, and the second
            // covers the layout part.
            if(photoCount > selectableCount){
                selectedPhotoText.setSpan(new ForegroundColorSpan(
                        SkinHelper.getColorFromAttr(R.attr.color_fg02_01)), 0, selectedphoto.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                selectedPhotoText.setSpan(new ForegroundColorSpan(
                        SkinHelper.getColorFromAttr(R.attr.color_p1_01)), selectedphoto.length(), selectedphoto.length()+format.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            detailSelectedPhotoText.setText(selectedPhotoText);
        } else {
            detailSelectedPhotoText.setText(selectedphoto);
        }

        if(initImgs) {
            // Only called in collage mode, after initCollageView has set detailBottom.
            ImageHorizontalScrollView scrollView = (ImageHorizontalScrollView) detailBottom.findViewById(R.id.bottom_detail_horizontal_scroll);
            if (scrollView != null) {
                scrollView.setMediaSet(allMediaSet);
            }
        }
    }

    private void setVisibleMultiSelectionLayout() {
        String tag = getTag();
        // Bars are hidden while the pager, info or preview screen is on top, and shown otherwise.
        setVisibleMultiSelectionLayout(!(TAG_PHOTO_END.equals(tag) || TAG_PHOTO_INFO.equals(tag) || TAG_PREVIEW_END.equals(tag)));
    }

    private void setVisibleMultiSelectionLayout(boolean visible) {
        // Either bar may be absent: the collage bar outside collage mode, and the history bar
        // until the history check finds entries.
        if(detailBottom!=null){
            detailBottom.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if(bottomHistoryLayout!=null){
            bottomHistoryLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void showDeleteDialog(final List<MediaItem> selectedList, final boolean isNeedToRefreshFolder, DialogInterface.OnDismissListener dismissProcess) {
        // The video wording is used only when every item is a video. An empty list also counts as
        // all video.
        boolean isAllIsVideo = true;
        for(MediaItem item : selectedList){
            if(!item.isVideo()) {
                isAllIsVideo = false;
                break;
            }
        }
        CustomAlertDialog.show(this, isAllIsVideo ? R.string.gallery_alert_delete_video : R.string.gallery_alert_delete_current_photo_confirm, R.string.btn_delete, R.string.button_cancel, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button deletes; the zoom control is then reset. dismissProcess
                // is passed to the dialog unchanged.
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    deleteFile(selectedList, isNeedToRefreshFolder);
                    zoomAnimationCtrl.reset();
                }
            }

        }, dismissProcess);
    }

    private void deleteFile(final List<MediaItem> deleteList, final boolean isNeedToRefreshFolder) {
        NstatFactory.click(NCLICK_AREA_CODE_PHT, NCLICK_AREA_CODE_DELETEBTN);
        // Removal and any folder refresh are handed to GalleryModel, and the observer update that
        // follows refreshes the open screens.
        GalleryModel.getInstance().removeList(this, deleteList, isNeedToRefreshFolder);
    }

    public ZoomAnimationCtrl getZoomAnimationCtrl() {
        return zoomAnimationCtrl;
    }

    public void onReturnedFromEndFragment(int position, String cuntentUri) {
        // Stores the item position and content uri for the zoom control.
        zoomAnimationCtrl.position = position;
        zoomAnimationCtrl.contentUri = cuntentUri;
    }

    public void openEndAnimationFinished() {
        // Forwards the end of the open animation to the pager if it is still attached.
        PhotoPagerFragment fragment = (PhotoPagerFragment) getSupportFragmentManager().findFragmentByTag(TAG_PHOTO_END);
        if(fragment != null) {
            fragment.onAnimationEnd();
        }
    }

    @Override
    public Bitmap getSavedPhotoImage() {
        // Supplies the share screen with the pager's drawing cache, or null when no pager is
        // attached.
        PhotoPagerFragment fragment = (PhotoPagerFragment) getSupportFragmentManager().findFragmentByTag(TAG_PHOTO_END);
        if(fragment!=null){
            return fragment.getDrawingCache();
        }
        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PermissionHelper.Entry.GALLERY.getRequestCode()) {
            // Clears the pending flag first. On success the model reloads, the settings action
            // defers the reload to the next onStart through goSettings, and failure closes the
            // gallery.
            isShowPermissionDialog = false;

            new PermissionHelper.PermissionResultHandler(this, PermissionHelper.Entry.GALLERY, grantResults)
                    .successAction(new Runnable() {
                        @Override
                        public void run() {
                            model.loadAsync(-1);
                        }
                    })
                    .settingAction(new Runnable() {
                        @Override
                        public void run() {
                            goSettings = true;
                        }
                    })
                    .failedAction(new Runnable() {
                        @Override
                        public void run() {
                            finish();
                        }
                    })
                    .run();
        }
    }
}
