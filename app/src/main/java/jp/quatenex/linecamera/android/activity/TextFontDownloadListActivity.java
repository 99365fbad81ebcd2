/*
 * Shows the text-font picker tab: a list of downloadable fonts and fonts already on the device,
 * grouped into foldable sections. Font data is loaded in the background through FontOverviewBo,
 * and each load rebuilds TextDownloadFontAdapter once the sections' fold states have been read by
 * GenericSectionDBUtil. Tapping a downloaded font renders the user's text with that font, caches
 * the bitmap, records font history and returns the result to the caller, or to the parent activity
 * when hosted in one. Tapping a downloadable font opens the detail screen and records the font id
 * in requestedDownloadFontShownMap, so a later rebuild can scroll to it and mark it as new. The
 * scroll position is kept in the static TextTabType.DOWNLOAD fields, and download-service
 * callbacks trigger a silent reload.
 */
package jp.quatenex.linecamera.android.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.helper.CommonTitleHelper;
import jp.quatenex.common.android.utils.helper.DatabaseAsyncTask;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.common.android.utils.helper.OnDownloadExceptionListenerImpl;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.attribute.EditModeAware;
import jp.quatenex.linecamera.android.common.attribute.NullTabRefreshableImpl;
import jp.quatenex.linecamera.android.common.attribute.TabRefreshable;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.db.GenericSectionDBUtil;
import jp.quatenex.linecamera.android.common.db.GenericSectionType;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressDialog;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.model.NewMarkType;
import jp.quatenex.linecamera.android.edit.adapter.TextDownloadFontAdapter;
import jp.quatenex.linecamera.android.edit.adapter.TextDownloadFontAdapter.FontViewHolder;
import jp.quatenex.linecamera.android.edit.adapter.TextDownloadFontAdapter.ListItem;
import jp.quatenex.linecamera.android.edit.adapter.TextDownloadFontAdapter.ListRowType;
import jp.quatenex.linecamera.android.edit.adapter.newmark.DaoNewMarkDisabler;
import jp.quatenex.linecamera.android.edit.helper.FontListHelper;
import jp.quatenex.linecamera.android.edit.helper.MyStampHelper;
import jp.quatenex.linecamera.android.edit.helper.SectionPopupHelper;
import jp.quatenex.linecamera.android.edit.model.ErrorType;
import jp.quatenex.linecamera.android.edit.model.SectionPopupModel;
import jp.quatenex.linecamera.android.edit.model.TextInfo;
import jp.quatenex.linecamera.android.edit.model.TextTabType;
import jp.quatenex.linecamera.android.edit.text.TextColorCtrl;
import jp.quatenex.linecamera.android.edit.text.TextImageHelper;
import jp.quatenex.linecamera.android.resource.bo.DownloadedFontBo;
import jp.quatenex.linecamera.android.resource.bo.DownloadedFontBoImpl;
import jp.quatenex.linecamera.android.resource.bo.FontOverviewBo;
import jp.quatenex.linecamera.android.resource.bo.OnLoadListener;
import jp.quatenex.linecamera.android.resource.model.GenericSectionMeta;
import jp.quatenex.linecamera.android.resource.model.font.FontOverviewContainer;
import jp.quatenex.linecamera.android.resource.model.font.FontType;
import jp.quatenex.linecamera.android.resource.model.font.GenericFont;
import jp.quatenex.linecamera.android.resource.model.font.LocaledDownloadedFont;
import jp.quatenex.linecamera.android.resource.model.font.LocaledFont;
import jp.quatenex.linecamera.android.resource.model.font.TextHistory;
import jp.quatenex.linecamera.android.resource.service.DownloadListener;
import jp.quatenex.linecamera.android.resource.service.FontDownloadService;
import jp.quatenex.linecamera.android.resource.service.ResultType;

/**
 * Implements EditModeAware by returning the edit mode passed in the intent; that mode is attached
 * to every statistics event and passed on to the detail and delete screens.
 */
public class TextFontDownloadListActivity extends BaseActivity implements EditModeAware {

    /**
     * When this code comes back with RESULT_OK, onActivityResult reloads the fonts with a progress
     * indicator and also refreshes the other tabs.
     */
    public static final int REQ_CODE_EDIT_FONT_LIST = 1001;
    /**
     * Receiving this code causes no action in onActivityResult; new downloads are picked up
     * through fontDownloadListener instead.
     */
    public static final int REQ_CODE_DOWNLOAD_FONT = 1002;

