/*
 * Activity that lets the user pick a border style for an image from a horizontal list, set the
 * border width with a popup seek bar and preview the result in a BorderView. onCreate reads a
 * BorderParam from the intent. It then decodes the source bitmap on a background task, or, when no
 * shape is given, runs a self-test that uses the app icon and a parsed shape resource. initView
 * restores the last edit: style position, slider progress and list scroll. Tapping a row changes
 * selectedPosition, while a long press only previews a style until the finger lifts. OK hands
 * everything to BorderImageBuilder, whose callback returns a BorderResult and finishes.
 */
package jp.quatenex.linecamera.android.crop;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.List;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.utils.helper.BitmapHelper;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.util.BitmapEx;
import jp.quatenex.common.android.utils.util.BitmapFactoryEx;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.common.bitmap.loader.BitmapLoader;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.BaseActivity;
import jp.quatenex.linecamera.android.activity.param.BorderParam;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.helper.HorizontalListViewHelper;
import jp.quatenex.linecamera.android.common.helper.PopupSeekBarHelper;
import jp.quatenex.linecamera.android.common.helper.PreviewLayoutHelper;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.linecamera.android.common.model.PatternProperties;
import jp.quatenex.linecamera.android.common.model.PatternStyle;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.ResourceItem;
import jp.quatenex.linecamera.android.common.skin.SkinBuilder;
import jp.quatenex.linecamera.android.common.skin.SkinStyleHelper;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.widget.PopupSeekBar;
import jp.quatenex.linecamera.android.common.widget.horizontallist.HorizontalListView;
import jp.quatenex.linecamera.android.crop.helper.BorderImageBuilder;
import jp.quatenex.linecamera.android.crop.helper.CropImageHelper;
import jp.quatenex.linecamera.android.crop.model.BorderLastEdit;
import jp.quatenex.linecamera.android.crop.model.BorderResult;
import jp.quatenex.linecamera.android.crop.resource.ShapeItem;
import jp.quatenex.linecamera.android.crop.resource.ShapeItemContainer;
import jp.quatenex.linecamera.android.crop.resource.ShapeResourceParser;
import jp.quatenex.linecamera.android.crop.resource.ShapeResourceParserImpl;
import jp.quatenex.linecamera.android.crop.view.BorderView;

@SuppressLint("ClickableViewAccessibility")
public class CropBorderActivity extends BaseActivity {
    /**
     * Static so that the static nested BitmapParam can log through it as well.
     */
    static final LogObject LOG = new LogObject("njapp");

    /**
     * Shape name looked up in the parsed shape resource by load() in self-test mode.
     */
    static final String TEST_DEFAULT_SHAPE_NAME = "test_rect";

    /**
     * Area codes passed to sendEvent; buildNClickAreaCode picks one from param.fromLiveMode.
     */
    public static final String AREA_CODE_PSB = "cmr_psb";
    public static final String AREA_CODE_LBS = "cmr_lbs";

    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState.
     */
    static final String SEEK_BAR_POSITION = "seekBarPosition";
    static final String SELECTED_POSITION = "selectedPosition";

    private HorizontalListView listView;
    private View seekbarLayout;

    /**
     * Skin entries applied by SkinBuilder in initView: ripple backgrounds for the OK and cancel
     * buttons and a tinted image for each slider end icon.
     */
    static ResourceItem[] items = new ResourceItem[] {    
        new ResourceItem(R.id.ok, ResType.BG, Option.RIPPLE_DEEPCOPY, StyleGuide.NEXT_BTN),
        new ResourceItem(R.id.cancel, ResType.BG, Option.RIPPLE_DEEPCOPY, StyleGuide.CANCEL_BTN),
        new ResourceItem(R.id.min_slider_iv, ResType.IMAGE, StyleGuide.FG02_05),
        new ResourceItem(R.id.max_slider_iv, ResType.IMAGE, StyleGuide.FG02_05),
    };
    private BorderAdapter adapter;

    /**
     * Border parameter passed by the launching intent.
     */
    BorderParam param;

