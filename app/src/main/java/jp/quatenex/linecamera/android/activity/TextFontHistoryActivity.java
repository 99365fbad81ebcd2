/*
 * Shows the user's font history as a list in which each row previews the current text in that
 * font, and turns a picked row into a new text bitmap that is cached and returned to the caller.
 * onCreate reads the text, margin and pixel size from the intent and sets up the list view.
 * loadHistory then reads history on a background database task and, once section metadata has
 * loaded, builds the adapter and restores the scroll position kept in TextTabType.HISTORY. Long
 * clicks and the section popup delete history, and fold/unfold buttons update genericSectionMap,
 * persist it and rebuild the adapter's list. adapter, genericSectionMap and genericSectionDBUtil
 * are assigned only inside the asynchronous load callbacks, so the handlers that use them assume
 * the load has finished.
 */
package jp.quatenex.linecamera.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.helper.CameraImageCacheHelper;
import jp.quatenex.common.android.utils.helper.CommonTitleHelper;
import jp.quatenex.common.android.utils.helper.DatabaseAsyncTask;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.attribute.EditModeAware;
import jp.quatenex.linecamera.android.common.attribute.TabRefreshable;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.db.GenericSectionDBUtil;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.edit.adapter.TextFontAdapter;
import jp.quatenex.linecamera.android.edit.helper.FontListHelper;
import jp.quatenex.linecamera.android.edit.helper.MyStampHelper;
import jp.quatenex.linecamera.android.edit.helper.SectionPopupHelper;
import jp.quatenex.linecamera.android.edit.model.SectionPopupModel;
import jp.quatenex.linecamera.android.edit.model.TextInfo;
import jp.quatenex.linecamera.android.edit.model.TextTabType;
import jp.quatenex.linecamera.android.edit.text.TextImageHelper;
import jp.quatenex.linecamera.android.resource.model.GenericSectionMeta;
import jp.quatenex.linecamera.android.resource.model.font.GenericFont;
import jp.quatenex.linecamera.android.resource.model.font.TextHistory;