    /**
     * Bundle key under which requestedDownloadFontShownMap survives recreation of the activity.
     */
    private static final String PARAM_REQUEST_DOWNLOAD_FONT_ID = "paramRequstDownloadFontID";

    private ImageDownloader imageDownloader;
    private FontDownloadService fontDownloadService;
    private ListView listView;
    private TextDownloadFontAdapter adapter;
    /**
     * Assigned in initFontList; getFontContainer dereferences it, so no load callback may run
     * before initFontList.
     */
    FontOverviewBo fontBo;
    /**
     * Created only when no cached font data exists at startup; hideProgressSafely nulls it, so
     * hiding twice is harmless.
     */
    SimpleProgressDialog progressDialog;
    private BeanContainer container;
    private TextInfo textInfo;
    private TextImageHelper textImageHelper;
    private boolean fromTextInputActivity = false;
    /**
     * Guards onSelectFont against a second tap while a bitmap is rendered and saved; set back to
     * true on a null bitmap or when the save completes.
     */
    private boolean clickable = true;
    /**
     * Margin and original image size come from the intent and are only forwarded to
     * makeTextBitmap; the size defaults to 0 when absent.
     */
    private Rect margin;
    private int originImgPixelSize;
    private EditMode editMode;
    private GenericSectionDBUtil genericSectionDBUtil;
    /**
     * Section id to fold state; null until the first initAdapter load completes, and isFoldedItem
     * treats null as not folded.
     */
    private Map<Long, GenericSectionMeta> genericSectionMap;
    private SectionPopupHelper popupHelper;
    /**
     * Set by fontDownloadListener while the screen is visible, so the reload a finished download
     * triggers keeps the user's place instead of jumping; nothing in this class clears it.
     */
    private boolean preventScrollToDownloaded;
    /**
     * Null-object default makes every refresh call a no-op unless onCreate finds a TabRefreshable
     * parent.
     */
    private TabRefreshable refreshHelper = new NullTabRefreshableImpl();
    private boolean paused;
    /**
     * Font id to "row already shown": onClickFontDownload adds false, onNewDownloadedFontVisible
     * flips it to true, and onPause drops the true entries. Any key, whatever its value, marks the
     * font as new and as a scroll target.
     */
    private HashMap<Long, Boolean> requestedDownloadFontShownMap = new HashMap<Long, Boolean>();
    /**
     * Last load failure; DEFAULT means none. The adapter receives it to show an error state, and
     * onResume retries with a progress indicator while it is not DEFAULT.
     */
    private ErrorType errorType = ErrorType.DEFAULT;

    private FontOverviewContainer getFontContainer() {
        return fontBo.getContainer();
    }