    /**
     * Bitmap to be bordered.
     */
    BitmapParam bitmapParam;
    /**
     * Assigned only by load() in self-test mode and null otherwise, which is why the debug "next"
     * menu checks it before use.
     */
    ShapeResourceParser parser;
    /**
     * Row gap in pixels, read from a dimension in initView and also passed to
     * adjustPaddingBetweenItems for each bound row.
     */
    private int itemGap;
    private int outerPadding;

    private BorderView borderView;

    /**
     * Style index 0 is treated as "no frame": it gets the btn_noframe label, hides the seek bar
     * and is the long-press and out-of-range fallback; list positions stored in selectedPosition
     * and lastEdit index into this list.
     */
    List<PatternStyle> styleList = PatternProperties.getBorderStyle();

    /**
     * Index into the parser's shape list for the debug "next" menu; it wraps back to 0 past the
     * end.
     */
    int itemIdx = 0;
    static final int INVALID_POSITION = -1;
    /**
     * Used only as the fallback progress in onRestoreInstanceState; the seek bar runs from 0 to
     * MAX_PROGRESS, and each step adds PIXELS_PER_PROGRESS dp, so 9 means 18 dp.
     */
    static final int DEFAULT_PROGRESS = 9;
    static final int PIXELS_PER_PROGRESS = 2;
    static final int MAX_PROGRESS = 18;

    View borderPreviewLayout;
    BorderLastEdit lastEdit;
    private PopupSeekBar seekBar;

    /**
     * Every progress change recomputes the border width; the popup shows the raw progress value,
     * not the pixel width.
     */
    SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new PopupSeekBar.OnPopupSeekBarChangeListener() {

        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            updateBorderWidth();
        }

        @Override
        public void onUpdateView(View popupView, PopupSeekBar seekBar) {
            TextView popup = (TextView) popupView;
            popup.setText(Integer.toString(seekBar.getProgress()));
        }

