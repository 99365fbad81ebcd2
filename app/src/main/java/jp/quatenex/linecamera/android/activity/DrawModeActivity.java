/*
 * Lets the user pick a background (a solid color, a cropped image or a tiled pattern) and an
 * aspect ratio, renders the choice into an off-screen board bitmap shown in the preview, and on
 * confirmation saves that board as a JPEG temp file and opens the editor on it. The list adapter
 * and the click, long-press and touch listeners all read or write selectedIndex; a long press
 * previews an item for a moment, and lifting the finger restores the earlier choice from
 * prevIndex. initPreviewBitmap must build the board before drawPreview can draw, because
 * drawPreview returns early while the bitmap is null. The selection and the ratio survive activity
 * recreation through the saved instance state.
 */
package jp.quatenex.linecamera.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.ThreadingPolicy;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.util.BitmapEx;
import jp.quatenex.common.android.utils.util.BitmapFactoryEx;
import jp.quatenex.common.android.utils.util.ImageLoader;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.param.CameraParam;
import jp.quatenex.linecamera.android.activity.param.EditParam;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.helper.PreviewLayoutHelper;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.linecamera.android.common.model.CameraLaunchType;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.model.PatternProperties;
import jp.quatenex.linecamera.android.common.model.PatternStyle;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.ResourceItem;
import jp.quatenex.linecamera.android.common.skin.SkinBuilder;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.strategy.DeviceStrategy;
import jp.quatenex.linecamera.android.common.util.CameraBitmapSaver;
import jp.quatenex.linecamera.android.common.util.PermissionHelper;
import jp.quatenex.linecamera.android.edit.model.AspectRatio;
import jp.quatenex.linecamera.android.edit.model.EditType;
import jp.quatenex.linecamera.android.edit.model.PhotoInputType;
import jp.quatenex.linecamera.android.edit.model.ThumbResourceInfo;
import jp.quatenex.linecamera.android.edit.util.EditImageCache;

public class DrawModeActivity extends BaseActivity {
	/**
	 * Area code passed as the first argument of every NStatHelper.sendEvent call in this activity.
	 */
	public static final String AREA_CODE_BGS = "cmr_bgs";

	/**
	 * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState.
	 */
	private static final String PARAM_ASPECT_RATIO = "paramAspectRatio";
	private static final String PARAM_SELECTED = "paramSelected";

	/**
	 * Pixel length of the board's long side; ONE_TO_ONE uses it for both sides.
	 */
	public static final int MAX_BOARD_LENGTH = 1280;
	/**
	 * getScaledPatternBitmap divides the board width by this to get an integer tile scale, and the
	 * saved image is reloaded with it as a size argument.
	 */
	private static final int DISPLAY_REFERENCE_WIDTH = 640;

	/**
	 * selectedIndex, prevIndex and the adapter positions are all indexes into this list.
	 */
	private List<PatternStyle> backgroundResList = PatternProperties.getStyle();
	/**
	 * Board bitmap, rebuilt by initPreviewBitmap on each resume and on each ratio change.
	 */
	private Bitmap bitmap;
	private AspectRatio aspectRatio = AspectRatio.ONE_TO_ONE;

	private ImageView previewView;
	private HListView listView;
	private BackgroundListAdapter adapter = new BackgroundListAdapter();
	/**
	 * Set by a long press and cleared on the next ACTION_UP; prevIndex holds the selection from
	 * before that press.
	 */
	private boolean longPressed;
	private int prevIndex;