    /**
     * Load callbacks may arrive off the UI thread, so adapter building is posted with
     * runOnUiThread.
     */
    private final OnLoadListener onLoadListener = new OnLoadListener() {
        @Override
        public void onDataLoaded() {
            runOnUiThread(new Runnable() {
                public void run() {
                    initAdapter();
                }
            });
        }

        @Override
        public void onException(Exception e) {
            errorType = ErrorType.getErrorType(e);

            // On failure the list is rebuilt only when nothing is cached, so the adapter can show
            // the error; with cached data the current rows stay as they are.
            if (getFontContainer().isEmpty()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initAdapter();
                    }
                });
            }
        }
    };

    /**
     * Handed to the adapter so rows can trigger reloads and ask about, or report, newly downloaded
     * fonts.
     */
    public interface OnRefreshListener {
        public abstract void onRefresh(boolean showProgress, boolean refreshOtherTab);

        public abstract boolean isNewDownloadedFont(long fontId);

        public abstract void onNewDownloadedFontVisible(long fontId);
    }

    private final OnRefreshListener onRefreshListener = new OnRefreshListener() {

        @Override
        public void onRefresh(final boolean showProgress, final boolean refreshOtherTab) {
            // Cleared before reloading so a successful load builds the adapter without the old
            // error.
            errorType = ErrorType.DEFAULT;
            HandyAsyncCommandEx command = new HandyAsyncCommandEx() {
                @Override
                public boolean executeExceptionSafely() {
                    BeanContainer container = BeanContainerImpl.instance();
                    FontOverviewBo fontBo = container.getBean(FontOverviewBo.class);
                    fontBo.refresh(onLoadListener);
                    // The other tabs are refreshed here only on request, but onResult below
                    // refreshes them after every reload regardless of the flag.
                    if (refreshOtherTab)
                        refreshHelper.refresh();
                    return true;
                }

                @Override
                public void onResult(boolean result, Exception e) {
                    refreshHelper.refresh();
                }
            };
            // With showProgress the command runs in SimpleProgressAsyncTask bound to this
            // activity; otherwise it runs as a plain background task with no visible indicator.
            if (showProgress) {
                SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(TextFontDownloadListActivity.this, command);
                task.executeOnMultiThreaded();
            }
            else {
                HandyAsyncTaskEx task = new HandyAsyncTaskEx(command);
                task.executeOnMultiThreaded();
            }
        }

        @Override
        public boolean isNewDownloadedFont(long fontId) {
            // True for any requested font, whether its row has been shown yet or not.
            return requestedDownloadFontShownMap.get(fontId) != null;
        }

        @Override
        public void onNewDownloadedFontVisible(long fontId) {
            // Only fonts already recorded by onClickFontDownload are marked; unknown ids are not
            // added.
            if (requestedDownloadFontShownMap.get(fontId) != null)
                requestedDownloadFontShownMap.put(fontId, true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = BeanContainerImpl.instance();
        imageDownloader = container.getBean("noResourceSmallImageDownloader", ImageDownloader.class);
        fontDownloadService = container.getBean(FontDownloadService.class);
        // Registered before any views exist and unregistered in onDestroy, so download results
        // reach this instance for its whole life.
        fontDownloadService.registerListener(fontDownloadListener);
        textImageHelper = new TextImageHelper(this);
        // The textInfo extra is required: getPreviewFontText and onSelectFont dereference it
        // without a null check.
        textInfo = (TextInfo) getIntent().getSerializableExtra("textInfo");
        fromTextInputActivity = getIntent().getBooleanExtra("fromTextInputActivity", false);
        margin = getIntent().getParcelableExtra("editTextMargin");
        originImgPixelSize = getIntent().getIntExtra("originalImgPixelSize", 0);
        editMode = (EditMode) getIntent().getSerializableExtra("editMode");

        // Determined before initFontList starts, so load callbacks already see the parent tab
        // host.
        if (getParent() instanceof TabRefreshable) {
            refreshHelper = (TabRefreshable) getParent();
        }

        setContentView(R.layout.camera_text_font_layout);
        initView();
        // initView must run first because initAdapter sets its adapter on listView.
        initFontList();
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Error toasts are enabled only while the screen is in the foreground and cleared again in
        // onPause.
        CommonTitleHelper.initHeaderListenerForContainedActivity(this, listView);
        container.getBean(OnDownloadExceptionListenerImpl.class).enableErrorToast(this);
        // A failed earlier load is retried on every resume; otherwise rows are only rebound so
        // their images are redrawn.
        if (errorType != ErrorType.DEFAULT) {
            onRefreshListener.onRefresh(true, false);
        }
        else {
            restoreBitmap();
        }
    }

    /**
     * Rebinds all visible rows through notifyDataSetChanged; does nothing before the first adapter
     * exists.
     */
    public void restoreBitmap() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The position and the new-mark state only exist once the list has an adapter.
        if (listView.getAdapter() != null) {

            savePosition();
            adapter.disableNewMark(NewMarkType.TEXT);

            // Ids are gathered first and removed in a second loop, because removing from the map
            // while iterating its keySet would throw ConcurrentModificationException.
            ArrayList<Long> deleteFontIdList = new ArrayList<Long>();
            for (long fontId : requestedDownloadFontShownMap.keySet()) {
                // Entries still false belong to fonts whose row has not appeared yet, so they
                // survive to mark and scroll on a later visit.
                if (requestedDownloadFontShownMap.get(fontId))
                    deleteFontIdList.add(fontId);
            }
            for (long fontId : deleteFontIdList) {
                requestedDownloadFontShownMap.remove(fontId);
            }
        }

        container.getBean(OnDownloadExceptionListenerImpl.class).clear();
        // popupHelper is created in initView, so onPause relies on onCreate having completed.
        popupHelper.dismissPopup();
        // While paused, download results no longer set preventScrollToDownloaded, so returning can
        // still scroll to a requested font.
        paused = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // HashMap is Serializable, so the whole map is stored as a single value.
        outState.putSerializable(PARAM_REQUEST_DOWNLOAD_FONT_ID, requestedDownloadFontShownMap);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Called after onCreate, so it replaces the empty map from the field initializer before
        // the user interacts.
        requestedDownloadFontShownMap = (HashMap<Long, Boolean>) savedInstanceState.getSerializable(PARAM_REQUEST_DOWNLOAD_FONT_ID);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super so no download callback reaches a destroyed activity.
        fontDownloadService.unregisterListener(fontDownloadListener);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with REQ_CODE_EDIT_FONT_LIST does any work: a reload with progress that
        // also refreshes the other tabs.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case REQ_CODE_EDIT_FONT_LIST:
                        onRefreshListener.onRefresh(true, true);
                        break;
                    case REQ_CODE_DOWNLOAD_FONT:
                        break;
                    default:
                        break;
                }
            case Activity.RESULT_CANCELED:
                break;
        }
    }

    private void initView() {
        listView = ((ListView) findViewById(R.id.font_list));
        listView.setSelector(R.drawable.camera_empty_selector);
        // A missing extra yields -1, which equals MATCH_PARENT, so the list then fills its
        // parent's height.
        int gridHeight = getIntent().getIntExtra("gridHeight", -1);

        listView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, gridHeight));

        // The popup helper needs the list to anchor popups and to restore positions after folding.
        popupHelper = new SectionPopupHelper(this, listView);
    }

    public void onClickFontItem(View v) {
        // Row buttons are direct children of the row view whose tag holds the FontViewHolder.
        View parent = (View) v.getParent();
        FontViewHolder holder = (FontViewHolder) parent.getTag();

        if (holder != null) {
            LocaledDownloadedFont downloadedFont = holder.item.downloadedFont;
            // Only rows that carry a downloaded font react; other row types leave the field null.
            if (downloadedFont != null) {
                FontListHelper.sendOnFontSelectedNStatEvent(getEditMode(), downloadedFont.getEnglishFontName());
                onSelectFont(downloadedFont);
            }
        }
    }

    public void onClickFontDownload(View v) {
        View parent = (View) v.getParent();
        FontViewHolder holder = (FontViewHolder) parent.getTag();

        if (holder != null) {
            LocaledFont downloadableFont = holder.item.downloadableFont;
            if (downloadableFont != null) {
                // Stored as false, meaning requested but not yet seen, so the font counts as new
                // once it arrives.
                requestedDownloadFontShownMap.put(downloadableFont.getId(), false);
                FontListHelper.sendOnNStatEvent(getEditMode(), "cmr_fsd", "select", downloadableFont.getEnglishFontName());
                TextFontDownloadDetailActivity.startActivity(this, downloadableFont, editMode);
            }
        }
    }

    private void initFontList() {
        BeanContainer container = BeanContainerImpl.instance();
        fontBo = container.getBean(FontOverviewBo.class);
        // With cached data the list appears at once and the background refresh below still runs;
        // with none, a cancelable progress dialog covers the wait.
        if (!getFontContainer().isEmpty()) {
            initAdapter();
        }
        else {
            progressDialog = new SimpleProgressDialog(this);
            progressDialog.setCancelable(true);
            progressDialog.show();
        }

        HandyAsyncCommandEx command = new HandyAsyncCommandEx() {
            @Override
            public boolean executeExceptionSafely() {
                fontBo.refresh(onLoadListener);
                return true;
            }

            @Override
            public void onResult(boolean result, Exception e) {
                // Hides the dialog even if the load failed or the container stayed empty; hiding
                // again after initAdapter is harmless.
                hideProgressSafely();
            }
        };
        new HandyAsyncTaskEx(command).executeOnMultiThreaded();
    }

    /**
     * Each call replaces genericSectionDBUtil, genericSectionMap and the adapter, so every reload
     * rebuilds the whole list from the container.
     */
    private void initAdapter() {
        hideProgressSafely();
        genericSectionDBUtil = new GenericSectionDBUtil();
        genericSectionDBUtil.load(new GenericSectionDBUtil.OnGenericSectionLoadListener() {

            @Override
            public void onDataLoaded() {
                genericSectionMap = genericSectionDBUtil.getMap();
                adapter = new TextDownloadFontAdapter(TextFontDownloadListActivity.this, imageDownloader, getPreviewFontText(),
                        genericSectionMap, errorType, onRefreshListener);
                // Lets the adapter persist "seen" new marks through the DAO when disableNewMark is
                // called in onPause.
                adapter.addNewMarkDisabler(new DaoNewMarkDisabler<>());
                adapter.makeOverallList(getFontContainer());

                listView.setAdapter(adapter);
                // A requested downloaded font takes priority over the saved position, and that new
                // position is saved so the next rebuild starts there.
                if (scrollToDownloaded()) {
                    savePosition();
                }
                else if (TextTabType.DOWNLOAD.gridIndex < adapter.getCount()) {
                    listView.setSelectionFromTop(TextTabType.DOWNLOAD.gridIndex, TextTabType.DOWNLOAD.gridYPosition);
                }
            }
        });
    }

    private void hideProgressSafely() {
        if (progressDialog != null) {
            progressDialog.hide();
            progressDialog = null;
        }
    }

    /** Scrolls to the first downloaded font that was requested from this list, or to its section if folded. */
    private boolean scrollToDownloaded() {

        // Set after a download-triggered reload so the list keeps the user's current place.
        if (preventScrollToDownloaded) {
            return false;
        }

        // Holds the index of the nearest separator row seen so far, which stands in for the
        // section header.
        int currSectionIndex = 0;
        for (int i = 0; i < adapter.overallList.size(); i++) {
            ListItem item = adapter.overallList.get(i);
            if (item.type == ListRowType.SEPARATOR) {
                currSectionIndex = i;
            }
            if (item.type == ListRowType.DOWNLOADED) {
                if (requestedDownloadFontShownMap.containsKey(item.downloadedFont.getId())) {

                    // Example: rows [SEP 0, FONT 1, SEP 2, DL 3, DL 4] with a requested id on row
                    // 4 give currSectionIndex 2, selectIndex 2 if that section is folded, else 4.
                    int selectIndex = isFoldedItem(item.genericSectionId) ? currSectionIndex : i;
                    // When the row directly follows its separator, the header row is scrolled to
                    // instead, so a match on row 3 above scrolls to 2.
                    int scrollIndex = adapter.overallList.get(i - 1).type == ListRowType.SEPARATOR ? currSectionIndex : selectIndex;
                    listView.setSelectionFromTop(scrollIndex, 0);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unknown sections and a not-yet-loaded map both count as unfolded.
     */
    private boolean isFoldedItem(long sectionId) {
        if (genericSectionMap != null) {
            GenericSectionMeta data = genericSectionMap.get(sectionId);
            if (data != null && data.folded) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the input lines with a trailing space each and turns newlines into spaces: ["Hi",
     * "a\nb"] becomes "Hi a b "; an empty list gives "".
     */
    private String getPreviewFontText() {

        ArrayList<String> inputTextList = textInfo.textList;
        StringBuilder sb = new StringBuilder();
        for (String str : inputTextList) {
            sb.append(str).append(" ");
        }

        return sb.toString().replaceAll("\n", " ");
    }

    /**
     * Stored in static fields of TextTabType.DOWNLOAD, so the position outlives this activity and
     * is shared with any other user of that constant.
     */
    private void savePosition() {
        TextTabType.DOWNLOAD.gridIndex = listView.getFirstVisiblePosition();
        View firstView = listView.getChildAt(0);
        if (firstView != null) {
            // With no child views the previous y offset is kept and only the index is updated.
            TextTabType.DOWNLOAD.gridYPosition = firstView.getTop();
        }
    }

    private void onSelectFont(final LocaledDownloadedFont downloadedFont) {
        if (clickable) {
            clickable = false;
            String path = downloadedFont.getFontFile().getAbsolutePath();
            if (StringUtils.isBlank(path)) {
                CustomToastHelper.showExceptionTemporalError(this);
            }
            else {
                // Copies every text setting from the current TextInfo except the font path, and
                // sets the palette type to FILL_PALETTE.
                final TextInfo newTextInfo = new TextInfo(textInfo.textList, path, textInfo.textSize,
                        textInfo.textColor, textInfo.textStrokeWidth, textInfo.textOutlineWidth,
                        textInfo.textOutlineColor, TextColorCtrl.ColorPickerType.FILL_PALETTE);

                // Picking the font already in use returns RESULT_CANCELED without rendering
                // anything.
                if (newTextInfo.equals(textInfo)) {
                    setActivityResult(Activity.RESULT_CANCELED, new Intent());
                    finish();
                }
                else {
                    TextImageHelper.DisplayScaleBitmap scaleBitmap = textImageHelper.makeTextBitmap(newTextInfo, margin, originImgPixelSize);
                    final float displayScale = scaleBitmap.displayScale;
                    final SafeBitmap safeBitmap = scaleBitmap.safeBitamp;

                    // A null bitmap means rendering failed; the tap guard is released so the user
                    // can try again.
                    if (safeBitmap.getBitmap() == null) {
                        CustomToastHelper.showExceptionTemporalError(this);
                        clickable = true;
                    }
                    else {
                        final Intent intent = textImageHelper.getNewIntent(safeBitmap.uri, displayScale, safeBitmap.getWidth(),
                                safeBitmap.getHeight(), newTextInfo, TextTabType.DOWNLOAD);

                        final TextHistory textHistory = new TextHistory(safeBitmap.uri, newTextInfo.textList,
                                String.valueOf(downloadedFont.getId()), FontType.DOWNLOADED, downloadedFont.getFontFormat(),
                                displayScale, newTextInfo.textSize);

                        // Saving runs asynchronously; the result and finish happen only in the
                        // callback, which releases the bitmap in both outcomes.
                        textImageHelper.saveToCache(safeBitmap, textHistory, displayScale, fromTextInputActivity,
                                new MyStampHelper.OnMyStampSaveCompletedListener() {
                                    @Override
                                    public void onSaveCompleted(boolean result) {
                                        clickable = true;
                                        safeBitmap.release();
                                        if (!result) {
                                            CustomToastHelper.showExceptionTemporalError(TextFontDownloadListActivity.this);
                                            clickable = true;
                                        }
                                        else {
                                            // Font history is written only after the cache save
                                            // succeeds, just before returning RESULT_OK.
                                            saveFontHistory(new GenericFont(FontType.DOWNLOADED, downloadedFont.getFontFormat(), downloadedFont.getId(),
                                                    downloadedFont.getName()));
                                            setActivityResult(Activity.RESULT_OK, intent);
                                            finish();
                                        }
                                    }
                                });
                    }
                }
            }
        }
    }

    /**
     * When hosted inside a parent activity, the result must be set on the parent, since the
     * parent's result is the one delivered to the caller.
     */
    private void setActivityResult(int resultCode, Intent intent) {
        if (getParent() == null)
            setResult(resultCode, intent);
        else
            getParent().setResult(resultCode, intent);
    }

    /**
     * Runs as a database task; the empty onSucceeded means nothing happens on the UI afterwards.
     */
    private void saveFontHistory(final GenericFont genericFont) {

        DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {
            @Override
            protected boolean executeDbWork() {
                BeanContainer container = BeanContainerImpl.instance();
                DBContainer cameraDB = DBContainer.instance();

                // 同じ名前のフォントに関しては同じ扱いをする
                List<String> fontNameList = getSameFontList(Long.parseLong(genericFont.fontId));
                for (String fontName : fontNameList) {
                    cameraDB.fontHistoryDao.delete(new GenericFont(genericFont.fontType, genericFont.fontFormat, genericFont.fontId, fontName));
                }
                // Added after deleting the other localized names, so one id keeps only the newly
                // selected entry in history.
                cameraDB.fontHistoryDao.addAndDeleteIfMaxExceeded(genericFont);
                return true;
            }

            @Override
            protected void onSucceeded() {
            }
        };
        dbTask.execute();

    }

    /**
     * Takes at most one name from each of the three language lists, so it returns zero to three
     * names, possibly repeated.
     */
    private List<String> getSameFontList(long id) {
        List<String> fontNameList = new ArrayList<String>();
        addSameFontList(getFontContainer().downloadedListWithAppLang, id, fontNameList);
        addSameFontList(getFontContainer().downloadedListWithSystemLang, id, fontNameList);
        addSameFontList(getFontContainer().downloadedListWithEngLang, id, fontNameList);
        return fontNameList;
    }

    /**
     * Stops at the first match; font ids are treated as unique within one list.
     */
    private void addSameFontList(List<LocaledDownloadedFont> downloadedFonlist, long id, List<String> fontNameList) {
        for (LocaledDownloadedFont font : downloadedFonlist) {
            if (font.getId() == id) {
                fontNameList.add(font.getName());
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        NStatHelper.sendEvent(getEditMode(), "cmr_tms", "backbutton");
        Intent intent = new Intent();
        // The cancel result still carries the DOWNLOAD tab type for the caller.
        intent.putExtra("textTabType", TextTabType.DOWNLOAD);
        setActivityResult(Activity.RESULT_CANCELED, intent);
        super.onBackPressed();
    }

    public void onClickFadeOutBtn(View v) {
        // The first visible view and position are recorded before unfolding so the helper can
        // restore the list afterwards.
        popupHelper.setFirstVisibleViewAndPosition();
        onClickPopupUnFoldBtn(v);
    }

    public void onClickPopupBtn(View v) {
        View parent = (View) v.getParent();
        FontViewHolder holder = (FontViewHolder) parent.getTag();

        // Edit and delete popups are offered only for downloaded-font sections; other separators
        // ignore the button.
        if (GenericSectionType.isDownloadedFontSection(holder.item.genericSectionId)) {
            popupHelper.showPopup(v, SectionPopupModel.makeSectionPopupTypes(getEditSectionPopup(), getDeleteSectionPopup()));
        }
    }

    /**
     * Wraps onClickPopupEditBtn as the EDIT entry of the section popup.
     */
    private SectionPopupModel getEditSectionPopup() {
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickPopupEditBtn(v);
            }
        };
        return new SectionPopupModel(SectionPopupModel.SectionPopupType.EDIT, onClickListener);
    }

    /**
     * Wraps onClickPopupDeleteBtn as the DELETE entry of the section popup.
     */
    private SectionPopupModel getDeleteSectionPopup() {
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickPopupDeleteBtn(v);
            }
        };
        return new SectionPopupModel(SectionPopupModel.SectionPopupType.DELETE, onClickListener);
    }

    public void onClickPopupDismissBtn(View v) {
        popupHelper.dismissPopup();
    }

    public void onClickPopupFoldUnFoldBtn(View v) {
        View sectionView = (View) v.getParent();
        // The separator is stored in popupHelper because onClickPopupFoldBtn and the edit and
        // delete handlers read it back from there.
        popupHelper.setSeparatorView(sectionView);

        // A selected toggle means the section is currently folded, so clicking it unfolds.
        if (v.isSelected()) {
            onClickPopupUnFoldBtn(v);
        }
        else {
            onClickPopupFoldBtn(v);
        }
    }

    public void onClickPopupUnFoldBtn(View v) {
        sendNClickEvent(v, "openselect");
        // Here the section id comes from the view's tag, while folding reads it from the
        // separator's holder.
        long sectionId = (Long) v.getTag(R.id.section_position_tag);

        // The in-memory map and the database are both updated, so the fold state survives the next
        // rebuild and later launches.
        genericSectionMap.put(sectionId, new GenericSectionMeta(sectionId, false));
        genericSectionDBUtil.update(sectionId, false);

        // prepareFolding runs before refreshListView and makeOverallList rebuilds the rows
        // afterwards; the same order is used for folding.
        adapter.prepareFolding(getFontContainer());
        popupHelper.refreshListView(adapter);

        adapter.makeOverallList(getFontContainer());

        adapter.notifyDataSetChanged();
    }

    public void onClickPopupFoldBtn(View v) {
        // Relies on onClickPopupFoldUnFoldBtn having stored the separator just before.
        View seperatorView = popupHelper.getSeparatorView();
        sendNClickEvent(seperatorView, "closeselect");
        FontViewHolder holder = (FontViewHolder) seperatorView.getTag();
        long sectionId = holder.item.genericSectionId;

        genericSectionMap.put(sectionId, new GenericSectionMeta(sectionId, true));
        genericSectionDBUtil.update(sectionId, true);

        adapter.prepareFolding(getFontContainer());
        popupHelper.refreshListView(adapter);

        adapter.makeOverallList(getFontContainer());

        adapter.notifyDataSetChanged();

    }

    public void onClickPopupEditBtn(View v) {
        View seperatorView = popupHelper.getSeparatorView();
        sendNClickEvent(seperatorView, "editselect");
        FontViewHolder holder = (FontViewHolder) seperatorView.getTag();
        long sectionId = holder.item.genericSectionId;
        // Gets the container's own list for this section, not a copy; unknown sections give an
        // empty list.
        List<LocaledDownloadedFont> downloadedFontList = getDownloadedListFromContainer(sectionId);
        ArrayList<LocaledDownloadedFont> list = (ArrayList<LocaledDownloadedFont>) downloadedFontList;

        TextFontDeleteListActivity.startActivity(this, sectionId, list, textInfo, editMode);
    }

    public void onClickPopupDeleteBtn(View v) {
        View seperatorView = popupHelper.getSeparatorView();
        sendNClickEvent(seperatorView, "deleteselect");
        // Deletion happens only after the user confirms in the alert dialog.
        popupHelper.showAlertDialogWithDeleteMsg(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteFontSection();
            }
        });
    }

    private void sendNClickEvent(View seperatorView, String itemCode) {
        // Events are sent only when the separator carries a non-blank name tag.
        Object obj = seperatorView.getTag(R.id.separator_name_tag);
        if (obj != null) {
            String docId = (String) obj;
            if (!StringUtils.isBlank(docId)) {
                NStatHelper.sendEvent(getEditMode(), "cmr_fms", itemCode, docId);
            }
        }
    }

    private void deleteFontSection() {
        SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(this,
                new HandyAsyncCommandEx() {
                    @Override
                    public boolean executeExceptionSafely() throws Exception {
                        // The separator is read when the command runs, so it must still be the one
                        // chosen in the popup.
                        View seperatorView = popupHelper.getSeparatorView();
                        FontViewHolder holder = (FontViewHolder) seperatorView.getTag();
                        long sectionId = holder.item.genericSectionId;
                        List<LocaledDownloadedFont> deleteList = getDownloadedListFromContainer(sectionId);
                        DownloadedFontBo downloadedFontBo = new DownloadedFontBoImpl();

                        for (LocaledDownloadedFont font : deleteList) {
                            // Each font in the section is removed through cancelDownload, using
                            // only its id.
                            downloadedFontBo.cancelDownload(font.getId());
                        }
                        BeanContainer container = BeanContainerImpl.instance();
                        final FontOverviewBo fontBo = container.getBean(FontOverviewBo.class);
                        // The reload rebuilds the list through onLoadListener; the other tabs are
                        // refreshed after the task finishes.
                        fontBo.refresh(onLoadListener);
                        return true;
                    }

                    @Override
                    public void onResult(boolean result, Exception e) {
                        refreshHelper.refresh();
                    }
                });
        task.executeOnMultiThreaded();
    }

    private List<LocaledDownloadedFont> getDownloadedListFromContainer(long genericSectionId) {
        List<LocaledDownloadedFont> downloadedFontList;
        // The three downloaded sections map to the app-language, system-language and English lists
        // in that order; any other id gets a fresh empty list.
        if (genericSectionId == GenericSectionType.FONT_DOWNLOAED_USER.getSectionId())
            downloadedFontList = getFontContainer().downloadedListWithAppLang;
        else if (genericSectionId == GenericSectionType.FONT_DOWNLOAED_DEVICE.getSectionId())
            downloadedFontList = getFontContainer().downloadedListWithSystemLang;
        else if (genericSectionId == GenericSectionType.FONT_DOWNLOAED_ALL.getSectionId())
            downloadedFontList = getFontContainer().downloadedListWithEngLang;
        else
            downloadedFontList = new ArrayList<LocaledDownloadedFont>();
        return downloadedFontList;
    }

    private final DownloadListener fontDownloadListener = new DownloadListener() {
        @Override
        public void onResult(long sectionId, ResultType resultType, Exception e) {
            if (!paused) {
                preventScrollToDownloaded = true;
            }
            savePosition();
            onRefreshListener.onRefresh(false, false);
        }

        @Override
        public void onProgress(long sectionId, int progress) {
        }
    };

    @Override
    public EditMode getEditMode() {
        return editMode;
    }
}
