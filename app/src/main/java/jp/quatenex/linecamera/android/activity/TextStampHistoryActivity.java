/*
 * Shows the saved text-stamp history in a list grouped into foldable sections, and returns a
 * chosen entry to the calling screen as an activity result. The caller passes a default text size,
 * the original image pixel size and a text margin. onCreate builds the views and then loads the
 * history and font list on a database task; the adapter is created only after the section fold
 * states have also loaded. When an entry is tapped, its stored bitmap is loaded and compared with
 * the size TextImageHelper expects now: a match returns the stored URI, and a mismatch regenerates
 * the bitmap, caches it and returns the new one. The scroll position is kept in
 * TextTabType.HISTORY so it carries over to the next opening.
 */
package jp.quatenex.linecamera.android.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.helper.CameraImageCacheHelper;
import jp.quatenex.common.android.utils.helper.CommonTitleHelper;
import jp.quatenex.common.android.utils.helper.DatabaseAsyncTask;
import jp.quatenex.common.android.utils.helper.ImageCacheHelper;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.db.GenericSectionDBUtil;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.edit.adapter.TextStampHistoryAdapter;
import jp.quatenex.linecamera.android.edit.helper.FontListHelper;
import jp.quatenex.linecamera.android.edit.helper.MyStampHelper;
import jp.quatenex.linecamera.android.edit.helper.MyTextStampHelper;
import jp.quatenex.linecamera.android.edit.helper.SectionPopupHelper;
import jp.quatenex.linecamera.android.edit.model.SectionPopupModel;
import jp.quatenex.linecamera.android.edit.model.Size;
import jp.quatenex.linecamera.android.edit.model.TextInfo;
import jp.quatenex.linecamera.android.edit.model.TextTabType;
import jp.quatenex.linecamera.android.edit.text.TextColorCtrl;
import jp.quatenex.linecamera.android.edit.text.TextImageHelper;
import jp.quatenex.linecamera.android.resource.model.GenericSectionMeta;
import jp.quatenex.linecamera.android.resource.model.font.TextHistory;

public class TextStampHistoryActivity extends BaseActivity {
    /**
     * Extra key for the default text size; the other extras in this class use literal keys.
     */
    private static final String PARAM_TEXT_SIZE = "textSize";
    private ListView listView;
    private TextStampHistoryAdapter adapter;
    private FontListHelper fontListHelper;
    /**
     * Font size used for entries whose stored size is not positive; stays 0 when the extra is
     * absent.
     */
    private float textSize = 0;
    private View moreBtn;
    private ViewGroup popupLayout;
    private GenericSectionDBUtil genericSectionDBUtil;
    /**
     * Maps section id to its fold state. It is null until GenericSectionDBUtil finishes loading,
     * and the fold, unfold and delete handlers read and update it directly.
     */
    private Map<Long,GenericSectionMeta> genericSectionMap;
    /**
     * Assigned on the database task's worker thread, then handed to the adapter. Deletions edit
     * this list in place and then rebuild the adapter's overall list from it.
     */
    private List<TextHistory> textHistoryList;
    private SectionPopupHelper popupHelper;
    /**
     * Both values are passed to TextImageHelper when computing the expected bitmap size and when
     * regenerating a bitmap.
     */
    private int originImgPixelSize;
    private Rect margin;