public class TextFontHistoryActivity extends BaseActivity implements EditModeAware, TabRefreshable.OnRefreshListener {
    private FontListHelper fontListHelper;
    /**
     * Rows read from fontHistoryDao; replaced on every loadHistory, edited in place by deletions,
     * and handed to adapter.makeHistoryOverallList whenever the list is rebuilt.
     */
    private ArrayList<GenericFont> fontHistoryList;
    /**
     * Text being styled, from the "textInfo" extra; its textList builds the preview string and
     * every other attribute is copied unchanged into each new TextInfo.
     */
    private TextInfo textInfo;
    private TextFontAdapter adapter;
    private TextImageHelper textImageHelper;
    private ListView listView;
    /**
     * Passed through to saveToCache; comes from the "fromTextInputActivity" extra and is false
     * when that extra is absent.
     */
    private boolean fromTextInputActivity = false;
    private SectionPopupHelper popupHelper;
    /**
     * Section id to fold state; the same map is given to the adapter, and fold, unfold and delete
     * put fresh meta entries into it before the list is rebuilt.
     */
    private Map<Long, GenericSectionMeta> genericSectionMap;
    private GenericSectionDBUtil genericSectionDBUtil;
    /**
     * Margin and pixel size (0 when the extra is missing) are passed unchanged to makeTextBitmap
     * for every selection.
     */
    private Rect margin;
    private int originImgPixelSize;
    /**
     * From the "editMode" extra; exposed through getEditMode and attached to each NStat event sent
     * here.
     */
    private EditMode editMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_text_font_layout);

        fontListHelper = new FontListHelper(this);
        textImageHelper = new TextImageHelper(this);
        textInfo = (TextInfo) getIntent().getSerializableExtra("textInfo");
        fromTextInputActivity = getIntent().getBooleanExtra("fromTextInputActivity", false);
        margin = getIntent().getParcelableExtra("editTextMargin");
        originImgPixelSize = getIntent().getIntExtra("originalImgPixelSize", 0);
        // When hosted in a tab container that supports refreshing, registers under the HISTORY tab
        // key so that onRefresh reloads the list.
        if (getParent() instanceof TabRefreshable) {
            ((TabRefreshable) getParent()).addListener(TextTabType.HISTORY.toString(), this);
        }
        editMode = (EditMode) getIntent().getSerializableExtra("editMode");
        // initView must run before loadHistory because the load callback attaches the adapter to
        // listView and uses popupHelper-independent state only after it.
        initView();
        loadHistory();
    }

    @Override
    protected void onPause() {
        // Skipped until the first load has created the adapter, so a position stored from an
        // earlier visit is not overwritten by an empty list's top.
        if (adapter != null) {
            savePosition();
        }
        CameraImageCacheHelper.clearMemoryCache(false);
        // popupHelper is created in initView during onCreate, so it is set before any pause.
        popupHelper.dismissPopup();
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (adapter != null) {
            // Rebinds the visible rows once the adapter exists; before the first load there are no
            // rows to refresh.
            adapter.notifyDataSetChanged();
        }
        super.onResume();
        CommonTitleHelper.initHeaderListenerForContainedActivity(this, listView);
    }

    private void loadHistory() {
        DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {

            @Override
            protected boolean executeDbWork() {

                BeanContainerImpl.instance();
                DBContainer cameraDB = DBContainer.instance();

                // Copies the DAO result into a new ArrayList, so removals made later by this
                // activity change only this copy.
                fontHistoryList = new ArrayList<GenericFont>(cameraDB.fontHistoryDao.getList());
                // fontListHelper.init runs on the worker thread along with the query, before the
                // adapter that uses the helper is built.
                fontListHelper.init();
                return true;
            }

            @Override
            protected void onSucceeded() {
                // Section fold state is loaded only after history succeeds; the adapter is created
                // once both are available.
                genericSectionDBUtil = new GenericSectionDBUtil();
                genericSectionDBUtil.load(new GenericSectionDBUtil.OnGenericSectionLoadListener() {

                    @Override
                    public void onDataLoaded() {
                        genericSectionMap = genericSectionDBUtil.getMap();
                        // Preview text is every line followed by a space, with remaining newlines
                        // turned into spaces, e.g. ["ab\ncd", "ef"] gives "ab cd ef ".
                        ArrayList<String> inputTextList = textInfo.textList;
                        StringBuilder stringBuilder = new StringBuilder();
                        for (String string : inputTextList) {
                            stringBuilder.append(string);
                            stringBuilder.append(" ");
                        }
                        String previewFontText = stringBuilder.toString().replaceAll("\n", " ");
                        adapter = new TextFontAdapter(TextFontHistoryActivity.this, TextTabType.HISTORY, fontListHelper, previewFontText, fontHistoryList,
                                genericSectionMap, longClickListener);
                        listView.setAdapter(adapter);
                        // Restores the saved scroll only if the index still exists, e.g. a saved
                        // index 5 with 3 rows is skipped and the list stays at the top.
                        if (TextTabType.HISTORY.gridIndex < adapter.getCount()) {
                            listView.setSelectionFromTop(TextTabType.HISTORY.gridIndex, TextTabType.HISTORY.gridYPosition);
                        }
                    }
                });
            }

            @Override
            protected void onFailed() {
                CustomToastHelper.showExceptionTemporalError(TextFontHistoryActivity.this);
            }
        };

        dbTask.execute();
    }

    private void initView() {

        // history text label header
        LinearLayout historyHeader = new LinearLayout(this);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 10);
        historyHeader.setLayoutParams(params);

        listView = (ListView) findViewById(R.id.font_list);
        popupHelper = new SectionPopupHelper(this, listView);

        // Height from the "gridHeight" extra; the default -1 equals MATCH_PARENT in Android layout
        // params.
        int gridHeight = getIntent().getIntExtra("gridHeight", -1);
        listView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, gridHeight));
    }

    /**
     * Long-press on a row offers to delete that font from history; returning true consumes the
     * event so no ordinary click follows.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View view) {
            GenericFont genericFont = getSelectedFontHistory(view);
            if (genericFont != null) {
                removeHistory(genericFont);
            }
            return true;
        }
    };

    /**
     * Moves the chosen font to the front of history: first deletes every entry with the same type,
     * format and id under each name getSameFontNameList returns for its file, then adds it and
     * lets the DAO trim when a maximum is exceeded.
     */
    private void saveFontHistory(final FontListHelper.FontInfo fontInfo) {
        DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {

            @Override
            protected boolean executeDbWork() {
                BeanContainerImpl.instance();
                DBContainer dbContainer = DBContainer.instance();

                GenericFont genericFont = fontInfo.genericFont;
                String fontFile = genericFont.getFontFileName();
                ArrayList<String> fontNameList = fontListHelper.getSameFontNameList(fontFile);
                for (String fontName : fontNameList) {

                    final GenericFont genericFontDelete = new GenericFont(genericFont.fontType, genericFont.fontFormat, genericFont.fontId, fontName);
                    dbContainer.fontHistoryDao.delete(genericFontDelete);
                }

                dbContainer.fontHistoryDao.addAndDeleteIfMaxExceeded(fontInfo.genericFont);
                return true;
            }

            @Override
            protected void onSucceeded() {
            }
        };

        dbTask.execute();
    }

    /**
     * The clicked view sits inside a row whose tag holds the adapter's FontViewHolder; null is
     * returned when the tag or its item is missing, and the click is then ignored.
     */
    private FontListHelper.FontInfo getFontInfo(View view) {

        ViewParent parent = view.getParent();
        TextFontAdapter.FontViewHolder holder = (TextFontAdapter.FontViewHolder) ((View) parent).getTag();
        if (holder == null) {
            return null;
        }

        TextFontAdapter.FontListItem fontListItem = holder.fontListItem;
        if (fontListItem == null) {
            return null;
        }

        return fontListItem.fontInfo;
    }

    public void onClickFontItem(View view) {

        final FontListHelper.FontInfo fontInfo = getFontInfo(view);
        if (fontInfo == null) {
            return;
        }

        GenericFont genericFont = fontInfo.genericFont;

        String fontFile = genericFont.getFontFileName();
        // The selection event is sent before the no-change check, so reselecting the current font
        // is still reported.
        FontListHelper.sendOnFontSelectedNStatEvent(getEditMode(), fontFile);
        
        String fontFilePath = genericFont.getFontPath().getAbsolutePath();

        // Only the font path differs from the current text; every other attribute is carried over.
        TextInfo newTextInfo = new TextInfo(textInfo.textList, fontFilePath, textInfo.textSize, textInfo.textColor, textInfo.textStrokeWidth,
                textInfo.textOutlineWidth, textInfo.textOutlineColor, textInfo.type);

        // Picking the font already in use renders nothing and returns RESULT_CANCELED, relying on
        // TextInfo.equals to compare all fields.
        if (newTextInfo.equals(textInfo)) {
            setActivityResult(RESULT_CANCELED, new Intent());
            finish();
            return;
        }

        TextImageHelper.DisplayScaleBitmap scaleBitmap = textImageHelper.makeTextBitmap(newTextInfo, margin, originImgPixelSize);
        float displayScale = scaleBitmap.displayScale;

        final SafeBitmap safeBitmap = scaleBitmap.safeBitamp;

        // A failed render shows an error toast and leaves the activity open so another font can be
        // tried.
        if (safeBitmap.getBitmap() == null) {
            CustomToastHelper.showExceptionTemporalError(this);

        } else {

            final Intent intent = textImageHelper.getNewIntent(safeBitmap.uri, displayScale, safeBitmap.getWidth(), safeBitmap.getHeight(), newTextInfo,
                    TextTabType.HISTORY);
            TextHistory textHistory = new TextHistory(safeBitmap.uri, newTextInfo.textList, genericFont.fontId, genericFont.fontType,
                    genericFont.fontFormat, displayScale, newTextInfo.textSize);

            // Caching finishes asynchronously: the bitmap is released in the callback whatever the
            // outcome, and history is updated and RESULT_OK returned only when saving succeeded.
            textImageHelper.saveToCache(safeBitmap, textHistory, displayScale, fromTextInputActivity, new MyStampHelper.OnMyStampSaveCompletedListener() {

                @Override
                public void onSaveCompleted(boolean result) {

                    safeBitmap.release();

                    if (!result) {
                        CustomToastHelper.showExceptionTemporalError(TextFontHistoryActivity.this);
                    } else {

                        saveFontHistory(fontInfo);
                        setActivityResult(RESULT_OK, intent);
                        finish();
                    }
                }
            });
        }
    }

    /**
     * When embedded in a parent activity the result is set on the parent, whose result is the one
     * delivered back to its caller.
     */
    private void setActivityResult(int resultCode, Intent intent) {
        if (getParent() == null) {
            setResult(resultCode, intent);
        } else {
            getParent().setResult(resultCode, intent);
        }
    }

    /**
     * Same row-tag lookup as getFontInfo; it assumes fontInfo is present whenever the list item
     * is.
     */
    private GenericFont getSelectedFontHistory(View view) {

        ViewParent parent = view.getParent();
        TextFontAdapter.FontViewHolder holder = (TextFontAdapter.FontViewHolder) ((View) parent).getTag();
        if (holder == null) {
            return null;
        }

        TextFontAdapter.FontListItem fontListItem = holder.fontListItem;
        if (fontListItem == null) {
            return null;
        }

        GenericFont genericFont = fontListItem.fontInfo.genericFont;
        return (genericFont != null) ? genericFont : null;
    }

    /**
     * Deletion happens only on the positive button; the cancel button has no listener and just
     * closes the dialog.
     */
    private void removeHistory(final GenericFont genericFont) {

        CustomAlertDialog.show(this, R.string.delete_history_msg, R.string.alert_delete_history_msg_positive, R.string.alert_common_cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            removeFontHistory(genericFont);
                        }
                    }
                }, null);
    }

    /**
     * The database row is deleted first; the in-memory list and adapter change only after success,
     * so a failed delete leaves the list as shown.
     */
    private void removeFontHistory(final GenericFont genericFont) {
        final DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {

            @Override
            protected boolean executeDbWork() {
                BeanContainerImpl.instance();
                DBContainer cameraDB = DBContainer.instance();

                cameraDB.fontHistoryDao.delete(genericFont);
                return true;
            }

            @Override
            protected void onSucceeded() {

                // ArrayList.remove(Object) removes the first element equal to this font, so
                // matching depends on GenericFont.equals.
                fontHistoryList.remove(genericFont);
                adapter.makeHistoryOverallList(fontHistoryList);

                adapter.notifyDataSetChanged();
            }

            @Override
            protected void onFailed() {
            }
        };

        dbTask.execute();
    }

    @Override
    public void onBackPressed() {
        // The back press is reported, then the cancelled result is set before super finishes the
        // activity so the caller receives it.
        NStatHelper.sendEvent(getEditMode(), "cmr_tms", "backbutton");

        onSelectCancel();
        super.onBackPressed();
    }

    private void onSelectCancel() {
        Intent intent = new Intent();
        // Tells the caller which tab was cancelled.
        intent.putExtra("textTabType", TextTabType.HISTORY);
        setActivityResult(RESULT_CANCELED, intent);
    }

    /**
     * Stores the first visible index and its pixel offset in the shared enum constant so the
     * position survives recreating this activity; the offset is usually negative when scrolled,
     * e.g. -40 for a row partly off the top.
     */
    private void savePosition() {
        TextTabType.HISTORY.gridIndex = listView.getFirstVisiblePosition();

        View view = listView.getChildAt(0);
        if (view != null) {
            TextTabType.HISTORY.gridYPosition = view.getTop();
        }
    }

    //  section start
    public void onClickPopupBtn(View popupBtn) {
        // The popup offers a single delete entry for the section.
        popupHelper.showPopup(popupBtn, SectionPopupModel.makeSectionPopupTypes(getDeleteSectionPopup()));
    }

    private SectionPopupModel getDeleteSectionPopup() {
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onClickPopupDeleteBtn(view);
            }
        };
        SectionPopupModel deleteListModel = new SectionPopupModel(SectionPopupModel.SectionPopupType.DELETE, onClickListener);
        return deleteListModel;
    }

    public void onClickPopupFoldUnFoldBtn(View v) {

        // The separator row is remembered in popupHelper so the later fold or delete handlers can
        // read its tags; a selected button is taken as folded and unfolds.
        View separatorView = (View) v.getParent();
        popupHelper.setSeparatorView(separatorView);
        if (v.isSelected()) {
            onClickPopupUnFoldBtn(v);
        } else {
            onClickPopupFoldBtn(v);
        }
    }

    public void onClickFadeOutBtn(View v) {

        // Records the first visible view and position before unfolding, then reuses the normal
        // unfold path.
        popupHelper.setFirstVisibleViewAndPosition();
        onClickPopupUnFoldBtn(v);
    }

    /**
     * Folding reads the section id from the separator view's default tag, while unfolding reads it
     * from the button's section_position_tag.
     */
    public void onClickPopupFoldBtn(View foldBtn) {
        Object nStatObj = popupHelper.getSeparatorView().getTag(R.id.separator_name_tag);
        if (nStatObj != null) {
            String nStatName = (String) nStatObj;
            NStatHelper.sendEvent(getEditMode(), "cmr_fms", "closeselect", nStatName);
        }
        long historySectionId = (Long) popupHelper.getSeparatorView().getTag();
        // The map, the stored state and the adapter's rebuilt list are updated in that order so
        // the rebuild sees the new fold state.
        genericSectionMap.put(historySectionId, new GenericSectionMeta(historySectionId, true));
        genericSectionDBUtil.update(historySectionId, true);
        popupHelper.refreshListView(adapter);
        adapter.makeHistoryOverallList(fontHistoryList);
        adapter.notifyDataSetChanged();
    }

    public void onClickPopupUnFoldBtn(View unFoldBtn) {

        Object nStatObj = unFoldBtn.getTag(R.id.separator_name_tag);
        if (nStatObj != null) {
            String nStatName = (String) nStatObj;
            NStatHelper.sendEvent(getEditMode(), "cmr_fms", "openselect", nStatName);
        }
        long sectionId = (Long) unFoldBtn.getTag(R.id.section_position_tag);
        // Marks the section unfolded in memory and storage before the rebuilt list is shown.
        genericSectionMap.put(sectionId, new GenericSectionMeta(sectionId, false));
        genericSectionDBUtil.update(sectionId, false);
        popupHelper.refreshListView(adapter);
        adapter.makeHistoryOverallList(fontHistoryList);
        adapter.notifyDataSetChanged();
    }

    public void onClickPopupDismissBtn(View foldBtn) {
        popupHelper.dismissPopup();
    }

    public void onClickPopupDeleteBtn(View outside) {
        // On confirmation, database deletion starts asynchronously while the in-memory list is
        // cleared at once, so the list empties without waiting for the delete to finish.
        popupHelper.showAlertDialogWithDeleteMsg(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Object nStatObj = popupHelper.getSeparatorView().getTag(R.id.separator_name_tag);
                if (nStatObj != null) {
                    String nStatName = (String) nStatObj;
                    NStatHelper.sendEvent(getEditMode(), "cmr_fms", "deleteselect", nStatName);
                }

                deleteAllHistory();
                long sectionId = (Long) popupHelper.getSeparatorView().getTag();
                fontHistoryList.clear();
                // After clearing, the section is stored and mapped as unfolded.
                genericSectionDBUtil.update(sectionId, false);
                genericSectionMap.put(sectionId, new GenericSectionMeta(sectionId, false));
                popupHelper.refreshListView(adapter);
                adapter.makeHistoryOverallList(fontHistoryList);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Deletes every history row through the DAO's no-argument delete; success and failure are not
     * reported.
     */
    private void deleteAllHistory() {
        final DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {

            @Override
            protected boolean executeDbWork() {
                BeanContainerImpl.instance();
                DBContainer cameraDB = DBContainer.instance();

                cameraDB.fontHistoryDao.delete();

                return true;
            }

            @Override
            protected void onSucceeded() {
            }
        };

        dbTask.execute();
    }

    //  section end

    @Override
    public void onRefresh() {
        // Each refresh reloads both tables and creates a new adapter, replacing the previous one
        // on listView.
        loadHistory();
    }

    @Override
    public EditMode getEditMode() {
        return editMode;
    }
}
