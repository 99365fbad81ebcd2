/*
 * Runs the text entry screen for a text stamp. The user types text, changes its size with plus and
 * minus buttons, and can insert dates from a list of date formats, then moves on to a font screen
 * or a history screen. The static launchers pack the caller's parameters into the intent, and
 * onCreate, onResume and the child-screen launchers read them back by the same keys. A
 * global-layout listener measures the soft keyboard once, then sizes the date list to that height
 * and shows it under the edit text; an input-method-changed broadcast re-arms the listener. An OK
 * result from either child screen is tagged with a TextResultType and passed back to the caller.
 */
package jp.quatenex.linecamera.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.utils.helper.DatabaseAsyncTask;
import jp.quatenex.common.android.utils.helper.EditTextInputHelper;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.common.android.utils.helper.IMEHelper;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.util.DeviceUtils;
import jp.quatenex.common.android.utils.util.EmojiUtils;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.common.android.utils.widget.StatusChangeDialog;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.attribute.EditModeAware;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.preference.EditPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.preference.LocaleType;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.widget.LineConfinableEditText;
import jp.quatenex.linecamera.android.edit.helper.DateTimePicker;
import jp.quatenex.linecamera.android.edit.helper.LongClickEventTickHelper;
import jp.quatenex.linecamera.android.edit.model.TextInfo;
import jp.quatenex.linecamera.android.edit.model.TextTabType;
import jp.quatenex.linecamera.android.edit.stamp.DateTimeProperties;
import jp.quatenex.linecamera.android.edit.text.TextColorCtrl;
import jp.quatenex.linecamera.android.edit.text.TextImageHelper;
import jp.quatenex.linecamera.android.resource.bo.EmptyOnLoadListener;
import jp.quatenex.linecamera.android.resource.bo.FontOverviewBo;
import jp.quatenex.linecamera.android.resource.model.font.TextHistory;

/**
 * Text input screen
 */
@SuppressLint({ "ClickableViewAccessibility", "InflateParams" })
public class TextInputActivity extends BaseActivity implements EditModeAware {
	public static final float DEFAULT_TEXT_SIZE = 24.0f;
	
	// Bounds in dp for the edit text size. onClickTextOptionSize refuses to step past them, and
	// both it and getLastTextStampInputSize disable the button for a direction once its bound is
	// reached.
	public static final int LIMIT_TEXT_SIZE_MIN = 18;
	public static final int LIMIT_TEXT_SIZE_MAX = 30;
	
	// Pixel gap between the display height and the bottom of the visible frame that counts as an
	// open keyboard; a smaller gap is treated as no keyboard. It is computed once when the class
	// loads.
	static final int MIN_KEYBOARD_HEIGHT = GraphicUtils.dipsToPixels(128.0f);

	// Saved-state keys. Storing the keyboard height and the list visibility lets a recreated
	// screen show the date list again without first waiting for the keyboard to open.
	private static final String PARAM_INIT_ONCE = "paramInitOnce";
	private static final String PARAM_IS_LIST_VIEW_VISIBLE = "paramIsListViewVisible";
	private static final String PARAM_KEYBOARD_HEIGHT = "paramKeyboardHeight";
	
	// Request codes for the font and history screens; onActivityResult maps them to TEXT_FONT and
	// TEXT_HISTORY on the result it forwards.
	public static final int REQ_CODE_SELECT_FONT = 10000;
	public static final int REQ_CODE_SELECT_HISTORY = 10001;
	
	// Step in dp for each click or long-press tick of a size button, e.g. 24 becomes 26 or 22.
	public static final int RATIO_TEXT_UNIT = 2;
	public static final int MAX_EDIT_TEXT_LINE = 10;
	
	// Milliseconds the emoji error dialog waits before it dismisses itself; passed to
	// setDelayMillsBeforeDismiss.
	private static final int ERROR_DIALOG_DELAY = 1500;
	
	// Area code sent with every NStatHelper event from this screen, each paired with an action
	// label such as "ok" or "date".
	public static final String AREA_CODE_TTI = "cmr_tti";
	
	// Extra key used twice: on launch it says which child screen to open at once, and on the
	// returned result it says which child screen produced it.
	public static final String PARAM_TEXT_RESULT_TYPE = "paramTextResultType";
	
	/**
	 * Root layout, next button, tab selection indicator and history button
	 */
	private View parentView, nextButton, tabSelectImg, historyBtn;

	/** Date format list shown under the edit text */
	private TextInputAdapter adapter;
	private ListView listView;
	private LineConfinableEditText editText;
	// Tab last selected on the font screen. It is passed to that screen on launch, updated when
	// that screen is cancelled, and returned to the caller on back.
	private TextTabType lastSelectedTextTab;
	/** size of the keyboard */ 
	private int keyboardHeight = 0;
	// Becomes true after the first onResume has done its one-time work. It is saved across
	// recreation so that the automatic font or history launch is not repeated.
	private boolean initOnce = false;	
	private View historyLayout;
	private DateTimePicker datePicker;
	private StatusChangeDialog statusChangeDialog;
	// Read from the launch intent; getEditMode hands it to every statistics event.
	private EditMode editMode;
	
	/**
	 * Listener for monitoring the keyboard opening.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

		// Works out the keyboard height as the part of the display below the visible frame.
		// Example: with a display height of 1920 and a visible bottom of 1100, the gap is 820; if
		// that exceeds MIN_KEYBOARD_HEIGHT, the keyboard counts as shown.
		public void onGlobalLayout() {
			/**
			 * The keyboard height is the gap between the display height and the visible frame
			 */
			Rect r = new Rect();
		    View view = parentView.getRootView();
		    view.getWindowVisibleDisplayFrame(r);