    /**
     * editFlowCode comes back as the request code to the caller's onActivityResult. No
     * "gridHeight" extra is set here, so initView falls back to -1.
     */
    public static void startActivityForResult(final Activity activity, final int editFlowCode, final float textSize, final int originImgPixelSize, final Rect margin) {
        final Intent intent = new Intent(activity, TextStampHistoryActivity.class);
        intent.putExtra(PARAM_TEXT_SIZE, textSize);
        intent.putExtra("originalImgPixelSize", originImgPixelSize);
        intent.putExtra("editTextMargin", margin);
        activity.startActivityForResult(intent, editFlowCode);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_text_input_history_layout);
        this.textSize = getIntent().getFloatExtra(PARAM_TEXT_SIZE, 0);
        this.originImgPixelSize = getIntent().getIntExtra("originalImgPixelSize", 0);
        // May be null when the caller passed no margin; it is forwarded as is to TextImageHelper.
        this.margin = getIntent().getParcelableExtra("editTextMargin");
        this.fontListHelper = new FontListHelper(this);
        // initView must run first, because loadHistory's callbacks use listView and popupHelper.
        initView();
        loadHistory();
    }

    @Override
    protected void onPause() {
        // The adapter is null while the history load is still running, so there is no position to
        // save and no bitmaps to release.
        if (adapter != null) {
            savePosition();
            // Frees the bitmaps held by the adapter's image views; notifyDataSetChanged in
            // onResume rebinds the rows so they load again.
            ImageCacheHelper.releaseBitmapInHashSet(adapter.imageViewSet);
        }
        CameraImageCacheHelper.clearMemoryCache(false);
        // popupHelper is created in initView, so it exists by the time onPause can run.
        popupHelper.dismissPopup();
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        super.onResume();
        // Runs after super.onResume and sets up the shared title bar for this list.
        CommonTitleHelper.initTitleLayout(this, listView);
    }

    /**
     * Loading happens in two steps: the history rows and the font list are read on the database
     * task, then the section fold states load through GenericSectionDBUtil. The list shows nothing
     * until both have finished.
     */
    private void loadHistory() {
        final DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {
            @Override
            protected boolean executeDbWork() {
                BeanContainerImpl.instance();
                DBContainer cameraDB = DBContainer.instance();
                textHistoryList = cameraDB.textHistoryDao.getList();
                TextStampHistoryActivity.this.fontListHelper.init();
                return true;
            }

            @Override
            protected void onSucceeded() {
                genericSectionDBUtil = new GenericSectionDBUtil();
                genericSectionDBUtil.load(new GenericSectionDBUtil.OnGenericSectionLoadListener() {
                    @Override
                    public void onDataLoaded() {
                        genericSectionMap = genericSectionDBUtil.getMap();
                        adapter = new TextStampHistoryAdapter(TextStampHistoryActivity.this, textHistoryList, genericSectionMap, fontListHelper, longClickListener);
                        listView.setAdapter(adapter);
                        // The saved index may be past the end if entries were deleted since it was
                        // stored. For example, gridIndex 12 with only 5 rows skips the restore
                        // rather than selecting a missing row.
                        if (TextTabType.HISTORY.gridIndex < adapter.getCount()) {
                            listView.setSelectionFromTop(TextTabType.HISTORY.gridIndex, TextTabType.HISTORY.gridYPosition);
                        }
                    }
                });
            }

            @Override
            protected void onFailed() {
                // The list stays empty, and the adapter stays null, after a failed read.
                CustomToastHelper.showExceptionTemporalError(TextStampHistoryActivity.this);
            }
        };
        dbTask.execute();
    }

    private void initView() {
        LinearLayout historyHeader = new LinearLayout(this);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 10);
        historyHeader.setLayoutParams(params);

        listView = (ListView)findViewById(R.id.text_history_list);
        listView.setSelector(R.drawable.camera_empty_selector);
        listView.setDividerHeight(0);

        popupHelper = new SectionPopupHelper(this, listView);
        // The default of -1 has the same value as MATCH_PARENT, so without the extra the list
        // fills its parent's height.
        int gridHeight = getIntent().getIntExtra("gridHeight", -1);
        listView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, gridHeight));

        ImageButton closeBtn = (ImageButton)findViewById(R.id.stamp_history_close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        ResType.IMAGE.apply(closeBtn, Option.DEEPCOPY, StyleGuide.SIMPLE_FG);

        moreBtn = findViewById(R.id.stamp_history_more_btn);
        ResType.IMAGE.apply(moreBtn, Option.DEEPCOPY, StyleGuide.SIMPLE_FG);
        popupLayout = (ViewGroup)findViewById(R.id.stamp_history_popup_layout);
        // Starts hidden; the more button toggles it between GONE and VISIBLE.
        popupLayout.setVisibility(View.GONE);
        moreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                popupLayout.setVisibility(popupLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
            }
        });

        // Hides the more button when the stored history is already empty.
        updateMoreBtn();

        View popupBtn = findViewById(R.id.stamp_history_popup_btn);
        popupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                int msgId = R.string.clear_all;

                CustomAlertDialog.Builder builder = new CustomAlertDialog.Builder(TextStampHistoryActivity.this)
                .contentText(msgId)
                .positiveText(R.string.alert_delete_history_msg_positive)
                .positiveStyle(StyleGuide.RED)
                .positiveListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Deletes every stored entry, then empties the in-memory list so the
                        // adapter shows no rows without reloading.
                        MyTextStampHelper.deleteAllHistory(false);
                        textHistoryList.clear();
                        adapter.makeOverallList(textHistoryList, fontListHelper);
                        adapter.notifyDataSetChanged();
                        // Re-queries the database so the more button is hidden once nothing is
                        // left.
                        updateMoreBtn();
                    }
                }).negativeText(R.string.alert_common_cancel)
                .onDismissListener(new DialogInterface.OnDismissListener() {
                    // Runs on both confirm and cancel, so the popup closes either way.
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        popupLayout.setVisibility(View.GONE);
                    }
                });
                builder.show();

            }
        });

        View popupText = findViewById(R.id.stamp_history_popup_text);
        ResType.TEXT.apply(popupText, StyleGuide.FG05_01);

        View popupIcon = findViewById(R.id.stamp_history_popup_icon);
        ResType.IMAGE.apply(popupIcon, Option.DEEPCOPY, StyleGuide.FG05_01);
    }

    /**
     * Reads the database instead of textHistoryList, so the result reflects what is actually
     * stored. It only ever hides the button and popup; nothing here shows them again.
     */
    public void updateMoreBtn() {
        final DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {
            List<TextHistory> historyList;
            @Override
            protected boolean executeDbWork() {
                BeanContainerImpl.instance();
                DBContainer cameraDB = DBContainer.instance();
                this.historyList = cameraDB.textHistoryDao.getList();
                return true;
            }

            @Override
            protected void onSucceeded() {
                if (this.historyList.isEmpty()) {
                    moreBtn.setVisibility(View.GONE);
                    popupLayout.setVisibility(View.GONE);
                }
            }
        };
        dbTask.execute();
    }

    /**
     * Public click handler. v must be one of the icon views in a history row; a blank or
     * unresolved URI does nothing.
     */
    public void onClickItem(final View v) {
        final String selectedUri = getSelectedUri(v);
        if (StringUtils.isBlank(selectedUri)) {
            return;
        }
        // Loads the stored bitmap for the URI in the background with a progress indicator, then
        // matches it to its history entry.
        MyTextStampHelper.getBitmapAsync(TextStampHistoryActivity.this, selectedUri, false, new MyStampHelper.OnMyStampBitmapLoadListener() {
            @Override
            public boolean isShowingProgress() {
                return true;
            }

            @Override
            public void onBitmapLoaded(SafeBitmap myStampBitmap) {
                // Names are compared case-sensitively. If several entries share a name, the last
                // index wins; if none match, the activity stays open.
                int idx = -1;
                for (int i = 0; i < textHistoryList.size(); i ++) {
                    TextHistory history = textHistoryList.get(i);
                    if (history.name.equals(selectedUri)) {
                        idx = i;
                    }
                }
                if (idx != -1) {
                    TextHistory textHistory = textHistoryList.get(idx);
                    onMyStampLoaded(myStampBitmap, textHistory, selectedUri);
                }
            }
        });
    }

    /**
     * Chooses between reusing the stored bitmap and regenerating it, based on the size the text
     * would render at now.
     */
    private void onMyStampLoaded(SafeBitmap myStampBitmap, TextHistory textHistory, String selectedUri) {
        String fontId = textHistory.fontId;
        String fontPath;
        // Font ids under the system font directory are already usable paths; other ids are
        // resolved to a file through getFontPath.
        if (fontId.contains("/system/fonts/")) { //System Font is in the HISTORY
            fontPath = fontId;
        } else {
            fontPath = textHistory.getFontPath().getAbsolutePath();
        }

        float fontSize;
        // A stored size of 0 falls back to the caller's size, so with textSize 24f the text is
        // rebuilt at 24f.
        if (0 < textHistory.fontSize) {
            fontSize = textHistory.fontSize;
        } else {
            fontSize = textSize; // Default
        }

        // The rebuilt text always uses black with the fill palette, whatever colour the entry had
        // before.
        TextInfo newTextInfo = new TextInfo(
            (ArrayList) textHistory.getContentList(),
            fontPath,
            fontSize,
            Color.BLACK,
            TextColorCtrl.ColorPickerType.FILL_PALETTE);

        TextImageHelper helper = new TextImageHelper(TextStampHistoryActivity.this);
        // The size a freshly rendered bitmap would have with the current margin and original pixel
        // size.
        Size expectedSize = helper.getExpectedBitmapSize(newTextInfo, margin, originImgPixelSize);

        // For example, expected 300x120 against a stored 300x120 reuses the stored bitmap, while
        // 320x120 regenerates it. A null bitmap also takes the reuse path, and then the result
        // carries no width or height extras.
        if (myStampBitmap == null || (expectedSize.width == myStampBitmap.getWidth() && expectedSize.height == myStampBitmap.getHeight())) {
            // Re-adds the entry through addAndDeleteIfMaxExceeded.
            saveHistory(textHistory);
            Intent intent = new Intent();
            intent.putExtra("textTabType", TextTabType.HISTORY);
            intent.putExtra("bitmapUri", selectedUri);
            intent.putExtra("stampScale", textHistory.scale);
            if (myStampBitmap != null) {
                intent.putExtra("bitmapWidth", myStampBitmap.getWidth());
                intent.putExtra("bitmapHeight", myStampBitmap.getHeight());
                // Released only after its width and height have been copied into the result.
                myStampBitmap.release();
            }
            intent.putExtra("textInfo", newTextInfo);
            setResultAndFinish(intent);
        } else {
            reMakeTextBitmap(helper, myStampBitmap, selectedUri, newTextInfo, fontId, textHistory);
        }
    }

    /**
     * Reached only with a non-null bitmap, because a null one takes the reuse branch. The old
     * entry is deleted and its bitmap released before the new one is made.
     */
    private void reMakeTextBitmap(TextImageHelper helper, final SafeBitmap myStampBitmap, final String selectedUri, TextInfo newTextInfo, final String fontId, final TextHistory textHistory) {
        MyTextStampHelper.deleteHistory(selectedUri, true);
        myStampBitmap.release();

        TextImageHelper.DisplayScaleBitmap scaleBitmap = helper.makeTextBitmap(newTextInfo, margin, originImgPixelSize);
        float displayScale = scaleBitmap.displayScale;
        final SafeBitmap safeBitmap = scaleBitmap.safeBitamp;

        // On render failure the activity shows a warning and stays open, but the old entry has
        // already been deleted.
        if (safeBitmap.getBitmap() == null) {
            CustomToastHelper.showWarn(TextStampHistoryActivity.this, R.string.exception_temporal_toast);
            return;
        }

        final Intent intent = helper.getNewIntent(
            safeBitmap.uri, displayScale, safeBitmap.getWidth(),
            safeBitmap.getHeight(), newTextInfo, TextTabType.HISTORY);

        // The new entry keeps the font fields and stored font size, but gets the new URI and the
        // new display scale as its scale.
        final TextHistory newTextHistory = new TextHistory(
            safeBitmap.uri, newTextInfo.textList, fontId, textHistory.fontType,
            textHistory.fontFormat, displayScale, textHistory.fontSize);

        // Saving is asynchronous. The callback releases the bitmap on both outcomes, and only a
        // successful save returns the result and closes the screen.
        helper.saveToCache(safeBitmap, newTextHistory, displayScale, true, new MyStampHelper.OnMyStampSaveCompletedListener() {
            @Override
            public void onSaveCompleted(boolean bResult) {
                safeBitmap.release();
                if (!bResult) {
                    CustomToastHelper.showWarn(TextStampHistoryActivity.this, R.string.exception_temporal_toast);
                    return;
                }
                setResultAndFinish(intent);
            }
        });
    }

    /**
     * When this activity is embedded in a parent activity, the result has to go on the parent to
     * reach the original caller.
     */
    private void setResultAndFinish(Intent intent) {
        if (getParent() == null) {
            setResult(RESULT_OK, intent);
        } else {
            getParent().setResult(RESULT_OK, intent);
        }
        finish();
    }

    /**
     * The row view is three levels above the tapped icon, and its tag is the adapter's view
     * holder. The icon's index in imgIconArray selects the same index in uriArray. Returns null
     * when the holder or its arrays are missing or the view is not one of the icons.
     */
    private String getSelectedUri(final View v) {
        View listItemView = (View)v.getParent().getParent().getParent();
        Object obj = listItemView.getTag(); //(Holder)
        String uniqueName = null;
        TextStampHistoryAdapter.MyStampViewHolder holder = (TextStampHistoryAdapter.MyStampViewHolder)obj;
        if (holder == null || holder.imgIconArray == null ||
            holder.uriArray == null) {
            return null;
        }
        for (int i = 0; i < holder.imgIconArray.length; i++) {
            if (v == holder.imgIconArray[i]) {
                uniqueName = holder.uriArray[i];
                break;
            }
        }
        return uniqueName;
    }

    /**
     * A long press asks to delete that entry. Returning true consumes the event, so the normal
     * click does not also run.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(final View v) {
            String selectedUri = getSelectedUri(v);
            if (!StringUtils.isBlank(selectedUri)) {
                removeHistory(selectedUri);
            }
            return true;
        }
    };

    private void removeHistory(final String selectedUri) {
        final String uniqueName = selectedUri;
        CustomAlertDialog.show(this, R.string.delete_stamp_history_msg, R.string.alert_delete_history_msg_positive,
            R.string.alert_common_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Only the positive button deletes; cancel leaves the history unchanged.
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        removeMyStampHistory(uniqueName);
                        updateMoreBtn();
                    }
                }
            }, null);
    }

    /**
     * Removes the entry from storage, then removes the first case-insensitive name match from the
     * local list.
     */
    private void removeMyStampHistory(String uniqueName) {
        MyTextStampHelper.deleteHistory(uniqueName, false);
        int size = textHistoryList.size();
        for (int i = 0; i < size; i++) {
            TextHistory history = textHistoryList.get(i);
            String name = history.name;
            if (name.equalsIgnoreCase(uniqueName)) {
                textHistoryList.remove(i);
                // The break is required: removing an item shifts later indices, and size was read
                // before the loop started.
                break;
            }
        }
        adapter.makeOverallList(textHistoryList, fontListHelper);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Records the back press, then sets the cancel result before super.onBackPressed finishes
        // the activity.
        NStatHelper.sendEvent("cmr_tms", "backbutton");
        onSelectCancel();
        super.onBackPressed();
    }

    /**
     * Writes to the database only if the entry's bitmap can still be loaded from storage;
     * otherwise the task returns false and nothing changes.
     */
    private void saveHistory(final TextHistory myTextStamp) {
        final DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {
            @Override
            protected boolean executeDbWork() {
                BeanContainerImpl.instance();
                DBContainer cameraDB = DBContainer.instance();

                SafeBitmap bitmap = MyTextStampHelper.getMyStampBitmap(myTextStamp.name, true);
                if (bitmap != null && bitmap.getBitmap() != null) {
                    bitmap.release();
                    cameraDB.textHistoryDao.addAndDeleteIfMaxExceeded(myTextStamp);
                    return true;
                }
                return false;
            }

            @Override
            protected void onSucceeded() {
            }
        };
        dbTask.execute();
    }

    /**
     * Stored in TextTabType.HISTORY so loadHistory can restore it next time. getTop is negative
     * for a partly scrolled first row, for example -40; an empty list leaves the previous Y offset
     * in place.
     */
    private void savePosition() {
        TextTabType.HISTORY.gridIndex = listView.getFirstVisiblePosition();
        View firstView = listView.getChildAt(0);
        if (firstView != null) {
            TextTabType.HISTORY.gridYPosition = firstView.getTop();
        }
    }

    /**
     * The cancel result carries the tab type so the caller can tell which tab was closed.
     */
    private void onSelectCancel() {
        Intent intent = new Intent();
        intent.putExtra("textTabType", TextTabType.HISTORY);
        if (getParent() == null) {
            setResult(RESULT_CANCELED, intent);
        } else {
            getParent().setResult(RESULT_CANCELED, intent);
        }
    }

    /**
     * Opens the section popup with a single delete action.
     */
    public void onClickPopupBtn(View v) {
        popupHelper.showPopup(v, SectionPopupModel.makeSectionPopupTypes(getDeletableSection()));
    }

    private SectionPopupModel getDeletableSection() {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickPopupDeleteBtn(v);
            }
        };

        SectionPopupModel sectionPopupModel = new SectionPopupModel(SectionPopupModel.SectionPopupType.DELETE, onClickListener);
        return sectionPopupModel;
    }

    public void onClickFadeOutBtn(View v) {
        // Captures the current list position before unfolding, so the unfold can keep the view in
        // place.
        popupHelper.setFirstVisibleViewAndPosition();
        onClickPopupUnFoldBtn(v);
    }

    /**
     * The button's parent is the section header. It is stored as the separator view for the later
     * fold and delete handlers. A selected button means the section is folded, so it gets
     * unfolded.
     */
    public void onClickPopupFoldUnFoldBtn(final View v) {
        View sectionView = (View)v.getParent();
        popupHelper.setSeparatorView(sectionView);

        if (v.isSelected()) {
            onClickPopupUnFoldBtn(v);
        } else {
            onClickPopupFoldBtn(v);
        }
    }

    public void onClickPopupFoldBtn(final View v) {
        // The section id is the Long tag on the separator view. The folded state is both stored in
        // the database and kept in the map the adapter reads.
        long sectionId = ((Long)popupHelper.getSeparatorView().getTag()).longValue();
        genericSectionMap.put(sectionId, new GenericSectionMeta(sectionId, true));
        genericSectionDBUtil.update(sectionId, true);
        popupHelper.refreshListView(adapter);
        adapter.makeOverallList(textHistoryList, fontListHelper);
        adapter.notifyDataSetChanged();
    }

    public void onClickPopupUnFoldBtn(final View v) {
        // Unlike folding, the section id is read from the tapped view's own section_position_tag
        // rather than from the separator view.
        long historySectionId = ((Long)v.getTag(R.id.section_position_tag)).longValue();
        genericSectionMap.put(historySectionId, new GenericSectionMeta(historySectionId, false));
        genericSectionDBUtil.update(historySectionId, false);
        popupHelper.refreshListView(adapter);
        adapter.makeOverallList(textHistoryList, fontListHelper);
        adapter.notifyDataSetChanged();
    }

    public void onClickPopupDismissBtn(final View v) {
        popupHelper.dismissPopup();
    }

    /**
     * After confirmation, deletes the whole stored history regardless of section, empties the list
     * and marks the section unfolded.
     */
    public void onClickPopupDeleteBtn(final View v) {
        // set delete msg
        popupHelper.showAlertDialogWithDeleteMsg(new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                long sectionId = ((Long)popupHelper.getSeparatorView().getTag()).longValue();
                MyTextStampHelper.deleteAllHistory(false);
                textHistoryList.clear();
                genericSectionDBUtil.update(sectionId, false);
                genericSectionMap.put(sectionId, new GenericSectionMeta(sectionId, false));
                popupHelper.refreshListView(adapter);
                adapter.makeOverallList(textHistoryList, fontListHelper);
                adapter.notifyDataSetChanged();
            }
        });
    }
}