        @Override
        public View onCreateView(Context context) {
            return PopupSeekBarHelper.inflatePopupLayout(context);
        }
    };

    static final int MENU_NEXT_ID = 1;
    static final int MENU_FLIP_ID = 2;
    private String nClickAreaCode;

    /**
     * The extra key "border" must match the key onCreate reads the BorderParam from.
     */
    public static void startActivityForResult(final Activity owner, final BorderParam borderParam, final int requestCode) {
        Intent intent = new Intent(owner, CropBorderActivity.class);
        intent.putExtra("border", borderParam);
        owner.startActivityForResult(intent, requestCode);
    }    

    /**
     * Reports the slider event when the finger lifts and returns false so the seek bar still
     * handles the touch itself.
     */
    View.OnTouchListener onSeekbarTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch ((event.getAction())) {
            case MotionEvent.ACTION_UP:
                sendEvent("slider");
                break;
            }
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_border_layout);
        // Created first because initView reads its bitmap; on the normal path it is still empty
        // when initView runs.
        bitmapParam = new BitmapParam();

        Intent intent = getIntent();
        param = intent.getParcelableExtra("border");

        // lastEdit supplies the initial progress, style position and scroll, and initSeekBar and
        // initView dereference it, so the caller must always provide one.
        lastEdit = param.borderLastEdit;
        LOG.info("CropBorderActivity.onCreate " + param);
        // Must run before any sendEvent call, since every event carries this area code.
        buildNClickAreaCode();
        // A missing shape means the activity was launched for self-test: it uses the app icon as
        // the image and a fixed output file.
        if (param.shapeItem == null) {
            LOG.debug("CropBorderActivity is self-test mode");
            // 自分自身を起動した時の動作(テスト時に使用)
            bitmapParam.debugFlag = true;
            bitmapParam.setBitmap(BitmapEx.to32bitBitmap(BitmapFactoryEx.decodeResource(
                    getResources(), R.mipmap.icon)));
            param.outImageUri = Uri.fromFile(new File("/mnt/sdcard/testmode_out.png"));
            // Parses the shape resource on a background task and sets the test shape when it
            // finishes.
            load();
        } else {
            // Decodes asynchronously; the result callback sets the bitmap and shape on the view
            // again once decoding succeeds.
            loadBitmap();
        }
        initView();
        PreviewLayoutHelper.adjustPreviewLayoutHeight(borderPreviewLayout, this);        
        // Sets the shape now so it is in place before the asynchronous load completes.
        borderView.setShapeItem(param.shapeItem);
    }

    private void buildNClickAreaCode() {
        nClickAreaCode = param.fromLiveMode ? AREA_CODE_LBS : AREA_CODE_PSB;
    }

    /**
     * 指定されたシェイプ情報をjsonに変換しsdcardに保存。
     */
    void dumpShapeItemToJson(ShapeItem shapeItem) {
        Writer fw = null;
        BufferedWriter bw = null;
        try {
            // Writes pretty-printed JSON to shape_dump.json in the external storage root; any
            // failure is only logged.
            fw = new FileWriter(new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/shape_dump.json"));
            bw = new BufferedWriter(fw);
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            String jsonInString = gson.toJson(shapeItem);
            bw.write(jsonInString);
        } catch (Exception e) {
            LOG.warn(e); // 例外時は無視する
        } finally {
            // close the buffered writer first so buffered content is flushed
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    LOG.warn(e); // 例外時は無視する
                }
            }
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    LOG.warn(e); // 例外時は無視する
                }
            }
        }
    }

    /**
     * 指定されたBitmapをjpeg形式でsdcardに保存。
     */
    void dumpBitmapToJpeg(Bitmap bitmap) {
        // Saves as shape_input.jpg in the external storage root at JPEG quality 100.
        BitmapHelper.save(bitmap, Environment.getExternalStorageDirectory().getAbsolutePath() + "/shape_input.jpg", Bitmap.CompressFormat.JPEG, 100);
    }

    /**
     * 編集対象の画像ロード
     * 
     * load bitmap from uri
     */
    private void loadBitmap() {
        SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(this, new HandyAsyncCommandEx() {
            // Held in the command object so that onResult, which runs after the background step,
            // can read what that step decoded.
            Bitmap bitmap = null;

            @Override
            public boolean executeExceptionSafely() throws Exception {
                // Loads from the path component of the image URI.
                bitmap = BitmapLoader.loadBitmap(param.imageUri.getPath());
                boolean result = true;
                // A null bitmap means decoding failed, and the step reports false.
                if (bitmap == null) {
                    LOG.warn("failed to load bitmap");
                    result = false;
                }

                return result;
            }

            @Override
            public void onResult(boolean res, Exception error) {
                // Tests the bitmap rather than res, so both a false result and a thrown exception
                // end in the warning toast and finish() with no result set.
                if (bitmap == null) {
                    LOG.error("loadBitmap failed", error);
                    CustomToastHelper.showWarn(CropBorderActivity.this, R.string.photo_load_error);
                    finish();
                } else {
                    if (AppConfig.isDebug()) {
                        LOG.info("loadBitmap completed");
                    }
                    // setBitmap releases any bitmap it held before storing the new one.
                    bitmapParam.setBitmap(bitmap);
                    // The initial display scale is derived from the decoded bitmap and the
                    // activity context.
                    borderView.setBitmap(bitmapParam.getBitmap(),
                            CropImageHelper.getPBSInitialSccale(bitmapParam.bitmap, CropBorderActivity.this),
                            CropImageHelper.getDisplayWidth(CropBorderActivity.this));
                    borderView.setShapeItem(param.shapeItem);
                }
            }
        });
        task.executeOnMultiThreaded();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The debug menu is added only in self-test mode.
        if (bitmapParam.debugFlag) {
            menu.add(0, MENU_NEXT_ID, 0, "next");
            menu.add(0, MENU_FLIP_ID, 0, "flip");
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_NEXT_ID:
            if (parser != null) {
                ShapeItemContainer cont = parser.getShapeItemContainer();
                itemIdx++;
                // Cycles through the parsed shapes; with 3 shapes, itemIdx goes 1, 2, then 3 wraps
                // back to 0.
                if (itemIdx >= cont.shapeList.size()) {
                    itemIdx = 0; 
                }
                ShapeItem item2 = cont.shapeList.get(itemIdx);
                borderView.setShapeItem(item2);
            }
            break;
        case MENU_FLIP_ID:
            ShapeItem shapeItem = borderView.getShapeItem();
            // Toggles the flag on the current shape object, then sets it again so the view applies
            // the change.
            shapeItem.flipFlag = shapeItem.flipFlag ? false : true;
            borderView.setShapeItem(shapeItem);
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void load() {
        SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(this,
                new HandyAsyncCommandEx() {
                    ShapeItem shapeItem;

                    public boolean executeExceptionSafely() {
                        // Parses R.raw.shapes on the background thread and stores the parser in
                        // the activity field for the debug menu.
                        parser = new ShapeResourceParserImpl(CropBorderActivity.this, R.raw.shapes);
                        parser.run();
                        // The step reports success even when the name is not found, in which case
                        // shapeItem is null.
                        shapeItem = parser.getShapeItemByName(TEST_DEFAULT_SHAPE_NAME);
                        LOG.debug(shapeItem);
                        return true;
                    }

                    public void onResult(boolean bSuccess, Exception error) {
                        if (bSuccess) {
                            borderView.setShapeItem(shapeItem);
                        }
                    }
                });
        task.executeOnMultiThreaded();
    }

    @Override
    protected void onDestroy() {
        // Releases the view before the bitmap it draws, then frees the bitmap held by bitmapParam.
        borderView.release();
        BitmapHelper.releaseBitmapSafely(bitmapParam.getBitmap());
        super.onDestroy();
    }

    private void sendEvent(final String itemCode) {
        // Every event is tagged with the edit mode from the launch parameter and the area code
        // chosen at creation.
        NStatHelper.sendEvent(param.editMode, nClickAreaCode, itemCode);
    }

    /**
     * cancelButton選択
     * 
     * @param view
     */
    public void onClickCancelBtn(View view) {
        sendEvent("cancelbutton");
        // Cancel returns RESULT_CANCELED with no data.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        sendEvent("backbutton");
        // No result is set here, so the Activity default of RESULT_CANCELED applies.
        super.onBackPressed();
    }

    /**
     * OKButton選択
     * 
     * @param view
     */
    public void onClickOkBtn(View view) {
        sendEvent("donebutton");
        // create border image and save
        BorderImageBuilder imageBuilder = new BorderImageBuilder(this,
                bitmapParam.getBitmap(), borderView.getShapeItem(),
                styleList.get(selectedPosition),
                borderView.getBorderWidth(),
                borderView.getDisplayScale(),
                param.outImageUri,
                new Runnable() {

                    @Override
                    public void run() {
                        // The nested BorderLastEdit records style position, slider progress and
                        // list scroll so that a later launch can restore them through
                        // param.borderLastEdit.
                        BorderResult borderResult =
                                new BorderResult(borderView.getDisplayScale(),
                                        new BorderLastEdit(selectedPosition,
                                                seekBar.getProgress(), listView.getScrollXPosition()));
                        // Reuses the launching intent, so its original extras travel back together
                        // with "resultBorder".
                        Intent intent = CropBorderActivity.this.getIntent();
                        intent.putExtra("resultBorder", borderResult);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
        imageBuilder.run();
    }

    private void updateSeekbarLayout() {
        // The width slider is shown only for framed styles; position 0 hides it.
        seekbarLayout.setVisibility(selectedPosition != 0 ? View.VISIBLE : View.GONE);
    }

    void initSeekBar() {
        seekBar = (PopupSeekBar) findViewById(R.id.seekbar);
        SkinStyleHelper.updateProgressHighligtedSeekBar(getResources(), seekBar);
        seekBar.setMax(MAX_PROGRESS);
        // The change listener is attached only afterwards, so this does not trigger
        // updateBorderWidth; the width is first applied through updateSelectedPosition at the end
        // of initView.
        seekBar.setProgress(lastEdit.borderWidthProgress);
        seekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
        seekBar.setOnTouchListener(onSeekbarTouchListener);
    }

    private void initView() {
        // The skin is applied before the views are looked up and configured.
        SkinBuilder themeBuilder = new SkinBuilder(this, items);
        themeBuilder.apply();

        itemGap = getResources().getDimensionPixelSize(R.dimen.horizontal_listview_item_gap);
        outerPadding = getResources().getDimensionPixelSize(R.dimen.horizontal_listview_outer_padding);

        borderPreviewLayout = findViewById(R.id.border_preview_layout);
        borderView = (BorderView) findViewById(R.id.border_view);
        // Receives whatever bitmap bitmapParam holds at this moment, which is the icon in
        // self-test mode.
        borderView.setBitmap(bitmapParam.getBitmap(),
                CropImageHelper.getPBSInitialSccale(bitmapParam.bitmap, this),
                CropImageHelper.getDisplayWidth(this));

        listView = (HorizontalListView) findViewById(R.id.border_list);

        // Must run before updateSelectedPosition below, because updateBorderWidth reads the seek
        // bar progress.
        initSeekBar();
        seekbarLayout = findViewById(R.id.seekbar_layout);
        updateSeekbarLayout();
        listView.setItemGap(itemGap);
        listView.setOuterPadding(outerPadding);
        adapter = new BorderAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Bounds check before reading the style's event string; an event is sent only when
                // that string is non-blank.
                if (styleList.size() > position) {
                    String clickStr = styleList.get(position).nClickStr;
                    if (!StringUtils.isBlank(clickStr)) {
                        sendEvent(styleList.get(position).nClickStr);
                    }
                }

                // Passing the clicked row view makes its indicator the only visible one.
                updateSelectedPosition(view, position);
            }
        });
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // Masking drops the pointer-index bits so that ACTION_UP is matched for any
                // pointer.
                switch (ev.getAction() & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_UP:
                    // After a long-press preview, lifting the finger restores the style of the
                    // real selection; returning false lets the list still process the touch.
                    if (longClickedPosition != INVALID_POSITION) {
                        updateBorderStyle(selectedPosition);
                        longClickedPosition = INVALID_POSITION;
                    }
                    break;
                }
                return false;
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Long press previews a style without changing selectedPosition: pressing the
                // selected row previews style 0, and pressing any other row previews that row's
                // style.
                longClickedPosition = position;
                if (selectedPosition == longClickedPosition) {
                    updateBorderStyle(0);
                } else {
                    updateBorderStyle(position);
                }
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });

        // With a null view every attached row's indicator is hidden; getView then shows the
        // indicator for the restored position when rows are bound.
        updateSelectedPosition(null, lastEdit.borderStylePosition);
        listView.setScrollXPosition(lastEdit.scrollXPosition);
    }

    /**
     * INVALID_POSITION while no long-press preview is active.
     */
    protected int longClickedPosition = INVALID_POSITION;

    /**
     * Caches each row's child views in its tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        public View indicator;
        public ImageView thumbImage;
        public TextView thumbText;
    }

    class BorderAdapter extends BaseAdapter {
        public HashSet<ImageView> imageViewSet = new HashSet<ImageView>();

        public BorderAdapter() {
        }

        @Override
        public int getCount() {
            return styleList.size();
        }

        @Override
        public Object getItem(int position) {
            return styleList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Items have no stable ids; every row reports 0.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            ViewHolder viewHolder = null;
            // New rows are inflated and skinned once; recycled rows reuse the holder stored in
            // their tag.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                convertView = inflater.inflate(R.layout.camera_crop_border_item_layout, null);
                viewHolder = new ViewHolder();

                viewHolder.thumbImage = (ImageView) convertView.findViewById(R.id.thumb_border_image);
                viewHolder.thumbText = (TextView) convertView.findViewById(R.id.thumb_border_text);
                viewHolder.indicator = convertView.findViewById(R.id.indicator);

                View bg = convertView.findViewById(R.id.thumb_border_outline);
                ResType.BG.apply(StyleGuide.BG01_04, bg);
                ResType.IMAGE.apply(viewHolder.indicator, StyleGuide.SIMPLE_SELECTED_FG);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.thumbImage.setImageResource(styleList.get(position).thumbResId);
            // Only the no-frame entry at position 0 gets a text label; other rows clear theirs,
            // since a recycled view may still carry it.
            if (position == 0) {
                viewHolder.thumbText.setText(R.string.btn_noframe);
            } else {
                viewHolder.thumbText.setText("");
            }

            // Recomputed on every bind because a recycled view may still show another row's
            // selection.
            viewHolder.indicator.setVisibility(selectedPosition == position ? View.VISIBLE : View.INVISIBLE);
            HorizontalListViewHelper.adjustPaddingBetweenItems(this, position, convertView, itemGap);

            return convertView;
        }
    }

    /**
     * Index of the committed style in styleList; it is read by the adapter, the OK handler and
     * state saving.
     */
    int selectedPosition = 0;

    private void updateSelectedPosition(View view, int position) {
        // Assigned first because updateSeekbarLayout and updateBorderStyle depend on the new
        // value.
        selectedPosition = position;
        updateIndicator(view);
        updateSeekbarLayout();
        updateBorderStyle(position);
    }

    private void updateBorderWidth() {
        // Example: progress 9 gives 18 dp, which is converted to pixels, divided by
        // BorderView.BASE_PIXEL_DENSITY and truncated to int.
        int borderWidth = seekBar.getProgress() * PIXELS_PER_PROGRESS;
        float actualWidth = GraphicUtils.dipsToPixels(borderWidth) / BorderView.BASE_PIXEL_DENSITY;
        borderView.setBorderWidth((int) actualWidth);
        borderView.refreshBorder();
    }

    private void updateBorderStyle(int position) {
        // Positions past the end, such as a stale saved position, fall back to style 0.
        if (position >= styleList.size()) {
            position = 0;
        }
        borderView.setBorderStyle(styleList.get(position));
        // Reapplies the width after each style change so the new style is drawn at the current
        // slider value.
        updateBorderWidth();
    }

    private void updateIndicator(View target) {
        // Only rows currently attached to the list are updated; other rows get their indicator in
        // getView.
        int total = listView.getChildCount();

        for (int i = 0; i < total; i++) {
            View view = listView.getChildAt(i);
            View indicator = view.findViewById(R.id.indicator);

            indicator.setVisibility(target == view ? View.VISIBLE : View.INVISIBLE);
            indicator.invalidate();
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(SEEK_BAR_POSITION, seekBar.getProgress());
        outState.putInt(SELECTED_POSITION, selectedPosition);
        super.onSaveInstanceState(outState);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restoring progress fires the change listener, which updates the width; if the key is
        // missing, DEFAULT_PROGRESS is used.
        seekBar.setProgress(savedInstanceState.getInt(SEEK_BAR_POSITION, DEFAULT_PROGRESS));
        selectedPosition = savedInstanceState.getInt(SELECTED_POSITION, 0);
        updateSeekbarLayout();
        // Reapplies the restored style, which in turn recomputes the border width.
        updateBorderStyle(selectedPosition);
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Owns the edited bitmap: setBitmap releases the previous one, and onDestroy releases the
     * current one.
     */
    public static class BitmapParam {
        /**
         * Package-private so that the activity can read it directly when computing the initial
         * scale.
         */
        Bitmap bitmap;
        /**
         * True only in self-test mode, where it enables the debug options menu.
         */
        public boolean debugFlag = false;

        public void setBitmap(Bitmap bitmap) {
            BitmapHelper.releaseBitmapSafely(this.bitmap);
            this.bitmap = bitmap;
            if (AppConfig.isDebug()) {
                LOG.debug("bitmap : " + BitmapEx.toString(bitmap));
            }
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }
}