	/**
	 * Skin styles for the OK and cancel buttons, applied by SkinBuilder in initViews.
	 */
	static ResourceItem[] items = new ResourceItem[] {
		new ResourceItem(R.id.ok_btn, ResType.BG, Option.RIPPLE_DEEPCOPY, StyleGuide.OK_BTN),
		new ResourceItem(R.id.cancel_btn, ResType.BG, Option.RIPPLE_DEEPCOPY, StyleGuide.CANCEL_BTN),
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_draw_mode_layout);
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onRestoreInstanceState runs before onResume, so the rebuilt board uses the restored
		// ratio and selection.
		initPreviewBitmap();
	}

	private void initViews() {
		SkinBuilder themeBuilder = new SkinBuilder(this, items);
		themeBuilder.apply();
		AspectRatio.computeAll(this);

		previewView = (ImageView)findViewById(R.id.preview_image_view);
		// Must be assigned before drawPreviewWithPattern calls res.getDrawable.
		res = getResources();

		ResType.IMAGE.apply(StyleGuide.FG02_01, (View) findViewById(R.id.ratio_btn));

		View previewLayout = findViewById(R.id.preview_layout);
		PreviewLayoutHelper.adjustPreviewLayoutHeight(previewLayout, this);

		listView = (HListView)findViewById(R.id.background_list);
		listView.setAdapter(adapter);
		setOnItemClickListener();
		setOnItemLongClickListener();
		setOnTouchListener();
	}

	@SuppressLint("ClickableViewAccessibility")
	private void setOnTouchListener() {
		listView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Masking drops the pointer-index bits, so ACTION_UP matches even when several
				// fingers are down.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_UP:
						// restore the selection previewed during a long press
						if (longPressed) {
							selectedIndex = prevIndex;
							drawPreview();
							longPressed = false;
						}
						break;
				}
				// Returning false passes the event on to the list, so scrolling and clicks keep
				// working.
				return false;
			}
		});
	}

	private void setOnItemLongClickListener() {
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// holder.index was set by getView to this row's adapter position.
				ViewHolder holder = (ViewHolder)view.getTag();
				longPressed = true;
				prevIndex = selectedIndex;
				selectedIndex = holder.index;
				drawPreview();
				// The long press only previews: it sends no event and does not move the indicator,
				// and returning true consumes it.
				return true;
			}
		});
	}

	private void setOnItemClickListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Commits the selection; unlike a long press, it also records an event and moves
				// the indicator.
				selectedIndex = position;
				NStatHelper.sendEvent(AREA_CODE_BGS, "select", backgroundResList.get(selectedIndex).nClickStr);
				drawPreview();
				updateIndicator();
			}
		});
	}

	/**
	 * Board sizes by ratio: ONE_TO_ONE gives 1280x1280, FOUR_TO_THREE 1280x960, THREE_TO_FOUR
	 * 960x1280, and NINE_TO_SIXTEEN 720x1280 via the default branch.
	 */
	private void initPreviewBitmap() {
		int width = MAX_BOARD_LENGTH;
		int height;

		if (aspectRatio == AspectRatio.NINE_TO_SIXTEEN) {
			height = 720;
		}
		else {
			height = 960;
		}

		// Detaches the old board from the view before a new bitmap replaces the field.
		previewView.setImageBitmap(null);

		switch (aspectRatio) {
			case ONE_TO_ONE:
				width = height = MAX_BOARD_LENGTH;
				break;
			case FOUR_TO_THREE:
				width = MAX_BOARD_LENGTH;
				break;
			default:
				// portrait: the short side becomes the width
				width = height;
				height = MAX_BOARD_LENGTH;
				break;
		}

		try {
			bitmap = BitmapEx.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			drawPreview();
		} catch (OutOfMemoryError e) {
			CustomToastHelper.showWarn(this, R.string.exception_out_of_memory);
			finish();
		}
	}

	private int selectedIndex;
	private Resources res;
	private final String TEMP_FILE_NAME = ".aillis.draw.image.temp";

	/**
	 * Picks the drawing path by the style's subtype; any style that is neither a color nor a crop
	 * style is treated as a tiled pattern. The Canvas draws into the board itself, so the same
	 * bitmap is set on the view again afterwards.
	 */
	private void drawPreview() {
		if (bitmap == null) {
			LOG.warn("drawBackground():bitmap == null!!");
			return;
		}

		Canvas canvas = new Canvas(bitmap);

		PatternStyle style = backgroundResList.get(selectedIndex);
		if (style instanceof PatternStyle.ColorStyle) {
			PatternStyle.ColorStyle colorStyle = (PatternStyle.ColorStyle)style;
			drawPreviewWithColor(canvas, colorStyle.color);
		}
		else if (style instanceof PatternStyle.CropImageStyle) {
			PatternStyle.CropImageStyle cropStyle = (PatternStyle.CropImageStyle)style;
			drawPreviewWithCrop(canvas, cropStyle.patternResId, cropStyle.centerRatio);
		}
		else {
			PatternStyle.PatternImageStyle patternStyle = (PatternStyle.PatternImageStyle)style;
			drawPreviewWithPattern(canvas, patternStyle.patternResId);
		}

		previewView.setImageBitmap(bitmap);
		previewView.invalidate();
	}

	/**
	 * The int received is colorStyle.color and is used directly as an ARGB color filling every
	 * pixel of the board.
	 */
	private void drawPreviewWithColor(Canvas canvas, int resId) {
		canvas.drawColor(resId);
	}

	/**
	 * Decodes the resource on every call and stretches the rectangle from getCropRect over the
	 * whole board.
	 */
	private void drawPreviewWithCrop(Canvas canvas, int resId, float centerRatio) {
		Bitmap srcBitmap = BitmapFactoryEx.decodeResource(getResources(), resId);

		Rect src = getCropRect(srcBitmap.getWidth(), srcBitmap.getHeight(), centerRatio);
		Rect dst = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawBitmap(srcBitmap, src, dst, null);
	}

	private void drawPreviewWithPattern(Canvas canvas, int resId) {
		Drawable d = res.getDrawable(resId);
		BitmapDrawable tile = (BitmapDrawable)d;

		// The null checks cover both a missing drawable and a drawable without a bitmap.
		if (tile != null && tile.getBitmap() != null) {
			Paint paint = new Paint();
			Bitmap scaledBitmap = getScaledPatternBitmap(tile.getBitmap());
			// REPEAT in both directions tiles the scaled pattern across the whole canvas.
			paint.setShader(new BitmapShader(scaledBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
			canvas.drawPaint(paint);
			// Only a scaled copy is recycled; the drawable's own bitmap stays with the drawable.
			if (scaledBitmap != tile.getBitmap()) {
				scaledBitmap.recycle();
			}
		} else {
			LOG.warn("drawBackground():BitmapDrawable.getBitmap() == null!!");
		}
	}

	/**
	 * Picks the source area that matches the board ratio. For a 1000x1000 source: FOUR_TO_THREE
	 * keeps rows 250 to 1000 (1000x750, the bottom part); THREE_TO_FOUR keeps columns 125 to 875
	 * (centered); NINE_TO_SIXTEEN keeps 562 columns starting at 1000*centerRatio-281, clamped to
	 * 0..438, so a centerRatio of 0.5 gives a left edge of 219. ONE_TO_ONE keeps the whole source.
	 */
	private Rect getCropRect(int width, int height, float centerRatio) {
		int cropWidth = width;
		int cropHeight = height;
		int left = 0;
		int top = 0;

		switch (aspectRatio) {
			case FOUR_TO_THREE:
				cropHeight = height * 3 / 4;
				top = height / 4;
				break;

			case THREE_TO_FOUR:
				cropWidth = width * 3 / 4;
				left = width / 2 - width * 3 / 8;
				break;

			case NINE_TO_SIXTEEN:
				cropWidth = width * 9 / 16;
				left = (int) (width * centerRatio - cropWidth / 2);
				if (left < 0) {
					left = 0;
				}
				else if (left > width - cropWidth) {
					left = width - cropWidth;
				}
				break;
		}

		Rect rect = new Rect(left, top, left + cropWidth, top + cropHeight);
		return rect;
	}

	public Bitmap getScaledPatternBitmap(Bitmap srcBitmap) {
		int bitmapWidth = bitmap.getWidth();
		// Integer division: a 1280-wide board gives 2, and 960 or 720 gives 1, so a 50x50 tile is
		// drawn at 100x100 on a 1280-wide board.
		int scalePatternWeight = bitmapWidth / DISPLAY_REFERENCE_WIDTH;
		int width = srcBitmap.getWidth() * scalePatternWeight;
		int height = srcBitmap.getHeight() * scalePatternWeight;
		return BitmapEx.createScaledBitmap(srcBitmap, width, height, true);
	}

	private void updateIndicator() {
		// Touches only the rows now on screen; rows scrolled in later get their indicator from
		// getView.
		int childCount = listView.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = listView.getChildAt(i);
			ViewHolder holder = (ViewHolder)child.getTag();
			holder.indicatorView.setVisibility(
					selectedIndex == holder.index ? View.VISIBLE : View.GONE);
		}
	}

	public void onClickAspectRatioBtn(View v) {
		NStatHelper.sendEvent(AREA_CODE_BGS, "ratiobutton");

		int resId = 0;
		// Cycles ONE_TO_ONE to FOUR_TO_THREE to THREE_TO_FOUR to NINE_TO_SIXTEEN; default sends
		// NINE_TO_SIXTEEN back to ONE_TO_ONE.
		switch (aspectRatio) {
			case ONE_TO_ONE:
				aspectRatio = AspectRatio.FOUR_TO_THREE;
				resId = R.drawable.crop_icon_ratio3_skin_flat;
				break;

			case FOUR_TO_THREE:
				aspectRatio = AspectRatio.THREE_TO_FOUR;
				resId = R.drawable.crop_icon_ratio2_skin_flat;
				break;

			case THREE_TO_FOUR:
				aspectRatio = AspectRatio.NINE_TO_SIXTEEN;
				resId = R.drawable.album_icon_ratio7_skin_flat;
				break;

			default:
				aspectRatio = AspectRatio.ONE_TO_ONE;
				resId = R.drawable.crop_icon_ratio1_skin_flat;
				break;
		}

		ImageButton btn = (ImageButton)v;
		btn.setImageResource(resId);

		// Applies the skin style to the button again after its image resource has changed.
		ResType.IMAGE.apply(StyleGuide.FG02_01, v);
		initPreviewBitmap();
		// Rebinds the rows so updateLayout resizes every thumbnail for the new ratio.
		adapter.notifyDataSetChanged();
	}

	public void onClickCancelBtn(final View v) {
		// Disabling the button on first entry keeps a double tap from finishing twice.
		if (v.isClickable()) {
			v.setClickable(false);
			NStatHelper.sendEvent(AREA_CODE_BGS, "cancelbutton");
			finish();
		}
	}

	public void onClickNextBtn(final View v) {
		// When the check fails the button stays clickable, and a granted DRAW request calls this
		// method again from onRequestPermissionsResult.
		if (v.isClickable() && PermissionHelper.checkPermission(PermissionHelper.Entry.DRAW, this)) {
			v.setClickable(false);

			NStatHelper.sendEvent(AREA_CODE_BGS, "designbutton");

			SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(this, new HandyAsyncCommandEx() {
				Uri uri;
				@Override
				public boolean executeExceptionSafely() throws Exception {
					// Deletes the file recorded by the previous run, so drawings from this flow do
					// not pile up.
					String tempPath = AppPreferenceAsyncImpl.instance().impl.appPref.getString("drawTempFile", null);
					if (!StringUtils.isEmpty(tempPath)) {
						// delete the previous temp file
						new File(tempPath).delete();
					}

					File temp = File.createTempFile(".temp.", ".draw", new File(CameraBitmapSaver.DEFAULT_DIR));
					// The path is recorded before the write, so the next run can delete the file
					// even if this write fails.
					AppPreferenceAsyncImpl.instance().impl.appPref.putString("drawTempFile", temp.getAbsolutePath());

					FileOutputStream fos = new FileOutputStream(temp);
					try {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					} finally {
						// The stream is closed in finally even when compress throws.
						fos.close();
					}
					uri = Uri.fromFile(temp);

					// This local shadows the board field: the saved file is reloaded at a bounded
					// size and handed to the editor through EditImageCache.
					Bitmap bitmap = ImageLoader.loadBitmap(getContentResolver(), uri, DISPLAY_REFERENCE_WIDTH, DeviceStrategy.getCropSourceMax(DrawModeActivity.this));
					EditImageCache.push(bitmap);
					return true;
				}

				@Override
				public void onResult(final boolean result, Exception exception) {
					// The editor starts in edit mode on the sketch image with the stamp tool, and
					// finish keeps Back from returning here.
					if (result) {
						CameraParam cameraParam = getIntent().getParcelableExtra("camera");
						EditParam editParam = new EditParam(cameraParam);
						editParam.cameraParam.setCameraLaunchType(CameraLaunchType.NULL);
						editParam.photoInputType = PhotoInputType.SKETCH;
						editParam.editMode  = EditMode.EDIT;
						editParam.inputImageUri = uri;
						editParam.startEditType = EditType.STAMP;
						Intent editIntent = new Intent(DrawModeActivity.this, EditActivity.class);
						editIntent.putExtra("edit", editParam);
						startActivity(editIntent);
						finish();
					}
				}
			});
			// Not cancelable, so the file write and cache push always run to the end.
			task.setCancelable(false);
			task.executeOnExecutor(ThreadingPolicy.FILE_IO_EXECUTOR);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt(PARAM_SELECTED, selectedIndex);
		// The ratio is stored by ordinal; onRestoreInstanceState maps it back by indexing
		// AspectRatio.values().
		outState.putInt(PARAM_ASPECT_RATIO, aspectRatio.ordinal());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		selectedIndex = savedInstanceState.getInt(PARAM_SELECTED);
		int ordinal = savedInstanceState.getInt(PARAM_ASPECT_RATIO);
		aspectRatio = AspectRatio.values()[ordinal];

		// Same ratio-to-icon mapping as onClickAspectRatioBtn, without advancing the ratio.
		int resId;
		switch (aspectRatio) {
			case FOUR_TO_THREE:
				resId = R.drawable.crop_icon_ratio3_skin_flat;
				break;
			case THREE_TO_FOUR:
				resId = R.drawable.crop_icon_ratio2_skin_flat;
				break;
			case NINE_TO_SIXTEEN:
				resId = R.drawable.album_icon_ratio7_skin_flat;
				break;
			default:
				resId = R.drawable.crop_icon_ratio1_skin_flat;
				break;
		}
		ImageButton ratioBtn = (ImageButton)findViewById(R.id.ratio_btn);
		ratioBtn.setImageResource(resId);
		ResType.IMAGE.apply(StyleGuide.FG02_01, ratioBtn);

		// Visible rows take the restored selection now; the board is redrawn in onResume.
		updateIndicator();
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * getItem and getItemId return placeholders; the listeners work from position and holder.index
	 * instead.
	 */
	class BackgroundListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return backgroundResList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A view is reused only when it already carries a ViewHolder; otherwise a new row is
			// inflated and styled once.
			if (convertView == null || convertView.getTag() == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.camera_background_item_layout, null);
				holder = new ViewHolder();
				holder.itemLayout = convertView.findViewById(R.id.item_layout);
				holder.thumbContainer = convertView.findViewById(R.id.thumb_container);
				holder.thumbImage = (ImageView)convertView.findViewById(R.id.thumb_image);
				holder.indicatorView = convertView.findViewById(R.id.indicator);
				holder.border = convertView.findViewById(R.id.thumb_image_border);
				ResType.BG.apply(StyleGuide.FG02_01_20, holder.border);
				ResType.IMAGE.apply(holder.indicatorView, StyleGuide.SIMPLE_SELECTED_FG);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}

			// INVISIBLE keeps the indicator's space in the row, unlike GONE in updateIndicator.
			holder.indicatorView.setVisibility(position == selectedIndex ? View.VISIBLE : View.INVISIBLE);

			PatternStyle style = backgroundResList.get(position);
			holder.thumbImage.setImageResource(style.thumbResId);
			holder.index = position;
			updateLayout(holder);
			holder.thumbImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// For crop styles at FOUR_TO_THREE, a translation of height minus width moves the
			// image up when the thumbnail is wider than tall, showing its lower part, as
			// getCropRect keeps the bottom rows at this ratio.
			if (style instanceof PatternStyle.CropImageStyle && aspectRatio == AspectRatio.FOUR_TO_THREE) {
				ThumbResourceInfo info = aspectRatio.getDrawBgThumbInfo();
				int width = info.thumbImageWidth;
				int height = info.thumbImageHeight;
				Matrix matrix = new Matrix();
				matrix.postTranslate(0, height - width);
				holder.thumbImage.setScaleType(ImageView.ScaleType.MATRIX);
				holder.thumbImage.setImageMatrix(matrix);
			}

			return convertView;
		}

		/**
		 * Sets the thumbnail size from the current ratio's thumb info, so the rows follow ratio
		 * changes.
		 */
		private void updateLayout(ViewHolder holder) {
			ThumbResourceInfo info = aspectRatio.getDrawBgThumbInfo();
			ViewGroup.LayoutParams params = holder.thumbImage.getLayoutParams();
			params.height = info.thumbImageHeight;
			params.width = info.thumbImageWidth;
			holder.thumbImage.setLayoutParams(params);
		}
	}

	/**
	 * Kept as each row's tag; index is the row's adapter position.
	 */
	class ViewHolder {
		public int index;
		public View indicatorView;
		public View itemLayout;
		public View thumbContainer;
		public View border;
		public ImageView thumbImage;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// On a DRAW grant, onClickNextBtn is posted to the OK button's queue, so it runs on the UI
		// thread after this callback returns.
		if (requestCode == PermissionHelper.Entry.DRAW.getRequestCode()) {
			new PermissionHelper.PermissionResultHandler(this
					, PermissionHelper.Entry.DRAW
					, grantResults)
					.successAction(new Runnable() {
						@Override
						public void run() {
							final View next = findViewById(R.id.ok_btn);
							next.post(new Runnable() {
								@Override
								public void run() {
									onClickNextBtn(next);
								}
							});

						}
					})
					.run();
		}
	}
}
