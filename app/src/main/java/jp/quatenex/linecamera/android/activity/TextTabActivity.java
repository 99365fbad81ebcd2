/*
 * An activity that shows three pages (history, font and download) in a TabHost and switches
 * between them with its own image buttons. Callers start it through the static
 * startActivityForResult overloads, which put the edit mode, the first tab, the grid height, the
 * original image pixel size, the text info and the margin into the intent. onCreate reads these
 * extras and passes the same values on to each tab's child activity. The selected tab is kept in
 * currentTabType, saved with the instance state and selected again on restore. On each resume the
 * new mark is checked against the shared font overview container and a background download of the
 * listed fonts starts; onPause clears that download.
 */
package jp.quatenex.linecamera.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.utils.helper.CommonTitleHelper;
import jp.quatenex.common.android.utils.helper.DateHelper;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.attribute.EditModeAware;
import jp.quatenex.linecamera.android.common.attribute.TabRefreshable;
import jp.quatenex.linecamera.android.common.helper.BaseActivityHelper;
import jp.quatenex.linecamera.android.common.helper.newmark.NewMarkUpdatable;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.skin.SkinStyleHelper;
import jp.quatenex.linecamera.android.common.util.BackgroundScheduler;
import jp.quatenex.linecamera.android.edit.model.TextInfo;
import jp.quatenex.linecamera.android.edit.model.TextTabType;
import jp.quatenex.linecamera.android.resource.bo.FontOverviewBo;
import jp.quatenex.linecamera.android.resource.model.attribute.DownloadableItem;
import jp.quatenex.linecamera.android.resource.model.font.Font;
import jp.quatenex.linecamera.android.resource.model.font.FontOverviewContainer;
import jp.quatenex.linecamera.android.resource.model.font.LocaledFont;

/**
 * 文字入力タブの画面
 * 履歴、フォント、ダウンロードの３つ
 */
public class TextTabActivity extends BaseTabActivity implements EditModeAware, TabRefreshable, NewMarkUpdatable<TextTabType> {

	/**
	 * Area code sent with the analytics event of each tab click handler below.
	 */
	public static final String AREA_CODE_TMS = "cmr_tms";
	public static final String AREA_CODE_FMS = "cmr_fms";

	public static final String PARAM_BITMAP_WIDTH = "bitmapWidth";
	public static final String PARAM_BITMAP_HEIGHT = "bitmapHeight";
	public static final String PARAM_BITMAP_URI = "bitmapUri";
	public static final String PARAM_STAMP_SCALE = "stampScale";
	/**
	 * Key for the margin Rect; setIntent writes it, and initUI reads it and forwards it to every
	 * tab.
	 */
	public static final String PARAM_TEXT_MARGIN = "editTextMargin";
	public static final String PARAM_FROM_TEXT_INPUT_ACTIVITY = "fromTextInputActivity";

	/**
	 * Private key used only in the saved instance state, where it holds currentTabType.
	 */
	private static final String PARAM_CURRENT_TAB_TYPE = "paramCurrentTabType";

	public static final String PARAM_DECO_EDIT_TYPE = "editMode";
	public static final String PARAM_ORIGINAL_IMG_PIXEL_SIZE = "originalImgPixelSize";
	public static final String PARAM_GRID_HEIGHT = "gridHeight";
	public static final String PARAM_TEXT_INFO = "textInfo";
	/**
	 * Key for the tab opened first; it must hold a non-null TextTabType, because selectTab reads
	 * type.tabIdx with no null check.
	 */
	public static final String PARAM_TEXT_TAB_TYPE = "textTabType";

	/**
	 * Type last passed to selectTab; it stays null until initUI makes the first selection.
	 */
	TextTabType currentTabType;

	protected BaseActivityHelper baseActivityHelper = new BaseActivityHelper(this, false);

	private EditMode editMode;

	TabHost hiddenTabHost;
	/**
	 * Buttons in the same order the tabs are added, so index i names tab i; selectTab relies on
	 * TextTabType.tabIdx following that same order.
	 */
	ImageButton[] buttons;

	/**
	 * Fragment overload without the flag; it passes false for fromTextInputActivity.
	 */
	public static void startActivityForResult(Fragment fragment, int requestCode, EditMode editMode, TextTabType lastTabType, int gridHeight, int originImgPixelSizem, TextInfo textInfo, Rect margin) {
		startActivityForResult(fragment, requestCode, editMode, lastTabType, gridHeight, originImgPixelSizem, textInfo, margin, false);
	}