		    int heightDiff = DeviceUtils.getDisplayHeight() - r.bottom;
		    boolean isKeyboardShown = heightDiff > MIN_KEYBOARD_HEIGHT; // if more than MIN_KEYBOARD_HEIGHT, its probably a keyboard...

		    /** Once the keyboard is shown, store its height and show the date list. */
		    if (isKeyboardShown) {
		    	keyboardHeight = heightDiff;
		    	// The listener is removed after the first detection, so later layouts cannot
		    	// overwrite the stored height. Only the broadcast receiver re-adds it.
		    	parentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		    	updateListViewVisibility();
		    }
		}
   };
   
   /** Re-measures the keyboard when the input method changes **/ 
   private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
	     @Override
	     public void onReceive(Context context, Intent intent) {
	    	 // Re-adds the layout listener, so the next layout pass measures the keyboard of the
	    	 // newly chosen input method and stores its height.
	    	 parentView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
	     }
	 };
	 // The receiver is registered only between onResume and onPause.
	 private IntentFilter intentFilter = new IntentFilter("android.intent.action.INPUT_METHOD_CHANGED");
	 // Set in onPause to whether the date list was hidden, that is, whether typing was in
	 // progress; onResume reopens the keyboard when this is true.
	 private boolean isIMEShowing = false;
	    
	/**
	 * Static method to initiate the activity.
	 * @param fragment
	 * @param requestCode
	 * @param lastTabType
	 * @param gridHeight 
	 * @param originImgPixelSize 
	 * @param margin
	 * @param editMode
	 */
	public static void startActivityForResult(Fragment fragment, int requestCode, TextTabType lastTabType, int gridHeight, int originImgPixelSize, Rect margin, EditMode editMode) {
		// Plain launch: NONE and no TextInfo, so onResume opens no child screen.
		startActivityForResult(fragment, requestCode, lastTabType, gridHeight, originImgPixelSize, margin, TextResultType.NONE, null, editMode);
	}
	
	/**
	 * Static method to initiate the activity.
	 * @param fragment
	 * @param lastTabType
	 * @param gridHeight
	 * @param originImgPixelSize
	 * @param margin
	 * @param textInfo
	 */
	public static void startFontActivityForResult(Fragment fragment, int requestCode, TextTabType lastTabType, int gridHeight, int originImgPixelSize, Rect margin, TextResultType textResultType, TextInfo textInfo, EditMode editMode) {
		// Font launch: with TEXT_FONT and a non-null TextInfo, onResume opens the font screen
		// straight away with that text.
		startActivityForResult(fragment, requestCode, lastTabType, gridHeight, originImgPixelSize, margin, textResultType, textInfo, editMode);
	}
	
	/**
	 * Static method to initiate the activity.
	 * @param fragment
	 * @param lastTabType
	 * @param gridHeight
	 * @param originImgPixelSize
	 * @param margin
	 * @param textResultType
	 */
	public static void startHistoryActivityForResult(Fragment fragment, int requestCode, TextTabType lastTabType, int gridHeight, int originImgPixelSize, Rect margin, TextResultType textResultType, EditMode editMode) {
		// History launch: with TEXT_HISTORY, onResume opens the history screen straight away.
		startActivityForResult(fragment, requestCode, lastTabType, gridHeight, originImgPixelSize, margin, textResultType, null, editMode);
	}
	
	/**
	 * Starting this activity from fragment.
	 * @param fragment
	 * @param lastTabType
	 * @param gridHeight
	 * @param originImgPixelSize
	 * @param margin
	 * @param textInfo
	 */
	private static void startActivityForResult(Fragment fragment, int requestCode, TextTabType lastTabType, int gridHeight, int originImgPixelSize, Rect margin, TextResultType textResultType, TextInfo textInfo, EditMode editMode) {
		// Uses the fragment's activity as the context but starts the activity through the
		// fragment, so the result is delivered back to the fragment.
		Intent intent = new Intent(fragment.getActivity(), TextInputActivity.class);
		setIntent(lastTabType, gridHeight, originImgPixelSize, margin, textResultType, textInfo, editMode, intent);
		
		fragment.startActivityForResult(intent, requestCode);
	}

	/**
	 * Static method to initiate the activity.
	 * @param activity
	 * @param requestCode
	 * @param lastTabType
	 * @param gridHeight
	 * @param margin
	 */
	public static void startActivityForResult(Activity activity, int requestCode, TextTabType lastTabType, int gridHeight, int originImgPixelSize, Rect margin, EditMode editMode) {
		startActivityForResult(activity, requestCode, lastTabType, gridHeight, originImgPixelSize, margin, TextResultType.NONE, null, editMode);
	}
	
	/**
	 * Starting this activity from activity.
	 * @param activity
	 * @param lastTabType
	 * @param gridHeight
	 * @param originImgPixelSize
	 * @param margin
	 * @param textInfo
	 */
	private static void startActivityForResult(Activity activity, int requestCode, TextTabType lastTabType, int gridHeight, int originImgPixelSize, Rect margin, TextResultType textResultType, TextInfo textInfo, EditMode editMode) {
		Intent intent = new Intent(activity, TextInputActivity.class);
		setIntent(lastTabType, gridHeight, originImgPixelSize, margin, textResultType, textInfo, editMode, intent);
		
		activity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Setting the intent.
	 * (In intent, putting the values is required.)
	 * @param lastTabType
	 * @param gridHeight
	 * @param originImgPixelSize
	 * @param margin
	 * @param textResultType
	 * @param textInfo
	 * @param intent
	 */
	private static void setIntent(TextTabType lastTabType, int gridHeight, int originImgPixelSize, Rect margin, TextResultType textResultType, TextInfo textInfo, EditMode editMode, Intent intent) {
		// These keys must match those read in onCreate, onResume, initViews, startTextFontActivity
		// and startTextStampHistoryActivity. The margin travels as a Parcelable and the other
		// values as Serializable or int.
		intent.putExtra("textTabType", lastTabType);
		intent.putExtra("gridHeight", gridHeight);
		intent.putExtra("originalImgPixelSize", originImgPixelSize);
		intent.putExtra("editTextMargin", margin);
		intent.putExtra("textInfo", textInfo);
		intent.putExtra(PARAM_TEXT_RESULT_TYPE, textResultType);
		intent.putExtra("editMode", editMode);
	}
	
	/**
	 * Activity life cycle - onCreate. 
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_text_input_layout);

		lastSelectedTextTab = (TextTabType) getIntent().getSerializableExtra("textTabType");
		editMode = (EditMode) getIntent().getSerializableExtra("editMode");
		
		// initViews and initListView must both run before the saved state is restored, because
		// updateListViewVisibility uses listView and historyLayout, which these two methods
		// assign.
		initViews();
		initListView();
		
		if (savedInstanceState != null) {
			initOnce = savedInstanceState.getBoolean(PARAM_INIT_ONCE, false);
			boolean isListViewVisible = savedInstanceState.getBoolean(PARAM_IS_LIST_VIEW_VISIBLE);
			this.keyboardHeight = savedInstanceState.getInt(PARAM_KEYBOARD_HEIGHT, 0);
			// The list is shown at once only if it was visible before and a keyboard height is
			// known, since its height is taken from keyboardHeight.
			if (isListViewVisible && keyboardHeight != 0) {
				updateListViewVisibility();
			}
		}

		// layout event of the listener adds
		parentView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
	}

	/**
	 * Activity life cycle - onDestroy.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Also removes the listener when no keyboard was ever detected and the listener is
		// therefore still attached.
		parentView.getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
	}
	
	/**
	 * Activity life cycle - onResume
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if(isIMEShowing) {
			IMEHelper.showIME(this, editText);
		}
		
		// Paired with unregisterReceiver in onPause.
		registerReceiver(broadcastReceiver, intentFilter);
		
		// Refreshed on every resume, so the button's visibility follows the history list as it
		// stands now.
		updateHistoryBtn();

		// One-time work: it may open a child screen requested through PARAM_TEXT_RESULT_TYPE, and
		// it starts loading font data.
		if(!initOnce) {
			TextResultType type = (TextResultType) getIntent().getSerializableExtra(PARAM_TEXT_RESULT_TYPE);
			if(type == TextResultType.TEXT_FONT) {
				TextInfo textInfo = (TextInfo) getIntent().getSerializableExtra("textInfo");
				// start only when text info exists
				if(textInfo != null) {
					this.startTextFontActivity(textInfo);
				}
			} else if(type == TextResultType.TEXT_HISTORY) {
				this.startTextStampHistoryActivity();	
			}
			
			// Loads the font overview on a background thread. The outcome is ignored, because the
			// load listener and onResult are both empty.
			HandyAsyncTaskEx asyncTask = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
				
				@Override
				public boolean executeExceptionSafely() throws Exception {
					BeanContainer container = BeanContainerImpl.instance();
					FontOverviewBo bo = container.getBean(FontOverviewBo.class);
					bo.load(new EmptyOnLoadListener());
					return true;
				}
				
				@Override
				public void onResult(boolean result, Exception e) {
				}
			});
			asyncTask.executeOnMultiThreaded();
			
			// Set after the launch so that returning from the child screen, or recreating this
			// one, does not start it again.
			initOnce = true;
		}
	}
	
	/**
	 * Activity life cycle - onPause.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// A visible date list means the user was on the date panel with the keyboard closed, so
		// the keyboard is not reopened on resume.
		isIMEShowing = !(listView.getVisibility() == View.VISIBLE);
		IMEHelper.hideIME(this, editText);
		unregisterReceiver(broadcastReceiver);
		// getTextSize returns pixels, so the value is converted to dp before it is stored.
		// Example: 52 px at density 2.0 is saved as 26.
		setLastTextStampInputSize(convertPixelToDIP(editText.getTextSize()));
	};
	
	/**
	 * Callback method to return the result to the caller activity.
	 */
	@Override
	public void onBackPressed() {
		// Back returns RESULT_CANCELED, carrying the last selected tab so the caller can keep it.
		NStatHelper.sendEvent(getEditMode(), AREA_CODE_TTI, "backbutton");
		
		Intent intent = new Intent();
		intent.putExtra("textTabType", lastSelectedTextTab);
		setResult(RESULT_CANCELED, intent);
		super.onBackPressed();
	}
	
	/**
	 * Returns the text size defined by user the last time was.
	 * If the size is at LIMIT_TEXT_SIZE_MAX or LIMIT_TEXT_SIZE_MIN, the button for that direction is disabled.
	 * @return
	 */
	private float getLastTextStampInputSize() {
		// Besides reading the stored size, this disables the plus or minus button when the size
		// equals a limit exactly. It therefore needs the layout already set, because it uses
		// findViewById.
		float savedTextInputSize = EditPreferenceAsyncImpl.instance().getTextStampInputSize();
		
		/** At a limit size, prevent the user from changing the size further in that direction **/
		if(savedTextInputSize == LIMIT_TEXT_SIZE_MAX) {
			ImageButton plusButton = (ImageButton) findViewById(R.id.btn_text_size_plus);
			plusButton.setEnabled(false);
		} else if(savedTextInputSize == LIMIT_TEXT_SIZE_MIN) {
			ImageButton minusButton = (ImageButton) findViewById(R.id.btn_text_size_minus);
			minusButton.setEnabled(false);
		}

		return savedTextInputSize;
	}

	/**
	 * Sets the text size set by the user.
	 * @param textSize
	 */
	private void setLastTextStampInputSize(float textSize) {
		EditPreferenceAsyncImpl.instance().setTextStampInputSize(textSize);
	}
	
	/**
	 * It converts the pixel to DP to suit the current device.
	 * @param textSize
	 * @return
	 */
	private float convertPixelToDIP(float textSize) {
		// Divides by the display density. Example: 48 px at density 3.0 gives 16 dp.
		return textSize / getResources().getDisplayMetrics().density;
	}
	
	/**
	 * The size change.
	 * The size change by pressing the button.
	 * @param v : View that is actually pressed button
	 * @param isSizeIncrease
	 */
	private void onClickTextOptionSize(View v, boolean isSizeIncrease) {
		// Works in dp. Example: at 28, plus gives 30, which is within the limit, so it is applied
		// and plus is then disabled. At 29, plus would give 31, which is over 30, so only plus is
		// disabled and the size stays at 29. Minus from 20 gives 18, which is applied, and minus
		// is then disabled.
		float preTextSize = convertPixelToDIP(editText.getTextSize());
		float postTextSize;
		ImageButton oppositeButton;
		boolean isOverLimitValue = false;

		if (isSizeIncrease) {
			postTextSize = preTextSize + RATIO_TEXT_UNIT;
			
			// On a successful change, the opposite button is re-enabled, because moving away from
			// one limit frees the other direction again.
			oppositeButton = (ImageButton) findViewById(R.id.btn_text_size_minus);
			isOverLimitValue = (postTextSize > LIMIT_TEXT_SIZE_MAX);
		} else {
			postTextSize = preTextSize - RATIO_TEXT_UNIT;
			
			oppositeButton = (ImageButton) findViewById(R.id.btn_text_size_plus);
			isOverLimitValue = (postTextSize < LIMIT_TEXT_SIZE_MIN);
		}
		
		if(isOverLimitValue) {
			v.setEnabled(false);
		} else {
			// restore the state if button enabled
			if(!v.isEnabled()) v.setEnabled(true);
			if(!oppositeButton.isEnabled()) oppositeButton.setEnabled(true);
			
			// set size
			editText.setJustSizeChanged(true);
			editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, postTextSize);
			
			if(postTextSize == LIMIT_TEXT_SIZE_MAX || postTextSize == LIMIT_TEXT_SIZE_MIN) {
				v.setEnabled(false);
			}
		}
		
		/** After you change size of EditText, adjust wrap_content **/
		editText.adjustOnTextSizeChanged();
	}
	
	/**
	 * Switched to the history screen.
	 * @param v
	 */
	public void onClickHistoryBtn(View v) {
		NStatHelper.sendEvent(getEditMode(), AREA_CODE_TTI, "history");
		// The keyboard is hidden before the history screen is opened.
		IMEHelper.hideIME(this, editText);
		startTextStampHistoryActivity();
	}
	
	/**
	 * Click event.
	 * @param v
	 */
	public void onClickDateBtn(View v) {
		
		// Does nothing until keyboardHeight is non-zero. It becomes non-zero only when a keyboard
		// has been measured or a height has been restored from saved state. Hiding the keyboard
		// then leaves the date list in view.
		if (keyboardHeight != 0) {
			NStatHelper.sendEvent(getEditMode(), AREA_CODE_TTI, "date");
			IMEHelper.hideIME(this, editText);
			setTextTabSelectImgVisibility(true, v);
		}
	}
	
	/**
	 * Handles the visibility of the image indicating the selected tab.
	 * @param isVisible
	 * @param relativeView : Information about where the image will be located, based on view 
	 */
	private void setTextTabSelectImgVisibility(boolean isVisible, View relativeView) {
		if(isVisible) {
			// Places the indicator at the horizontal centre of the tapped view. Example: left 100
			// and width 60 give a left margin of 130.
			int left = relativeView.getLeft() + (relativeView.getWidth()/2);
			LayoutParams lp = (LayoutParams) tabSelectImg.getLayoutParams();
			lp.leftMargin = left;
			
			tabSelectImg.setVisibility(View.VISIBLE);
		} else {
			tabSelectImg.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Handles visibility of the date list.
	 */
	private void updateListViewVisibility() {
		// Acts only while the list is hidden. It gives the list the measured keyboard height, so
		// the list fills the area the keyboard covered.
		if(listView.getVisibility() != View.VISIBLE) {
			// sets the height of date list as soft input keyboard height. 
			LayoutParams historyListLp = (LayoutParams) listView.getLayoutParams();
			historyListLp.height = keyboardHeight;
			listView.setVisibility(View.VISIBLE);
			
			// Place the history layout above the date list
			LayoutParams historyLayoutLp = (LayoutParams) historyLayout.getLayoutParams();
			// Passing 0 removes the ALIGN_PARENT_BOTTOM rule, so the history layout can be pinned
			// above the list instead.
			historyLayoutLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			historyLayoutLp.addRule(RelativeLayout.ABOVE, R.id.text_input_history_list);
		}
	}
	
	/**
	 * Move to stamp history screen.
	 */
	private void startTextStampHistoryActivity() {
		int originalImgPxelSize = getIntent().getIntExtra("originalImgPixelSize", 0);
		Rect margin = getIntent().getParcelableExtra("editTextMargin");
		// Passes the current text size in pixels, as returned by getTextSize, not in dp.
		TextStampHistoryActivity.startActivityForResult(this, REQ_CODE_SELECT_HISTORY, editText.getTextSize(), originalImgPxelSize, margin);
	}
	
	/**
	 * Initiating UI relating to EditText.
	 */
	private void initViews() {
		parentView = findViewById(R.id.text_input_parent_layout);
		nextButton = findViewById(R.id.text_ok_btn);
		
		// Applies the skin styles to the next button, the date button, the size buttons, the tab
		// indicator and the history button.
		ResType.TEXT.apply(nextButton, StyleGuide.NEXT_TEXT);

		ResType.LEFT_DRAWABLE.apply(findViewById(R.id.text_button_date), StyleGuide.SIMPLE_FG);
		ResType.IMAGE.apply(findViewById(R.id.btn_text_size_minus), StyleGuide.SIMPLE_FG);
		ResType.IMAGE.apply(findViewById(R.id.btn_text_size_plus), StyleGuide.SIMPLE_FG);

		editText = (LineConfinableEditText) findViewById(R.id.text_input_edit_text);
		historyLayout = findViewById(R.id.text_input_history_layout);
		tabSelectImg = findViewById(R.id.text_input_tab_select_img);
		
		ResType.BG.apply(tabSelectImg, Option.DEFAULT, new StyleGuide[] { StyleGuide.BG01_02, StyleGuide.LINE01_01 });
		
		// historyBtn is looked up by R.id.date_btn; updateHistoryBtn toggles its visibility.
		historyBtn = findViewById(R.id.date_btn);
		ResType.LEFT_DRAWABLE.apply(historyBtn, Option.DEFAULT, new StyleGuide[] { StyleGuide.SIMPLE_FG });
		ResType.BG.apply(historyBtn, Option.DEEPCOPY, new StyleGuide[] { StyleGuide.BG01_01_95, StyleGuide.LINE01_01 });
		
		/** Initial setting of the text size **/
		editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, getLastTextStampInputSize());
		editText.setMaxLines(MAX_EDIT_TEXT_LINE);
		
		// The edit text fills its parent while the user edits. onClickTextStampOkBtn switches it
		// to wrap_content briefly to compute the wrapped lines.
		setEditTextSize(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		// The next button is enabled only for text that is not blank and has no emoji. Text
		// containing emoji is replaced by a copy without it, and an error dialog is shown.
		editText.setOnLineConfinableListener(new LineConfinableEditText.OnLineConfinableListener() {

			@Override
			public void onTextChanged(String text) {
				if (text != null && !TextImageHelper.isBlank(text)) {
					if(EmojiUtils.hasEmoji(text)) {
						setTextWithoutEmojisWithErrorDialog(text);
					} else {
						nextButton.setEnabled(true);
					}
					
				} else {
					nextButton.setEnabled(false);
				}
			}
		});
		// A back key pressed inside the edit text closes the keyboard and leaves the screen, as
		// the back button does.
		editText.setOnEditTextBackKeyListener(new LineConfinableEditText.OnEditTextBackKeyListener() {
			@Override
			public void onPressedBackKey() {
				IMEHelper.hideIME(TextInputActivity.this, editText);
				onBackPressed();
			}
		});
		// Tapping the edit text reopens the keyboard and hides the date tab indicator.
		editText.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				IMEHelper.showIME(TextInputActivity.this, editText);
				setTextTabSelectImgVisibility(false, null);
			}
		});

		// Rebuilds the text from the TextInfo lines, joined by newlines with none at the end.
		// Example: ["ab","cd"] becomes "ab\ncd". The cursor goes to the end, and initialMaxLines
		// receives the line count, 2.
		TextInfo textInfo = (TextInfo) getIntent().getSerializableExtra("textInfo");
		if (textInfo != null) {
			ArrayList<String> textList = textInfo.textList;
			StringBuilder text = new StringBuilder();
			
			int size = textList.size();
			for(int i = 0; i < size; i++) {
				String temp = textList.get(i);
				if(i != size-1) temp += "\n";
				text.append(temp);
			}
			
			editText.setText(text.toString());
			editText.setSelection(text.length());
			editText.initialMaxLines(size);
		}
		
		// Both size buttons share one listener, which dispatches on the view id.
		new LongClickEventTickHelper((ImageButton) findViewById(R.id.btn_text_size_plus), 100, longClickHandleListener);
		new LongClickEventTickHelper((ImageButton) findViewById(R.id.btn_text_size_minus), 100, longClickHandleListener);
	}
	
	// Each tick moves the size one step. When onClickEnd reports bActionUp as false, one more step
	// is applied and logged as "bigger" or "smaller"; when it is true, nothing happens.
	private LongClickEventTickHelper.OnLongClickEventTickListener longClickHandleListener = new LongClickEventTickHelper.OnLongClickEventTickListener() {

		@Override
		public void onClickStart(View view) {
		}

		@Override
		public void onClickEventTick(View view) {
			int id = view.getId();
	
			if (id == R.id.btn_text_size_plus) {
				onClickTextOptionSize(view, true);
			} else if (id == R.id.btn_text_size_minus) {
				onClickTextOptionSize(view, false);
			}
		}

		@Override
		public void onClickEnd(View view, boolean bActionUp) {
			if (!bActionUp) {
				int id = view.getId();

				if (id == R.id.btn_text_size_plus) {
					NStatHelper.sendEvent(getEditMode(), AREA_CODE_TTI, "bigger");
					onClickTextOptionSize(view, true);
				} else if (id == R.id.btn_text_size_minus) {
					NStatHelper.sendEvent(getEditMode(), AREA_CODE_TTI, "smaller");
					onClickTextOptionSize(view, false);
				}
			}
		}
	};
	
	public void updateHistoryBtn() {
		// Reads the text history on a database task. onSucceeded then makes the button INVISIBLE
		// when the list is empty, which keeps its space in the layout, and VISIBLE otherwise.
		DatabaseAsyncTask updateHistoryBtnTask = new DatabaseAsyncTask() {
			List<TextHistory> historyList;

			@Override
			protected boolean executeDbWork() {
				BeanContainerImpl.instance();
				DBContainer cameraDB = DBContainer.instance();
				historyList = cameraDB.textHistoryDao.getList();
				return true;
			}

			@Override
			protected void onSucceeded() {
				historyBtn.setVisibility(historyList.isEmpty() ? View.INVISIBLE : View.VISIBLE);
			}
		};
		updateHistoryBtnTask.execute();
	}

	/**ListView initialization
	 */
	private void initListView() {
		listView = (ListView) findViewById(R.id.text_input_history_list);
		
		// The empty selector keeps the list from drawing its own row highlight.
		listView.setSelector(R.drawable.camera_empty_selector);
		adapter = new TextInputAdapter();
		listView.setAdapter(adapter);
		
		// The date picker is created once here and reused by appendEditText for each date item.
		datePicker = new DateTimePicker(this);
	}
	
	/**
	 * EditText size setting.
	 * @param width
	 * @param height
	 */
	private void setEditTextSize(int width, int height) {
		// Writes the new size into the existing layout params and sets them back on the view, so
		// the change takes effect.
		ViewGroup.LayoutParams lp = editText.getLayoutParams();
		lp.width = width;
		lp.height = height;
		editText.setLayoutParams(lp);
	}
	
	/** 
	 * If there is an emoticon in output text, exclude it and display error dialog.
	 * @param text
	 */
	private void setTextWithoutEmojisWithErrorDialog(String text) {
		// Strips the emoticons, moves the cursor to the end of the remaining text, and then shows
		// the error dialog.
		String withoutEmojisText = EmojiUtils.deleteEmoticons(text);
		editText.setText(withoutEmojisText);
		editText.setSelection(editText.getText().length());
		
		showStatusChangeDialog(R.string.unable_to_use_emoticon, R.drawable.alert_icon_exclam_skin_flat);
		dismissStatusChangeDialog();
	}
	
	/**
	 * It shows the status dialog
	 * @param resId: Help text to notice
	 * @param drawableResId : help image to notice
	 */
	private void showStatusChangeDialog(int resId, int drawableResId) {
		// Cancels any dialog still showing before a new one is built, so only one is on screen.
		// Errors from building or showing it are logged, not thrown.
		if(statusChangeDialog != null && statusChangeDialog.isShowing()) {
			statusChangeDialog.cancel();
		}
		
		try {
			StatusChangeDialog.Builder builder = new StatusChangeDialog.Builder(this);
			statusChangeDialog = builder.setMessage(resId).setIcon(drawableResId).setProgressBar(false)
				.setDelayMillsBeforeDismiss(ERROR_DIALOG_DELAY).show();
			statusChangeDialog.setCancelable(true);
			
		} catch (Exception e) {
			LOG.warn(e);
		}
	}
	
	/**
	 * Status Dialog Close
	 */
	public void dismissStatusChangeDialog() {
		if(statusChangeDialog != null && statusChangeDialog.isShowing()) {
			try {
				statusChangeDialog.dismiss(-1);
			} catch (Exception e) {
				LOG.warn(e);
			}
		}
	}
	
	/**
	 * NEXT Button Clicked.
	 * @param v
	 */
	public void onClickTextStampOkBtn(View v) {
		NStatHelper.sendEvent(getEditMode(), AREA_CODE_TTI, "ok");
		
		// Switches to wrap_content and hides the keyboard. The rest is posted to the handler, so
		// it runs on a later turn of the message loop, after this click has been handled.
		setEditTextSize(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		IMEHelper.hideIME(this, editText);
		
		Handler handler = new Handler();
		handler.post(new Runnable() {
			public void run() {
				String inputStr = editText.getText().toString();
				
				if (inputStr == null || TextImageHelper.isBlank(inputStr)) {
					return;
				}
				
				EditTextInputHelper helper = new EditTextInputHelper();
				// Splits the input into lines as wrapped in the edit text, limited by
				// getMaxLinesAlter. These lines go into a TextInfo with a black fill-palette
				// color, and the font screen is opened with it.
				ArrayList<String> textList = helper.getWrappedTextList(editText, inputStr, editText.getMaxLinesAlter());
				float textSize = editText.getTextSize();
				TextInfo textInfo = new TextInfo(textList, null, textSize, Color.BLACK, TextColorCtrl.ColorPickerType.FILL_PALETTE);
				setEditTextSize(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				startTextFontActivity(textInfo);
			}
		});
	}
	
	/**
	 * Start font tab activity.
	 * @param textInfo
	 */
	private void startTextFontActivity(TextInfo textInfo) {
		// Reads the launch extras, each int defaulting to 0, and passes lastSelectedTextTab so the
		// font screen opens on the tab last used.
		int gridHeight = getIntent().getIntExtra("gridHeight", 0);
		int originalImgPxelSize = getIntent().getIntExtra("originalImgPixelSize", 0);
		Rect margin = getIntent().getParcelableExtra("editTextMargin");
		
		TextTabActivity.startActivityForResult(this, REQ_CODE_SELECT_FONT, editMode, lastSelectedTextTab, gridHeight, originalImgPxelSize, textInfo, margin, true);
	}
	
	/**
	 * Receiving results from other activity.
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An OK result from either child screen is copied, tagged with a result type chosen by
		// request code (NONE for any other code) and returned. This screen then finishes, so the
		// caller receives the child's selection directly.
		super.onActivityResult(requestCode, resultCode, data);
		
		/** If a result was selected, pass it on to the caller. **/
		if(resultCode == RESULT_OK) {
			Intent intent = new Intent(data);
			TextResultType resultType = TextResultType.NONE;
			if(requestCode == REQ_CODE_SELECT_FONT) {
				resultType = TextResultType.TEXT_FONT;
			} else if(requestCode == REQ_CODE_SELECT_HISTORY) {
				resultType = TextResultType.TEXT_HISTORY;
			}
			intent.putExtra(PARAM_TEXT_RESULT_TYPE, resultType);
			setResult(RESULT_OK, intent);
			finish();
		} else if(resultCode == RESULT_CANCELED && data != null && requestCode == REQ_CODE_SELECT_FONT){
			// keep the tab last selected on the font screen
			lastSelectedTextTab = (TextTabType) data.getSerializableExtra("textTabType");
		}
	}
	
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// These keys are read back in onCreate and onRestoreInstanceState.
		super.onSaveInstanceState(outState);

		outState.putBoolean(PARAM_INIT_ONCE, initOnce);
		outState.putSerializable("textTabType", lastSelectedTextTab);
		outState.putBoolean(PARAM_IS_LIST_VIEW_VISIBLE, listView.getVisibility() == View.VISIBLE);
		outState.putInt(PARAM_KEYBOARD_HEIGHT, keyboardHeight);
		
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The Android framework calls this after onCreate, so the saved tab replaces the value
		// onCreate read from the intent.
		initOnce = savedInstanceState.getBoolean(PARAM_INIT_ONCE, false);
		lastSelectedTextTab = (TextTabType) savedInstanceState.getSerializable("textTabType");
	}

	@Override
	public EditMode getEditMode() {
		return editMode;
	}
	
	// ==================================== //
	// TextInputAdapter
	// ==================================== //
	/**
	 * The adapter to handle a view that is shown by the date button clicked.
	 */
	class TextInputAdapter extends BaseAdapter {
		private ArrayList<TextInputRowItem> itemList;
		
		public TextInputAdapter() {
			itemList = new ArrayList<TextInputRowItem>();
			List<String> dateFormatList = makeDateFormatList();
			
			int dateFormatLen = dateFormatList.size();
			TextInputItem firstItem = null;
			for(int i = 0; i < dateFormatLen; i ++) {
				String str = dateFormatList.get(i);
				// An even index starts a row. If it is also the last index, which happens with an
				// odd count, the row is added with an empty second cell.
				if(i % 2 == 0) {
					firstItem = new TextInputItem(str, true);
					
					if(i == dateFormatLen -1) {
						itemList.add(new TextInputRowItem(firstItem, null));
					}
				} else if(i % 2 == 1){
					TextInputItem secondItem = new TextInputItem(str, true);
					TextInputRowItem rowItem = new TextInputRowItem(firstItem, secondItem);
					itemList.add(rowItem);
				}
			}
		}
		
		/**
		 * Builds the date format list, ordered by the current locale.
		 * @return
		 */
		private List<String> makeDateFormatList() {
			// Concatenates three resource arrays and puts the current locale's group first: Korean
			// gives ko, en, ch; Japanese, Chinese or Taiwan gives ch, en, ko; any other gives en,
			// ch, ko. Locale.equals compares the whole locale, so only exact matches choose the
			// first two branches.
			List<String> dateFormatArrayEn = Arrays.asList(getResources().getStringArray(R.array.text_input_date_format_en));
			List<String> dateFormatArrayKo = Arrays.asList(getResources().getStringArray(R.array.text_input_date_format_ko));
			List<String> dateFormatArrayCh = Arrays.asList(getResources().getStringArray(R.array.text_input_date_format_ch));
			
			List<String> dateFormatList = new ArrayList<String>();
			Locale currentLoc = getResources().getConfiguration().locale;
			Locale koKRLoc = LocaleType.KOREAN.locale;
			Locale jpLoc = LocaleType.JAPANESE.locale;
			Locale chLoc = LocaleType.CHINA.locale;
			Locale twLoc = LocaleType.TAIWAN.locale;
			
			if(currentLoc.equals(koKRLoc)) {
				dateFormatList.addAll(dateFormatArrayKo);
				dateFormatList.addAll(dateFormatArrayEn);
				dateFormatList.addAll(dateFormatArrayCh);
				
			} else if(currentLoc.equals(jpLoc) || currentLoc.equals(chLoc) || currentLoc.equals(twLoc)) {
				dateFormatList.addAll(dateFormatArrayCh);
				dateFormatList.addAll(dateFormatArrayEn);
				dateFormatList.addAll(dateFormatArrayKo);
			} else {
				dateFormatList.addAll(dateFormatArrayEn);
				dateFormatList.addAll(dateFormatArrayCh);
				dateFormatList.addAll(dateFormatArrayKo);
			}
			return dateFormatList;
		}
		
		
		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int position) {
			return itemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Placing views for each row : 2 items held
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The holder is stored as the row view's tag. onClickTextInputItem reads it back, and
			// holder.rowItem is pointed at this row so that clicks resolve to its items.
			View view = null;
			TextInputItemHolder holder = null;
			
			if (parent == null || parent.getTag() == null) {
				LayoutInflater layoutInflate = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				view = layoutInflate.inflate(R.layout.camera_text_input_item_layout, null);
				
				holder = new TextInputItemHolder();
				holder.firstTextView = (TextView) view.findViewById(R.id.text_input_item_1);
				holder.secondTextView = (TextView) view.findViewById(R.id.text_input_item_2);
				view.setTag(holder);
			} else {
				view = parent;
				holder = (TextInputItemHolder) view.getTag();
			}
			
			TextInputRowItem rowItem = itemList.get(position);
			holder.rowItem = rowItem;
			
			setItemTextView(holder.firstTextView, rowItem.firstItem);
			setItemTextView(holder.secondTextView, rowItem.secondItem);
			return view;
		}
		
		
		/**
		 * Setting TextView using the Item information.
		 * @param textView : TextView to display
		 * @param item : Reference item
		 */
		public void setItemTextView(TextView textView, TextInputItem item) {

			// A null item, the empty second cell of an odd final row, is blank and cannot be
			// clicked.
			if(item == null) {
				textView.setClickable(false);
				textView.setText("");
			} else {
				textView.setClickable(true);
				
				String text = item.str;
				if(item.isDateFormat) {
					// A date-format item is shown as a preview with today's date. Locale.ENGLISH
					// keeps month and day names in English whatever the device locale.
					SimpleDateFormat timeFormat = new SimpleDateFormat(item.str, Locale.ENGLISH);
					text = timeFormat.format(new Date());
				}
				textView.setText(text);
			}
		}
		
		/**
		 * Holder of ListView.
		 */
		public class TextInputItemHolder {
			public TextView firstTextView;
			public TextView secondTextView;
			public TextInputRowItem rowItem;
		}
		
		/**
		 * A row of the list, holding two items.
		 */
		class TextInputRowItem {
			public TextInputItem firstItem;
			public TextInputItem secondItem;
			
			public TextInputRowItem(TextInputItem item1, TextInputItem item2) {
				firstItem = item1;
				secondItem = item2;
			}
		}
		
		/**
		 * A single item of a row.
		 */
		class TextInputItem {
			public String str = "";
			public boolean isDateFormat = false;
			
			public TextInputItem(String str, boolean isDateFormat) {
				this.str = str;
				this.isDateFormat = isDateFormat;
			}
		}
	}

	
	/**
	 * When each TextView of the ListView is clicked.
	 * @param v
	 */
	public void onClickTextInputItem(View v) {
		// The clicked TextView's grandparent is taken as the row view that carries the holder tag,
		// so this depends on the item layout nesting the TextViews two levels deep.
		View itemView = (View) v.getParent().getParent();
		Object obj = itemView.getTag();
		TextInputAdapter.TextInputItemHolder holder = (TextInputAdapter.TextInputItemHolder) obj;
		
		if(holder != null) {
			TextInputAdapter.TextInputRowItem rowItem = holder.rowItem;
			
			// Identity comparison with the holder's views decides which item of the row was
			// clicked.
			if(v == holder.firstTextView) {
				appendEditText(rowItem.firstItem);
			} else if (v == holder.secondTextView) {
				appendEditText(rowItem.secondItem);
			}
		}
	}

	/**
	 * It adds a string to EditText.
	 * @param item
	 */
    private void appendEditText(final TextInputAdapter.TextInputItem item) {
		// A null item, from a blank cell, inserts nothing. A date-format item first opens the date
		// picker. In every non-null case, the keyboard is reopened and the tab indicator hidden
		// afterwards, including when the picker is cancelled.
		if(item == null) {
			return;
		}
		if(item.isDateFormat) {
			datePicker.showDatePickerDialog(new DateTimePicker.OnDateTimeSetCompletedListener() {
				
				@Override
				public void onSetCompleted(DateTimeProperties properties) {
					final Calendar calendar = Calendar.getInstance();
					// The subtraction turns the picked month into Calendar's zero-based month,
					// e.g. 3 becomes 2, which is March. The time of day stays the current time.
					calendar.set(properties.year, properties.month - 1, properties.day);
					
					SimpleDateFormat timeFormat = new SimpleDateFormat(item.str, Locale.ENGLISH);
					String text = timeFormat.format(calendar.getTime());
					
					appendText(text);
					IMEHelper.showIME(TextInputActivity.this, editText);
					setTextTabSelectImgVisibility(false, null);
				}
				
				@Override
				public void onCancel() {
					IMEHelper.showIME(TextInputActivity.this, editText);
					setTextTabSelectImgVisibility(false, null);
				}
				
			});
		} else {
			appendText(item.str);
			IMEHelper.showIME(this, editText);
			setTextTabSelectImgVisibility(false, null);
		}
    }
    
    /**
     * Add the text at the cursor location.
     * @param str
     */
    private void appendText(String str) {
    	// Selection offsets may be -1 when there is no cursor, so they are clamped to 0, and
    	// min/max handles a reversed selection. Example: a selection from 5 to 2 replaces the
    	// range 2 to 5; an empty selection inserts at the cursor.
    	int min = Math.max(editText.getSelectionStart(), 0);

        int max = Math.max(editText.getSelectionEnd(), 0);
        editText.getText().replace(Math.min(min, max), Math.max(min, max), str, 0, str.length());
    }
    
    /** Which screen produced the result */
	public enum TextResultType {
		NONE,
		TEXT_HISTORY,
		TEXT_FONT,
	}
}
