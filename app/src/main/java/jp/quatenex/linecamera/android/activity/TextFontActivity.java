/*
 * Shows a list of fonts for the current text and, when one is picked, renders the text in that
 * font, caches the image and returns it to the caller. onCreate reads the text, margin, image size
 * and edit mode from the intent. initFontList then loads and categorizes fonts on a worker thread,
 * and only after that does initGenericSection load the section fold states and build the adapter.
 * A tap goes from onClickFontItem to onSelectFont, which writes font history only after the cache
 * save succeeds. The scroll position is kept in the TextTabType.FONT fields, so it is shared
 * across instances, and the fold buttons update both genericSectionMap and the database before the
 * list is rebuilt.
 */
package jp.quatenex.linecamera.android.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.helper.AlertDialogHelper;
import jp.quatenex.common.android.utils.helper.CommonTitleHelper;
import jp.quatenex.common.android.utils.helper.DatabaseAsyncTask;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.dialog.MyFontAlertDialog;
import jp.quatenex.linecamera.android.common.attribute.EditModeAware;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.db.GenericSectionDBUtil;
import jp.quatenex.linecamera.android.common.db.GenericSectionType;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.edit.adapter.TextFontAdapter;
import jp.quatenex.linecamera.android.edit.helper.FontListHelper;
import jp.quatenex.linecamera.android.edit.helper.MyStampHelper;
import jp.quatenex.linecamera.android.edit.helper.SectionPopupHelper;
import jp.quatenex.linecamera.android.edit.model.SectionPopupModel;
import jp.quatenex.linecamera.android.edit.model.TextInfo;
import jp.quatenex.linecamera.android.edit.model.TextTabType;
import jp.quatenex.linecamera.android.edit.text.TextColorCtrl;
import jp.quatenex.linecamera.android.edit.text.TextImageHelper;
import jp.quatenex.linecamera.android.resource.model.GenericSectionMeta;
import jp.quatenex.linecamera.android.resource.model.font.FontType;
import jp.quatenex.linecamera.android.resource.model.font.GenericFont;
import jp.quatenex.linecamera.android.resource.model.font.TextHistory;

public class TextFontActivity extends BaseActivity implements EditModeAware {

	private ListView listView;
	private FontListHelper fontListHelper;
	private TextFontAdapter adapter;
	private TextInfo textInfo;
	private boolean fromTextInputActivity = false;
	private Rect margin;
	private int originImgPixelSize;
	private EditMode editMode;

	/**
	 * Cleared by the first tap that onSelectFont accepts. It is set back only when rendering or
	 * saving fails, so further taps are ignored while a selection is being processed.
	 */
	private boolean clickable = true;
	private SectionPopupHelper popupHelper;
	private GenericSectionDBUtil genericSectionDBUtil;
	/**
	 * Maps a section id to its folded state. It stays null until onDataLoaded runs, and the fold
	 * and unfold handlers change it together with the database row.
	 */
	private Map<Long, GenericSectionMeta> genericSectionMap;
	private TextImageHelper textImageHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.fontListHelper = new FontListHelper(this);
		textImageHelper = new TextImageHelper(this);
		this.textInfo = (TextInfo)getIntent().getSerializableExtra("textInfo");
		this.fromTextInputActivity = getIntent().getBooleanExtra("fromTextInputActivity", false);
		this.margin = getIntent().getParcelableExtra("editTextMargin");
		// Defaults to 0 when the extra is missing, and is passed straight to makeTextBitmap.
		this.originImgPixelSize = getIntent().getIntExtra("originalImgPixelSize", 0);
		this.editMode = (EditMode) getIntent().getSerializableExtra("editMode");