	/**
	 * Launching through the fragment sends the result to that fragment's onActivityResult, not to
	 * the hosting activity.
	 */
	public static void startActivityForResult(Fragment fragment, int requestCode, EditMode editMode, TextTabType lastTabType, int gridHeight, int originImgPixelSize, TextInfo textInfo, Rect margin, boolean fromTextInputActivity) {
		Intent intent = new Intent(fragment.getActivity(), TextTabActivity.class);
		setIntent(editMode, lastTabType, gridHeight, originImgPixelSize, textInfo, margin, fromTextInputActivity, intent);

		fragment.startActivityForResult(intent, requestCode);
	}

	public static void startActivityForResult(Activity activity, int requestCode, EditMode editMode, TextTabType lastTabType, int gridHeight, int originImgPixelSizem, TextInfo textInfo, Rect margin) {
		startActivityForResult(activity, requestCode, editMode, lastTabType, gridHeight, originImgPixelSizem, textInfo, margin, false);
	}

	public static void startActivityForResult(Activity activity, int requestCode, EditMode editMode, TextTabType lastTabType, int gridHeight, int originImgPixelSize, TextInfo textInfo, Rect margin, boolean fromTextInputActivity) {

		Intent intent = new Intent(activity, TextTabActivity.class);
		setIntent(editMode, lastTabType, gridHeight, originImgPixelSize, textInfo, margin, fromTextInputActivity, intent);

		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Writes every launch extra; editMode and lastTabType travel as Serializable values and are
	 * read back with getSerializableExtra.
	 */
	public static void setIntent(EditMode editMode, TextTabType lastTabType, int gridHeight, int originImgPixelSize, TextInfo textInfo, Rect margin, boolean fromTextInputActivity, Intent intent) {
		intent.putExtra(PARAM_DECO_EDIT_TYPE, editMode);
		intent.putExtra(PARAM_TEXT_TAB_TYPE, lastTabType);
		intent.putExtra(PARAM_GRID_HEIGHT, gridHeight);
		intent.putExtra(PARAM_ORIGINAL_IMG_PIXEL_SIZE, originImgPixelSize);
		intent.putExtra(PARAM_TEXT_INFO, textInfo);
		intent.putExtra(PARAM_TEXT_MARGIN, margin);
		intent.putExtra(PARAM_FROM_TEXT_INPUT_ACTIVITY, fromTextInputActivity);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper's onCreate runs after super.onCreate and before the layout and extras are set
		// up.
		baseActivityHelper.onCreate();
		setContentView(R.layout.camera_text_tab_layout);
		// Read before initUI because setTabIntent forwards editMode to each tab.
		editMode = (EditMode)getIntent().getSerializableExtra(PARAM_DECO_EDIT_TYPE);

		initTitle();
		initUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		CommonTitleHelper.initTitleLayoutForContainer(this);
		// Checked on every resume because new-mark dates may have changed while the activity was
		// away.
		updateNewMark(TextTabType.DOWNLOAD);

		runBackgroundDownload();
	}

	@Override
	protected void onPause() {
		// Clears the task started by runBackgroundDownload in onResume before the activity pauses.
		BackgroundScheduler.clear(backgroundDownloadTask);
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		baseActivityHelper.onStop();
	}

	private void initTitle() {
		//タイトルテキスト
		TextView titleText = (TextView)findViewById(R.id.deco_title_text);
		titleText.setText(R.string.font); //'フォント' という文字列
	}

	private void initUI() {
		// A missing grid height becomes -1 and a missing pixel size becomes 0; both are forwarded
		// unchanged.
		int gridHeight				= getIntent().getIntExtra(PARAM_GRID_HEIGHT, -1);
		TextInfo textInfo 			= (TextInfo) getIntent().getSerializableExtra(PARAM_TEXT_INFO);
		boolean fromTextInputActivity = getIntent().getBooleanExtra(PARAM_FROM_TEXT_INPUT_ACTIVITY, false);

		hiddenTabHost = getTabHost();

		Rect margin 				= getIntent().getParcelableExtra(PARAM_TEXT_MARGIN);
		int originImgPxelSize 		= getIntent().getIntExtra(PARAM_ORIGINAL_IMG_PIXEL_SIZE, 0);

		// All three tab intents get the same extras, so each page sees the same text, margin and
		// mode.
		Intent historyIntent = new Intent(this, TextFontHistoryActivity.class);
		setTabIntent(historyIntent, gridHeight, originImgPxelSize, textInfo, margin, fromTextInputActivity, editMode);

		// The tab tag and the indicator are both the TextTabType name.
		hiddenTabHost.addTab(hiddenTabHost.newTabSpec(TextTabType.HISTORY.toString())
				.setIndicator(TextTabType.HISTORY.toString())
				.setContent(historyIntent));

		Intent fontIntent = new Intent(this, TextFontActivity.class);
		setTabIntent(fontIntent, gridHeight, originImgPxelSize, textInfo, margin, fromTextInputActivity, editMode);

		hiddenTabHost.addTab(hiddenTabHost.newTabSpec(TextTabType.FONT.toString())
				.setIndicator(TextTabType.FONT.toString())
				.setContent(fontIntent));

		Intent downloadIntent = new Intent(this, TextFontDownloadListActivity.class);
		setTabIntent(downloadIntent, gridHeight, originImgPxelSize, textInfo, margin, fromTextInputActivity, editMode);

		hiddenTabHost.addTab(hiddenTabHost.newTabSpec(TextTabType.DOWNLOAD.toString())
				.setIndicator(TextTabType.DOWNLOAD.toString())
				.setContent(downloadIntent));

		buttons = new ImageButton[] {
				(ImageButton)findViewById(R.id.history_tab),
				(ImageButton)findViewById(R.id.font_tab),
				(ImageButton)findViewById(R.id.download_tab),
		};
		for (ImageButton button : buttons) {
			// Applies the skin style to each tab button before any button is selected.
			SkinStyleHelper.updateTab(button);
		}



		hiddenTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				updateNewMark(TextTabType.DOWNLOAD);
			}
		});

		// Opens the tab the caller asked for; a missing extra gives null and fails inside
		// selectTab.
		selectTab((TextTabType)getIntent().getSerializableExtra(PARAM_TEXT_TAB_TYPE));
	}

	private void setTabIntent(Intent intent, int gridHeight, int originPixelSize , TextInfo textInfo, Rect margin, boolean fromTextInputActivity, EditMode editMode) {
		intent.putExtra(PARAM_GRID_HEIGHT, gridHeight);
		intent.putExtra(PARAM_ORIGINAL_IMG_PIXEL_SIZE, originPixelSize);
		intent.putExtra(PARAM_TEXT_INFO, textInfo);
		intent.putExtra(PARAM_TEXT_MARGIN, margin);
		intent.putExtra(PARAM_FROM_TEXT_INPUT_ACTIVITY, fromTextInputActivity);
		intent.putExtra(PARAM_DECO_EDIT_TYPE, editMode);
	}
	
	/**
	 * Walks all buttons, switches the host to the index equal to type.tabIdx and marks only that
	 * button as selected; for a type with tabIdx 1, tab 1 is shown and buttons 0 and 2 are
	 * cleared. A tabIdx outside 0 to 2 switches no tab and clears every button, yet currentTabType
	 * is still set.
	 */
	private void selectTab(TextTabType type) {
		currentTabType = type;
		for (int i = 0; i < buttons.length; i++) {
			if (type.tabIdx == i) {
				hiddenTabHost.setCurrentTab(i);
			}
			buttons[i].setSelected(type.tabIdx == i); 
		}
	}

	/**
	 * Each click handler sends an event with its own label (history, simple, download) and then
	 * selects its tab.
	 */
	public void onClickHistoryTab(View v) {
		NStatHelper.sendEvent(getEditMode(), AREA_CODE_TMS, "history");
		selectTab(TextTabType.HISTORY);
	}

	public void onClickFontTab(View v) {
		NStatHelper.sendEvent(getEditMode(), AREA_CODE_TMS, "simple");
		selectTab(TextTabType.FONT);
	}

	public void onClickDownloadTab(View v) {
		NStatHelper.sendEvent(getEditMode(), AREA_CODE_TMS, "download");
		selectTab(TextTabType.DOWNLOAD);
	}

	@Override
	public void updateNewMark(TextTabType type) {
		BeanContainer container = BeanContainerImpl.instance();
		FontOverviewBo fontBo = container.getBean(FontOverviewBo.class);
		FontOverviewContainer fontContainer = fontBo.getContainer();

		if (!fontContainer.isEmpty()) {
			// 各タブのタイプごとにマークのチェックが行われるが
			// フォントにはタブが1つしかないので、アプリ言語、システム言語、英語についてnewマークのチェックが行われたら、それを表示
			boolean newMarkVisible = isNewMarkVisible(fontContainer.listWithAppLang);
			if (newMarkVisible) {
				setNewMarkVisibility(View.VISIBLE);
			}
			else {
				newMarkVisible = isNewMarkVisible(fontContainer.listWithSystemLang);
				if (newMarkVisible) {
					setNewMarkVisibility(View.VISIBLE);
				}
				else {
					newMarkVisible = isNewMarkVisible(fontContainer.listWithEngLang);
					if (newMarkVisible) {
						setNewMarkVisibility(View.VISIBLE);
					}
					else {
						setNewMarkVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Returns true at the first font for which DateHelper reports the mark visible, given its
	 * new-mark date, its last-read date and the current time; an empty list returns false.
	 */
	private boolean isNewMarkVisible(List<LocaledFont> fontList) {
		for (LocaledFont localedFont : fontList) {
			Font font = localedFont.font;
			if (DateHelper.isNewMarkVisible(font.newMarkDate, font.getLastReadDateOfNewMark(), new Date(System.currentTimeMillis()))) {
				return true;
			}
		}
		return false;
	}

	private void setNewMarkVisibility(int visibility) {
		// One shared mark view serves the whole font group, whichever list made it visible.
		View newmark = findViewById(R.id.tab_new_mark);
		newmark.setVisibility(visibility);
	}

	/**
	 * Kept in a field so onPause and the next call to runBackgroundDownload can clear it.
	 */
	private HandyAsyncTaskEx backgroundDownloadTask;
	
	private void runBackgroundDownload() {

		BeanContainer container = BeanContainerImpl.instance();
		FontOverviewBo fontBo = container.getBean(FontOverviewBo.class);
		final FontOverviewContainer fontContainer = fontBo.getContainer();

		// Nothing is scheduled while the container is empty.
		if (!fontContainer.isEmpty()) {
			// Clears any earlier task so each run starts a single new one.
			BackgroundScheduler.clear(backgroundDownloadTask);
			backgroundDownloadTask = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
				@Override
				public boolean executeExceptionSafely() {
					// Joins the app-language, system-language and English lists, in that order,
					// into one download list.
					ArrayList<DownloadableItem> backgroundDownloadList = new ArrayList<DownloadableItem>();
					backgroundDownloadList.addAll(fontContainer.listWithAppLang);
					backgroundDownloadList.addAll(fontContainer.listWithSystemLang);
					backgroundDownloadList.addAll(fontContainer.listWithEngLang);
					BackgroundScheduler.runBackgroundDownload(backgroundDownloadList);
					// Always reports success; onResult below does nothing with the result.
					return true;
				}

				@Override
				public void onResult(boolean result, Exception ex) {
				}});
			backgroundDownloadTask.executeOnMultiThreaded();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved before super so the selected tab survives the activity being recreated.
		outState.putSerializable(PARAM_CURRENT_TAB_TYPE, currentTabType);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// Selects the restored tab again only when one was saved.
		TextTabType lastTabType = (TextTabType)state.getSerializable(PARAM_CURRENT_TAB_TYPE);
		if (lastTabType != null) {
			selectTab(lastTabType);
		}
	}

	@Override
	public EditMode getEditMode() {
		return editMode;
	}

	/**
	 * Refresh listeners keyed by fragment name; adding the same name again replaces the earlier
	 * listener.
	 */
	private HashMap<String, OnRefreshListener> map = new HashMap<String, OnRefreshListener>();

	@Override
	public void addListener(String fragmentName, OnRefreshListener listener) {
		map.put(fragmentName, listener);
	}

	@Override
	public void refresh() {
		// Calls every registered listener in HashMap order, which is not the order in which they
		// were added.
		for (OnRefreshListener listener : map.values()) {
			listener.onRefresh();
		}
	}
}
