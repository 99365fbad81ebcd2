/*
 * Lists the downloaded fonts of one section and lets the user delete them one at a time.
 * startActivity packs the section id, the font list, the text info and the edit mode into the
 * intent and starts this screen for a result, and onCreate unpacks them and builds the adapter
 * right away. A delete tap asks for confirmation, and then deleteFont calls cancelDownload on a
 * worker thread. On success it removes the font from fontList and rebuilds the rows. After any
 * successful delete, going back returns RESULT_OK instead of RESULT_CANCELED.
 */
package jp.quatenex.linecamera.android.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import jp.quatenex.common.android.utils.helper.CommonTitleHelper;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.attribute.EditModeAware;
import jp.quatenex.linecamera.android.common.db.GenericSectionType;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.edit.adapter.TextDownloadFontAdapter;
import jp.quatenex.linecamera.android.edit.model.ErrorType;
import jp.quatenex.linecamera.android.edit.model.TextInfo;
import jp.quatenex.linecamera.android.resource.bo.DownloadedFontBo;
import jp.quatenex.linecamera.android.resource.bo.DownloadedFontBoImpl;
import jp.quatenex.linecamera.android.resource.model.font.LocaledDownloadedFont;

/**
 * Lists downloaded fonts so that they can be deleted.
 */
public class TextFontDeleteListActivity extends BaseActivity implements EditModeAware {
	/**
	 * Area code used for every analytics event sent from this screen.
	 */
	public static final String AREA_CODE_FTE = "cmr_fte";

	private static final String PARAM_DECO_EDIT_TYPE = "editMode";
	private static final String PARAM_DOWNLOADED_FONT_LIST = "paramDownloadedFontList";
	private static final String PARAM_TEXT_INFO = "paramTextInfo";
	private static final String PARAM_GENERIC_SECTION_ID = "paramGenericSectionId";

	private ListView listView;
	private TextDownloadFontAdapter adapter;
	private List<LocaledDownloadedFont> fontList;

	private TextInfo textInfo;
	private long genericSectionId;
	private EditMode editMode;

	/**
	 * The request code belongs to TextFontDownloadListActivity, and that request code is the one
	 * its result is delivered under.
	 */
	public static void startActivity(Activity activity, long genericSectionId, ArrayList<LocaledDownloadedFont> fontList, TextInfo textInfo, EditMode editMode) {
		Intent intent = new Intent(activity, TextFontDeleteListActivity.class);
		intent.putExtra(PARAM_GENERIC_SECTION_ID, genericSectionId);
		intent.putExtra(PARAM_DOWNLOADED_FONT_LIST, fontList);
		intent.putExtra(PARAM_TEXT_INFO, textInfo);
		intent.putExtra(PARAM_DECO_EDIT_TYPE, editMode);

		activity.startActivityForResult(intent, TextFontDownloadListActivity.REQ_CODE_EDIT_FONT_LIST);
	}

	/**
	 * Becomes true after the first successful delete and is never reset, and it decides the result
	 * code set on back.
	 */
	private boolean fontDeleted = false;
	HashSet<ImageView> imageViewSet = new HashSet<ImageView>();

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Falls back to the all-downloaded-fonts section when no section id was passed.
		genericSectionId = intent.getLongExtra(
				PARAM_GENERIC_SECTION_ID,
				GenericSectionType.FONT_DOWNLOAED_ALL.getSectionId());

		fontList = (List<LocaledDownloadedFont>)intent.getSerializableExtra(PARAM_DOWNLOADED_FONT_LIST);
		textInfo = (TextInfo)getIntent().getSerializableExtra(PARAM_TEXT_INFO);
		editMode = (EditMode) getIntent().getSerializableExtra(PARAM_DECO_EDIT_TYPE);