		this.setContentView(R.layout.camera_text_font_layout);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		CommonTitleHelper.initHeaderListenerForContainedActivity(this, listView);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The adapter is set only after the asynchronous load finishes, so until then there is no
		// list position worth recording.
		if(listView.getAdapter() != null) {
			savePosition();
		}
		popupHelper.dismissPopup();
	}

	private void initView() {
		this.listView = (ListView) findViewById(R.id.font_list);
		// A missing extra gives -1, which equals LayoutParams.MATCH_PARENT, so the list then fills
		// its parent.
		int gridHeight = getIntent().getIntExtra("gridHeight", -1);
		listView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, gridHeight));
		popupHelper = new SectionPopupHelper(this, listView);
		initFontList();
	}

	public void onClickFontItem(View v) {
		// The row view that holds the clicked view carries the FontViewHolder as its tag, and each
		// null check below quietly ignores rows without a font.
		TextFontAdapter.FontViewHolder tag = (TextFontAdapter.FontViewHolder)((View) v.getParent()).getTag();
		if(tag == null) {
			return;
		}
		TextFontAdapter.FontListItem listItem = tag.fontListItem;
		if(listItem == null) {
			return;
		}
		FontListHelper.FontInfo fontInfo = listItem.fontInfo;
		if(fontInfo == null) {
			return;
		}

		GenericFont genericFont = fontInfo.genericFont;

		// User-added fonts are logged under their own area code with the file name, and every
		// other font type goes through the generic font-selected event.
		if(genericFont.fontType == FontType.USER) {
			FontListHelper.sendOnNStatEvent(getEditMode(), "cmr_mft", "select", genericFont.getFontFileName());
		}
		else {
			FontListHelper.sendOnFontSelectedNStatEvent(getEditMode(), genericFont.getFontFileName());
		}

		onSelectFont(fontInfo);
	}

	@SuppressWarnings("deprecation")
	private void initFontList() {
		SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(this, new HandyAsyncCommandEx() {

			@Override
			public boolean executeExceptionSafely() {
				// Fonts must be loaded before they can be categorized, and either step failing
				// leads to the alert in onResult.
				if(!fontListHelper.init()) {
					return false;
				}

				if(!fontListHelper.categorizeFont()) {
					return false;
				}

				return true;
			}

			@Override
			public void onResult(boolean result, Exception e) {
				if(!result) {
					new CustomAlertDialog.Builder(TextFontActivity.this)
					.contentText(R.string.failed_to_load_font_resource_file)
					.positiveText(R.string.ok)
					.positiveListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Pressing OK on the load-failure alert cancels with no result intent
							// and closes the screen.
							setActivityResult(RESULT_CANCELED, null);
							finish();
						}
					})
					.show();
				} else {
					// The adapter needs both the categorized fonts and the section map, so section
					// loading starts only here.
					initGenericSection();
				}
			}
		});

		task.executeOnMultiThreaded();
	}

	private void initGenericSection() {
		genericSectionDBUtil = new GenericSectionDBUtil();
		genericSectionDBUtil.load(new GenericSectionDBUtil.OnGenericSectionLoadListener(){

			@Override
			public void onDataLoaded() {
				genericSectionMap = genericSectionDBUtil.getMap();

				ArrayList<String> inputTextList = textInfo.textList;
				StringBuilder sb = new StringBuilder();
				for(String str : inputTextList) {
					sb.append(str).append(" ");
				}
				// Each input line is followed by a space, and any newlines left inside a line
				// become spaces, so ["ab", "c\nd"] gives "ab c\nd " and then "ab c d ".
				final String previewFontText = sb.toString().replaceAll("\n", " ");
				adapter = new TextFontAdapter(TextFontActivity.this, TextTabType.FONT, fontListHelper, previewFontText, genericSectionMap);

				listView.setAdapter(adapter);

				// The saved position is restored only if it is still inside the list, so a saved
				// index of 12 with 10 rows is skipped.
				if(TextTabType.FONT.gridIndex < adapter.getCount()) {
					listView.setSelectionFromTop(TextTabType.FONT.gridIndex, TextTabType.FONT.gridYPosition);
				}
			}

		});
	}

	private void savePosition() {
		TextTabType.FONT.gridIndex = listView.getFirstVisiblePosition();
		View firstView = listView.getChildAt(0);
		// An empty list has no child, and in that case the previous Y offset is kept.
		if(firstView != null) {
			TextTabType.FONT.gridYPosition = firstView.getTop();
		}
	}

	private void onSelectFont(final FontListHelper.FontInfo fontInfo) {
		if(clickable) {
			clickable = false;
		} else {
			return;
		}

		final GenericFont genericFont = fontInfo.genericFont;
		String fontFilePath = genericFont.getFontPath().getAbsolutePath();

		// Copies every field of the current text except the font path, and sets the color picker
		// type to FILL_PALETTE.
		TextInfo newTextInfo = new TextInfo(textInfo.textList, fontFilePath, textInfo.textSize, textInfo.textColor, textInfo.textStrokeWidth, textInfo.textOutlineWidth, textInfo.textOutlineColor, TextColorCtrl.ColorPickerType.FILL_PALETTE);
		// When the rebuilt info equals the current one, nothing is rendered and the activity
		// cancels with an empty intent.
		if(newTextInfo.equals(textInfo)) {
			setActivityResult(RESULT_CANCELED, new Intent());
			finish();
			return;
		}

		TextImageHelper.DisplayScaleBitmap scaleBitmap = textImageHelper.makeTextBitmap(newTextInfo, margin, originImgPixelSize);
		final float displayScale= scaleBitmap.displayScale;
		final SafeBitmap safeBitmap = scaleBitmap.safeBitamp;
		// A render failure shows a toast and re-enables taps so the user can try again.
		if(safeBitmap.getBitmap() == null) {
			CustomToastHelper.showExceptionTemporalError(this);
			clickable = true;
			return;
		}

		// The result intent is built before the save so the completion callback can return it.
		final Intent intent = textImageHelper.getNewIntent(safeBitmap.uri, displayScale,
				safeBitmap.getWidth(), safeBitmap.getHeight(),
				newTextInfo, TextTabType.FONT);

		final TextHistory textHistory = new TextHistory(safeBitmap.uri, this.textInfo.textList, genericFont.fontId, genericFont.fontType, genericFont.fontFormat, displayScale, newTextInfo.textSize);

		textImageHelper.saveToCache(safeBitmap, textHistory, displayScale, fromTextInputActivity, new MyStampHelper.OnMyStampSaveCompletedListener() {

			@Override
			public void onSaveCompleted(boolean result) {
				// The bitmap is released after the save, whichever way it ends.
				safeBitmap.release();
				if(!result) {
					CustomToastHelper.showExceptionTemporalError(TextFontActivity.this);
					clickable = true;
				}
				else {
					// History is written and the result set only when the save succeeded, and then
					// the activity finishes.
					saveFontHistory(fontInfo);
					setActivityResult(RESULT_OK, intent);
					finish();
				}
			}
		});
	}

	private void setActivityResult(int result, Intent intent) {
		// When this activity runs inside a parent activity, the result is set on the parent so
		// that it reaches the caller.
		if(getParent() == null) {
			setResult(result, intent);
		}
		else {
			getParent().setResult(result, intent);
		}
	}

	private void saveFontHistory(final FontListHelper.FontInfo fontInfo) {

		DatabaseAsyncTask dbTask = new DatabaseAsyncTask() {

			@Override
			protected void onSucceeded() {}

			@Override
			protected boolean executeDbWork() {
				BeanContainerImpl.instance();
				DBContainer cameraDB = DBContainer.instance();

				//remove same name font
				String fontFile = fontInfo.genericFont.getFontFileName();
				// Before the selected font is added, history entries are deleted under every name
				// that getSameFontNameList returns for this file, each built with the selected
				// font's type, format and id.
				ArrayList<String> fontNameList = fontListHelper.getSameFontNameList(fontFile);

				for(String fontName : fontNameList) {
					GenericFont genericFont = fontInfo.genericFont;
					GenericFont deleteGenericFont = new GenericFont(genericFont.fontType, genericFont.fontFormat, genericFont.fontId, fontName);
					cameraDB.fontHistoryDao.delete(deleteGenericFont);
				}

				cameraDB.fontHistoryDao.addAndDeleteIfMaxExceeded(fontInfo.genericFont);

				return true;
			}
		};
		dbTask.execute();

	}


	@Override
	public void onBackPressed() {
		NStatHelper.sendEvent(getEditMode(), "cmr_tms", "backbutton");

		Intent intent = new Intent();
		// Tells the caller which text tab was being shown when the user backed out.
		intent.putExtra("textTabType", TextTabType.FONT);
		setActivityResult(RESULT_CANCELED, intent);
		super.onBackPressed();
	}

	public void onClickFadeOutBtn(View v) {
		// Records the first visible row before unfolding, so refreshListView can restore the
		// scroll position.
		popupHelper.setFirstVisibleViewAndPosition();
		// the fade-out area unfolds the section like the unfold button
		onClickPopupUnFoldBtn(v);
	}

	public void onClickPopupBtn(View v) {
		View parentView = (View)v.getParent();
		// The popup button's parent view carries the section id as a Long tag.
		long id = (Long)parentView.getTag();
		popupHelper.showPopup(v, SectionPopupModel.makeSectionPopupTypes(getIntroSection(id)));
	}

	private SectionPopupModel getIntroSection(long id) {
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickPopupIntroBtn(v);
			}
		};

		// Only the my-fonts section gets an intro entry, and every other section passes null to
		// makeSectionPopupTypes.
		if(id == GenericSectionType.TEXT_MY_FONTS.getSectionId()) {
			return new SectionPopupModel(SectionPopupModel.SectionPopupType.INTRO, listener);
		}

		return null;
	}

	public void onClickPopupDismissBtn(View v) {
		popupHelper.dismissPopup();
	}

	public void onClickPopupFoldUnFoldBtn(View v) {
		View separatorLayout = (View)v.getParent();
		// Stored so that onClickPopupFoldBtn can read the section id and name from this separator
		// later.
		popupHelper.setSeparatorView(separatorLayout);
		// A selected button means the section is currently folded, so the click unfolds it, and
		// otherwise folds it.
		boolean isFolding = v.isSelected();

		if(isFolding) {
			onClickPopupUnFoldBtn(v);
		} else {
			onClickPopupFoldBtn(v);
		}
	}

	public void onClickPopupUnFoldBtn(View v) {
		Object tag = v.getTag(R.id.separator_name_tag);
		if(tag != null) {
			String separatorName = (String) tag;
			NStatHelper.sendEvent(getEditMode(), "cmr_fms", "openselect", separatorName);
		}

		// The position tag holds the section id used as the map key. Here false marks the section
		// as unfolded, and the map, the database, the scroll state and the adapter rows are all
		// updated.
		long position = (Long)v.getTag(R.id.section_position_tag);
		genericSectionMap.put(position, new GenericSectionMeta(position, false));
		genericSectionDBUtil.update(position, false);
		popupHelper.refreshListView(adapter);

		adapter.makeOverallList();
		adapter.notifyDataSetChanged();
	}

	public void onClickPopupFoldBtn(View v) {
		// Depends on setSeparatorView having been called first, which onClickPopupFoldUnFoldBtn
		// does.
		Object tag = popupHelper.getSeparatorView().getTag(R.id.separator_name_tag);
		if(tag != null) {
			String separatorName = (String) tag;
			NStatHelper.sendEvent(getEditMode(), "cmr_fms", "closeselect", separatorName);
		}

		// The separator's default tag holds the section id, and true marks the section as folded.
		long position = (Long)popupHelper.getSeparatorView().getTag();
		genericSectionMap.put(position, new GenericSectionMeta(position, true));
		genericSectionDBUtil.update(position, true);
		popupHelper.refreshListView(adapter);

		adapter.makeOverallList();
		adapter.notifyDataSetChanged();
	}

	public void onClickPopupIntroBtn(View v) {
		ArrayList<FontListHelper.FontInfo> myFontList = fontListHelper.getMyFontList();
		// The event records whether the user has added any personal fonts yet.
		NStatHelper.sendEvent(getEditMode(), "cmr_tms", myFontList.isEmpty() ? "howtousenotadded" : "howtouseadded");
		MyFontAlertDialog dialog = new MyFontAlertDialog(this);
		AlertDialogHelper.showDialogSafely(dialog);
	}

	@Override
	public EditMode getEditMode() {
		return editMode;
	}
}