		this.setContentView(R.layout.camera_text_font_delete_layout);
		findViewById(R.id.font_top_line).setVisibility(View.GONE);
		initView();
		initAdapter();
	}



	@Override
	protected void onResume() {
		super.onResume();
		CommonTitleHelper.initTitleLayout(this, listView);
	}


	@Override
	public void onBackPressed() {
		NStatHelper.sendEvent(getEditMode(), AREA_CODE_FTE, "back");
		// Back only takes effect once the adapter exists. The result is set on the parent activity
		// when this one is embedded in one.
		if(adapter != null) {
			int result = fontDeleted ? RESULT_OK : RESULT_CANCELED;
			if(getParent() == null) {
				setResult(result);
			}
			else {
				getParent().setResult(result);
			}

			super.onBackPressed();
		}
	}


	private void initView() {
		TextView titleTv = (TextView)findViewById(R.id.deco_title_text);
		titleTv.setText(R.string.text_font_delete_list_title);

		listView = (ListView) findViewById(R.id.font_list);
		listView.setSelector(R.drawable.camera_empty_selector);
		// A missing extra gives -1, which equals MATCH_PARENT, so the list then fills its parent.
		int gridHeight = getIntent().getIntExtra("gridHeight", -1);
		listView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, gridHeight));
	}

	public void onClickDeleteBtn(View v) {
		// The row view carries the view holder as its tag, and without one no dialog is shown.
		final TextDownloadFontAdapter.FontViewHolder holder = (TextDownloadFontAdapter.FontViewHolder)((View) v.getParent()).getTag();
		if(holder != null) {
			NStatHelper.sendEvent(getEditMode(), AREA_CODE_FTE, "delete");
			new CustomAlertDialog.Builder(TextFontDeleteListActivity.this)
		.contentText(R.string.text_font_delete_list_popup)
		.positiveText(R.string.alert_text_font_delete_list_popup_positive)
		.positiveStyle(StyleGuide.RED)
		.positiveListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				NStatHelper.sendEvent(getEditMode(), AREA_CODE_FTE, "ok");
				// The font is deleted only after the user confirms, and cancelling just logs the
				// event.
				deleteFont(holder.item.downloadedFont);
			}
		})
		.negativeText(R.string.alert_common_cancel)
		.negativeListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				NStatHelper.sendEvent(getEditMode(), AREA_CODE_FTE, "cancel");
			}
		})
		.show();
		}
	}

	/**
	 * Tapping a font row on this screen does nothing.
	 */
	public void onClickFontItem(View v) {

	}

	private void initAdapter() {
		// The rows come from makeOverallListForDelete, which is called again after each deletion.
		adapter = new TextDownloadFontAdapter(this, null, getPreviewFontText(), null, ErrorType.DEFAULT, null);
		adapter.makeOverallListForDelete(fontList, genericSectionId);
		listView.setAdapter(adapter);
	}

	/**
	 * Joins the input lines with spaces, so ["ab", "c\nd"] gives "ab c d ".
	 */
	private String getPreviewFontText() {
		ArrayList<String> inputTextList = textInfo.textList;
		StringBuilder sb = new StringBuilder();
		for(String str : inputTextList) {
			sb.append(str).append(" ");
		}
		return sb.toString().replaceAll("\n", " ");
	}

	@SuppressWarnings("deprecation")
	private void deleteFont(final LocaledDownloadedFont font) {
		SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(this, new HandyAsyncCommandEx(){

			@Override
			public boolean executeExceptionSafely() throws Exception {
				final DownloadedFontBo downloadedFontBo = new DownloadedFontBoImpl();
				// The font is deleted by cancelling its download by id.
				downloadedFontBo.cancelDownload(font.getId());
				return true;
			}

			@Override
			public void onResult(boolean result, Exception e) {
				// On failure or an exception the list and fontDeleted stay unchanged, and no
				// message is shown.
				if(!result || e != null) {
					return;
				}
				fontDeleted = true;
				// Removes the font from the list, then rebuilds and refreshes the rows so the
				// deleted font disappears.
				fontList.remove(font);
				adapter.makeOverallListForDelete(fontList, genericSectionId);
				adapter.notifyDataSetChanged();
			}
		});
		task.executeOnMultiThreaded();
	}

	@Override
	public EditMode getEditMode() {
		return editMode;
	}
}
