/*
 * Shows an editable list of share-target apps from ShareAppLoader. The user can drag selected apps
 * into a new order and move apps between a selected group and a deselected group. The activity
 * loads a ShareApps snapshot and builds a SendableListAdapter over its selectedList and
 * deselectedList, and the adapter edits those lists in place. ListItemOrderControl connects to
 * DragSortListView to start, draw and limit drags, using a bounds array it shares by reference
 * with the adapter, and the adapter's drop reorders selectedList. Done saves the selection through
 * ShareAppLoader; back or the left title button compares it with a fresh load and asks for
 * confirmation when it differs.
 */
package jp.quatenex.linecamera.android.share.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.BaseActivity;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.SkinHelper;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.edit.widget.DragSortController;
import jp.quatenex.linecamera.android.edit.widget.DragSortListView;
import jp.quatenex.linecamera.android.gallery.util.ImageUtil;
import jp.quatenex.linecamera.android.share.helper.ShareAppLoader;
import jp.quatenex.linecamera.android.share.model.AppInfo;
import jp.quatenex.linecamera.android.share.model.IgnoredPackageTable;

public class ShareSendToEditActivity extends BaseActivity implements Observer {

	public static final LogObject LOG = new LogObject("ShareSendToEdit");
	/**
	 * Computed once when the class loads (4dp and 2dp converted to pixels) and used as horizontal
	 * and vertical padding of the select and unselect text button in both app-row builders.
	 */
	static final int PADDING_X = ImageUtil.dipsToPixels(4);
	static final int PADDING_Y = ImageUtil.dipsToPixels(2);

	private DragSortListView listView;
	private SendableListAdapter listAdapter;
	private ListItemOrderControl listItemOrderController;
	private Button doneBtn;

	/**
	 * Replaced on every refreshContents; its two lists are the same objects the adapter edits, so
	 * moves and drops change this snapshot, and onRightTitleButtonClick saves apps.selectedList
	 * from here.
	 */
	ShareAppLoader.ShareApps apps;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_send_to_edit_activity);
		// findView must run before refreshContents, because initListAdapter attaches the
		// controller and adapter to listView.
		findView();
		refreshContents();

		// Registered after the first refresh, and removed again in onDestroy so that the loader no
		// longer notifies a destroyed activity.
		ShareAppLoader.instance().addObserver(this);
	}

	@Override
	protected void onDestroy() {
		ShareAppLoader.instance().deleteObserver(this);
		super.onDestroy();
	}

	@Override
	public void update(Observable observable, Object data) {
		// Every loader notification reloads apps and rebuilds the adapter, so unsaved edits made
		// so far are replaced by the loaded state.
		refreshContents();
	}

	@Override
	public void onBackPressed() {
		// Back goes through the same change check as the left title button instead of finishing at
		// once.
		checkChangedOnFinish();
	}

	private void findView() {
		doneBtn = (Button) findViewById(R.id.title_right_button);
		ResType.TEXT.apply(StyleGuide.P1_01, doneBtn);
		ResType.TEXT.apply(StyleGuide.FG02_01, (View) findViewById(R.id.title_left_button));

		listView = (DragSortListView) findViewById(R.id.appsListView);
	}

	/**
	 * Compares the loader's current stored selection with the edited one by packageName, position
	 * by position. Example: stored [A,B] and edited [B,A] have equal sizes, and at i=0 A differs
	 * from B, so the result is true. Edited [A] differs in size and is also true. Two empty lists
	 * skip the loop and give false.
	 */
	private boolean isChanged() {
		List<AppInfo> preList =  ShareAppLoader.instance().load().selectedList;

		int sizePre = preList.size();
		int sizePost = apps.selectedList.size();

		LOG.debug("[isChanged] sizePre:" + sizePre + "/sizePost:" + sizePost);

		if (sizePre == sizePost) {
			for(int i=0; i < sizePost; i++) {
				AppInfo pre = preList.get(i);
				AppInfo post = apps.selectedList.get(i);

				if (!pre.packageName.equals(post.packageName)) {
					LOG.debug("[isChanged] pre:" + pre.packageName + "/post:" + post.packageName);
					preList.clear();
					return true;
				}
			}
			LOG.debug("[isChanged] nothing changed");
			return false;
		}
		preList.clear();
		return true;
	}

	/**
	 * When the selection differs, finishing waits for the dialog: only the positive button ends
	 * with RESULT_CANCELED, and the other choices leave the screen open with the edits kept. When
	 * nothing differs, it finishes at once. Neither path saves anything.
	 */
	private void checkChangedOnFinish() {
		if (isChanged()) {
			CustomAlertDialog.show(this,
					R.string.cancel_message,
					R.string.alert_cancel_message_positive,
					R.string.alert_common_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								setResult(RESULT_CANCELED);
								finish();
							}
						}
					},
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
						}
					});
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	public void onLeftTitleButtonClick(View v) {
		checkChangedOnFinish();
	}

	/**
	 * Only the edited selectedList is passed to the loader, in its current on-screen order, and
	 * the caller receives RESULT_OK.
	 */
	public void onRightTitleButtonClick(View v) {
		ShareAppLoader.instance().saveSelectedList(apps.selectedList);
		setResult(RESULT_OK);
		finish();
	}

	private void refreshContents() {
		apps = ShareAppLoader.instance().load();
		initListAdapter();
	}

	/**
	 * Each refresh creates a new adapter and a new controller. The drag handle id is the move
	 * icon, which only selected-app rows show. Because of this, only those rows can start a drag.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void initListAdapter() {
		listAdapter = new SendableListAdapter(ShareSendToEditActivity.this, apps);

		listItemOrderController = new ListItemOrderControl(listView, listAdapter, R.id.select_button_right_cont_order);

		listView.setFloatViewManager(listItemOrderController);
		listView.setOnTouchListener(listItemOrderController);
		listView.setAdapter(listAdapter);
	}

	/**
	 * Called when each drag ends, whether or not the order actually changed.
	 */
	private void setDoneBtnEnabled() {
		doneBtn.setEnabled(true);
	}

	/**
	 * Limits dragging to the move handle in the right third of the list and keeps the dragged row
	 * between the fixed-app block and the deselected header.
	 */
	private class ListItemOrderControl extends DragSortController {

		private DragSortListView listView;
		private SendableListAdapter adapter;
		/**
		 * List position of the row being dragged, recorded in onCreateFloatView and read by
		 * onDragFloatView to decide which bounds apply.
		 */
		private int position;
		/**
		 * View height
		 */
		private int origHeight = -1;
		/**
		 * Drag Order 이동 가능 범위
		 */
		private int[] moveableArea;

		public ListItemOrderControl(
				DragSortListView listView,
				SendableListAdapter adapter,
				int dragHandleId) {
			super(listView, dragHandleId, 0, 0);
			// Removal is off, so a drag can only reorder rows.
			setRemoveEnabled(false);
			this.listView = listView;
			this.adapter = adapter;
			// The adapter's array itself is kept, not a copy. Its values stay -1 until the
			// adapter's getItemViewType runs during list layout, and after that they follow every
			// change in the number of selected apps.
			this.moveableArea = adapter.getPositionDragOrderMoveable();
		}

		@Override
		public int startDragPosition(MotionEvent ev) {
			LOG.debug("startDragPosition/MotionEvent:" + ev);

			// 오른쪽 1/3 영역에서만 드래그를 시작한다
			int res = super.dragHandleHitPosition(ev);
			// Integer division sets the threshold. With width 900 it is 900/3*2 = 600, so a touch
			// at x=600 returns -1 and x=601 keeps the handle hit. With width 1000 it is 333*2 =
			// 666.
			int width = listView.getWidth();
			if ((int) ev.getX() <= (width / 3 * 2)) {
				res = -1;
			}
			return res;
		}

		@Override
		public boolean startDrag(int position, int deltaX, int deltaY) {
			LOG.debug("startDrag/position:" + position + "/deltaX:" + deltaX + "/deltaY:" + deltaY);

			// 선 이동/삭제  버튼이 있는경우. 제거한다.
			adapter.clearLastDisuseView();

			// Any row whose unselect button is open is redrawn closed first, so the dragged copy
			// is not shown in the open state.
			return super.startDrag(position, deltaX, deltaY);

		}

		@Override
		public View onCreateFloatView(int position) {
			this.position = position;
			LOG.debug("onCreateFloatView/position:" + position);

			// The floating copy is built by getView with no view to reuse, so it is a separate row
			// view and not the one on screen.
			View v = adapter.getView(position, null, listView);

			return v;
		}

		@Override
		public void onDestroyFloatView(View floatView) {
			setDoneBtnEnabled();
		}

		@Override
		public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {

			// moveableArea[0] is the position of the last fixed row and moveableArea[1] is the
			// deselected header's position. Subtracting the first visible position turns each into
			// a child index. getChildAt returns null when that row is off screen, and then that
			// side is not clamped.
			int first = listView.getFirstVisiblePosition();
			int lvDivHeight = listView.getDividerHeight();

			if (origHeight == -1) {
				origHeight = floatView.getHeight();
			}

			View limitViewTop = listView.getChildAt(moveableArea[0] - first);
			View limitViewBottom = listView.getChildAt(moveableArea[1] - first);

			// Example: one fixed app and three selected apps give bounds {1,5}. With the first
			// visible position at 0, the float cannot rise above the bottom of child 1 plus the
			// divider, and it cannot sink so far that its bottom passes the top of child 5 minus
			// the divider.
			if (limitViewTop != null && position > moveableArea[0]) {
				int limit = limitViewTop.getBottom() + lvDivHeight;
				if (floatPoint.y < limit) {
					floatPoint.y = limit;
				}
			}

			if (limitViewBottom != null && position < moveableArea[1]) {
				int limit = limitViewBottom.getTop() - lvDivHeight - floatView.getHeight();
				if (floatPoint.y > limit) {
					floatPoint.y = limit;
				}
			}
		}
	}


	/**
	 * Row layout: position 0 is the selected header, then the fixed apps, the selected apps, the
	 * deselected header and the deselected apps. Example: one fixed, two selected and three
	 * deselected give header 0, fixed 1, selected 2–3, header 4 and deselected 5–7, eight rows in
	 * all.
	 */
	private class SendableListAdapter extends BaseAdapter implements DragSortListView.DropListener {
		/**
		 * ListView requires view types numbered 0 to getViewTypeCount()-1; here that count is 5.
		 */
		private static final int TYPE_SELECTED_TITLE_VIEW = 0;
		private static final int TYPE_FIXED_APPS_VIEW = 1;
		private static final int TYPE_SELECTED_APPS_VIEW = 2;
		private static final int TYPE_DESELECTED_TITLE_VIEW = 3;
		private static final int TYPE_DESELECTED_APPS_VIEW = 4;

		/**
		 * Milliseconds. Scale animations use this value and rotations use twice it, 500 ms.
		 */
		private static final int ANIM_DURATION = 250;

		private Context context;
		private List<FixedAppInfo> fixedItems;
		/**
		 * These are apps.selectedList and apps.deselectedList themselves, so every switch and drop
		 * edits the activity's snapshot directly.
		 */
		private List<AppInfo> selectedItems;
		private List<AppInfo> deselectedItems;
		/**
		 * List position of the row whose left circle is turned to show the select or unselect
		 * button, or -1 when no row is open. Row builders replay the open animation for this row
		 * when they bind it again.
		 */
		private int lastDisuseFadeInPosition = -1;
		/**
		 * Drag Order 이동이 가능한 리스트뷰 최소~최대 Position
		 */
		private int[] moveableArea = new int[2];

		public SendableListAdapter(Context context, ShareAppLoader.ShareApps apps) {
			this.context = context;
			this.selectedItems = apps.selectedList;
			this.deselectedItems = apps.deselectedList;

			// Both stay -1 until getItemViewType first runs.
			moveableArea[0] = -1;
			moveableArea[1] = -1;

			initListConents();
		}

		/**
		 * 고정적으로 출력될 항목들("LINE")을 별도로 표시할 수 있도록 미리 만들어놓음.
		 */
		private void initListConents() {
			// Built only once per adapter, with one entry. Its icon comes from the loader, or a
			// bundled drawable when the loader returns none.
			if(fixedItems == null) {
				fixedItems = new ArrayList<FixedAppInfo>();

				//LINE
				FixedAppInfo lineItem = new FixedAppInfo();
				lineItem.name = "LINE";
				lineItem.packageName = IgnoredPackageTable.LINE.packageName;
				lineItem.drawable = ShareAppLoader.instance().getAppIconDrawable(lineItem.packageName);
				if(lineItem.drawable == null) {
					lineItem.drawable = context.getResources().getDrawable(R.drawable.share_line_green_skin_flat);
				}
				fixedItems.add(0, lineItem);
			}
		}

		/**
		 * Also refreshes moveableArea on every call, so the drag bounds follow changes in the
		 * selected count. The (fixedSize+1)-1 terms give [0] = fixedSize, the last fixed row, and
		 * [1] = fixedSize+selectedSize+1, the deselected header.
		 */
		@Override
		public int getItemViewType(int position) {

			int fixedSize = fixedItems.size();
			int selectedSize = selectedItems.size();

			moveableArea[0] = (fixedSize+1) - 1;
			moveableArea[1] = (fixedSize+1) + selectedSize + 1 - 1;

			// 최상단 "SELECTED" 헤더뷰
			if(position == 0) {
				return TYPE_SELECTED_TITLE_VIEW;

			// 고정 앱 리스트
			} else if(position < fixedSize + 1) {
				return TYPE_FIXED_APPS_VIEW;

			// 선택되어 나가는 앱 리스트
			} else if(position < fixedSize + selectedSize + 1) {
				return TYPE_SELECTED_APPS_VIEW;

			// "DESELECTED" 헤더뷰
			} else if(position == fixedSize + selectedSize + 1) {
				return TYPE_DESELECTED_TITLE_VIEW;

			// 비선택 앱 리스트
			} else {
				return TYPE_DESELECTED_APPS_VIEW;
			}
		}

		@Override
		public int getViewTypeCount() {
			return 5;
		}

		@Override
		public int getCount() {
			// The two extra rows are the two headers.
			return fixedItems.size() + selectedItems.size() + deselectedItems.size() + 2;
		}

		@Override
		public AppInfo getItem(int position) {
			// Returns null for headers and fixed rows, because only selected and deselected rows
			// map to an AppInfo.
			return getResolveInfoItem(getItemViewType(position), position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * ListView Position으로부터 List<AppInfo>의 Position을 계산한다.
		 * @param type
		 * @param position
		 * @return
		 */
		private int getItemIndexFromWholeListPosition(int type, int position) {
			// Subtracts the rows that come before each block. Selected rows subtract one header
			// and the fixed rows; deselected rows subtract both headers, the fixed rows and the
			// selected rows. In the eight-row example, position 6 gives 6-(2+1+2) = 1. Other types
			// give 0. drop calls this with the selected type for any target, so the result can be
			// negative or past the end.
			int i = 0;
			if(type == TYPE_SELECTED_APPS_VIEW) {
				i = position - (1 + fixedItems.size());
			} else if(type == TYPE_DESELECTED_APPS_VIEW) {
				i = position - (2 + fixedItems.size() + selectedItems.size());
			}
			return i;
		}

		/**
		 * Selected/Deselected 리스트에서 AppInfo를 얻는다.
		 * @param type
		 * @param position
		 * @return
		 */
		private AppInfo getResolveInfoItem(int type, int position) {
			if(type == TYPE_SELECTED_APPS_VIEW) {
				return selectedItems.get(getItemIndexFromWholeListPosition(type, position));
			} else if(type == TYPE_DESELECTED_APPS_VIEW) {
				return deselectedItems.get(getItemIndexFromWholeListPosition(type, position));
			}
			return null;
		}

		/**
		 * List<FixedAppInfo>의 항목을 얻는다.
		 * @param position
		 * @return
		 */
		private FixedAppInfo getFixedAppInfoItem(int position) {
			// Called only for fixed-type positions 1..fixedSize, which map to indices
			// 0..fixedSize-1.
			if(position < fixedItems.size() + 1) {
				return fixedItems.get(position - 1);
			}
			return null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			// Each row type has its own builder. ListView only offers a reusable view of the same
			// type, so each builder can trust the tag that builder set.
			return getItemViewType(position) == TYPE_SELECTED_TITLE_VIEW ?
					getTitleViewSelected(position, convertView)
					: getItemViewType(position) == TYPE_FIXED_APPS_VIEW ?
						getAppsViewFixed(position, convertView, parent)
						: getItemViewType(position) == TYPE_SELECTED_APPS_VIEW ?
								getAppsViewSelected(position, convertView, parent)
								: getItemViewType(position) == TYPE_DESELECTED_TITLE_VIEW ?
										getTitleViewDeselected(position, convertView)
										: getAppsViewDeselected(position, convertView, parent);
		}

		private class ViewHolder {
			ImageButton buttonLeftCircle;
			TextView buttonControlSelect;
			ImageView buttonControlMove;
			TextView title;
			ImageView appIcon;
		}

		private class FixedAppInfo {
			String name;
			String packageName;
			Drawable drawable;
		}

		@SuppressLint("InflateParams")
		private View getTitleViewSelected(int position, View convertView) {
			View convert = convertView;
			ViewHolder holder;

			if (convertView == null || convertView.getTag() == null) {
				convert = ((LayoutInflater) this.context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.share_send_to_edit_list_separator, null);

				convert.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT));

				holder = new ViewHolder();
				holder.title = (TextView) convert.findViewById(R.id.titleTextView);

				convert.setTag(holder);
			}else{
				holder = (ViewHolder) convert.getTag();
			}

			holder.title.setText(R.string.share_photo_app_to_app_edit_list_category_selected);

			return convert;
		}

		@SuppressLint("InflateParams")
		private View getTitleViewDeselected(int position, View convertView) {

			View convert = convertView;
			ViewHolder holder;

			if (convertView == null || convertView.getTag() == null) {
				convert = ((LayoutInflater) this.context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.share_send_to_edit_list_separator, null);

				convert.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT));

				holder = new ViewHolder();
				holder.title = (TextView) convert.findViewById(R.id.titleTextView);

				convert.setTag(holder);
			}else{
				holder = (ViewHolder) convert.getTag();
			}

			holder.title.setText(R.string.share_photo_app_to_app_edit_list_category_unselected);

			return convert;
		}

		/**
		 * Closes the open row, if there is one.
		 */
		private void clearLastDisuseView() {
			resetLastDisuseView(lastDisuseFadeInPosition);
		}

		/**
		 * When index points at a row, all rows are bound again through notifyDataSetChanged and
		 * the open marker is cleared. Binding shows the open state only for the row that matches
		 * lastDisuseFadeInPosition. When no row is open (-1), it only logs.
		 */
		private void resetLastDisuseView(int index) {
			if (index >= 1 && index <= getCount()) {
				notifyDataSetChanged();
				lastDisuseFadeInPosition = -1;
			} else {
				LOG.debug("resetLastDisuseView ERR index:" + index + "/getCount():" + getCount());
			}
		}

		@SuppressLint("InflateParams")
		private View getAppsViewFixed(int position, View convertView, ViewGroup viewGroup) {
			View convert = convertView;
			ViewHolder holder = null;
			FixedAppInfo item = null;

			if (convertView == null || convertView.getTag() == null) {
				convert = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.share_send_to_edit_list_item, null);

				convert.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT));

				holder = new ViewHolder();

				holder.buttonLeftCircle = (ImageButton) convert.findViewById(R.id.select_button_left);
				holder.buttonControlMove = (ImageView) convert.findViewById(R.id.select_button_right_cont_order);
				holder.buttonControlSelect = (TextView) convert.findViewById(R.id.select_button_right_cont_select);
				holder.title = (TextView) convert.findViewById(R.id.app_name);
				holder.appIcon = (ImageView) convert.findViewById(R.id.app_icon);

				convert.setTag(holder);
			}else{
				holder = (ViewHolder) convert.getTag();
			}

			item = getFixedAppInfoItem(position);

			holder.buttonLeftCircle.setImageResource(R.drawable.share_edit_delete_btn);
			holder.buttonLeftCircle.setOnClickListener(null);

			holder.buttonLeftCircle.clearAnimation();
			holder.buttonControlMove.clearAnimation();
			holder.buttonControlSelect.clearAnimation();
			holder.buttonLeftCircle.setVisibility(View.GONE);
			holder.buttonControlMove.setVisibility(View.GONE);
			holder.buttonControlSelect.setVisibility(View.GONE);
			holder.buttonControlSelect.setOnClickListener(null);

			holder.title.setText(item.name + "");

			holder.appIcon.setImageDrawable(item.drawable);
			holder.appIcon.setOnClickListener(null);

			return convert;
		}

		@SuppressLint("InflateParams")
		private View getAppsViewSelected(final int position, View convertView, ViewGroup viewGroup) {
			final View convert;
			final ViewHolder holder;
			AppInfo item = null;

			if (convertView == null || convertView.getTag() == null) {
				convert = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.share_send_to_edit_list_item, null);

				convert.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT));

				holder = new ViewHolder();

				holder.buttonLeftCircle = (ImageButton) convert.findViewById(R.id.select_button_left);
				holder.buttonControlMove = (ImageView) convert.findViewById(R.id.select_button_right_cont_order);
				holder.buttonControlSelect = (TextView) convert.findViewById(R.id.select_button_right_cont_select);
				holder.title = (TextView) convert.findViewById(R.id.app_name);
				holder.appIcon = (ImageView) convert.findViewById(R.id.app_icon);

				convert.setTag(holder);
			}else{
				convert = convertView;
				holder = (ViewHolder) convertView.getTag();
			}

			item = getResolveInfoItem(TYPE_SELECTED_APPS_VIEW, position);

			holder.title.setText(item.label + "");
			holder.appIcon.setImageDrawable(ShareAppLoader.instance().getAppIconDrawable(item.packageName));

			holder.buttonLeftCircle.clearAnimation();
			holder.buttonControlMove.clearAnimation();
			holder.buttonControlSelect.clearAnimation();
			// Visibility and animations are reset on each bind, because a reused view may still
			// hold the open state of another row.
			holder.buttonLeftCircle.setVisibility(View.VISIBLE);
			holder.buttonControlMove.setVisibility(View.VISIBLE);
			holder.buttonControlSelect.setVisibility(View.GONE);
			holder.buttonControlSelect.setText(R.string.share_photo_app_to_app_edit_list_btn_unselect);
			holder.buttonControlSelect.setTextColor(SkinHelper.getColorFromAttr(R.attr.color_fg04_01));
			holder.buttonControlSelect.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			holder.buttonControlSelect.setPadding(PADDING_X, PADDING_Y, PADDING_X, PADDING_Y);
			holder.buttonLeftCircle.setImageResource(R.drawable.share_edit_delete_btn);

			// Replays the open look for the recorded row: the circle turns to 90 degrees, the move
			// handle shrinks away and the unselect button grows in as clickable.
			if (position == lastDisuseFadeInPosition){
				rotateAnimView(holder.buttonLeftCircle, 0.0f, 90.0f);
				zoomInOutAnimView(holder.buttonControlMove, 1.0f, 0.0f, false);
				zoomInOutAnimView(holder.buttonControlSelect, 0.0f, 1.0f, true);
			}

			// 비활성화 시킨다
			holder.buttonControlSelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LOG.debug("getAppsViewSelected > switchResolveInfoItem - position:" + position);
					switchResolveInfoItem(TYPE_SELECTED_APPS_VIEW, position);
				}
			});
			holder.buttonLeftCircle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LOG.debug("getAppsViewSelected > switchResolveInfoItem - position:" + position);

					// The holder is read from the circle's parent tag, so this relies on the
					// tagged row view being the circle's direct parent. The captured position
					// stays valid because every list change calls notifyDataSetChanged, which
					// binds rows again with new positions.
					final View convert = (View) v.getParent();
					final ViewHolder holder = (ViewHolder) convert.getTag();

					animControlLayer(true, position, holder.buttonControlMove, holder.buttonControlSelect, holder.buttonLeftCircle);
				}
			});
			holder.appIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LOG.debug("getAppsViewSelected > switchResolveInfoItem - position:" + position);

					final View convert = (View) v.getParent();
					final ViewHolder holder = (ViewHolder) convert.getTag();

					animControlLayer(true, position, holder.buttonControlMove, holder.buttonControlSelect, holder.buttonLeftCircle);
				}
			});

			return convert;
		}

		@SuppressLint("InflateParams")
		private View getAppsViewDeselected(final int position, View convertView, ViewGroup viewGroup) {
			final View convert;
			final ViewHolder holder;
			AppInfo item = null;

			if (convertView == null || convertView.getTag() == null) {
				convert = ((LayoutInflater) this.context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.share_send_to_edit_list_item, null);

				convert.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT));

				holder = new ViewHolder();

				holder.buttonLeftCircle = (ImageButton) convert.findViewById(R.id.select_button_left);
				holder.title = (TextView) convert.findViewById(R.id.app_name);
				holder.buttonControlMove = (ImageView) convert.findViewById(R.id.select_button_right_cont_order);
				holder.buttonControlSelect = (TextView) convert.findViewById(R.id.select_button_right_cont_select);
				holder.appIcon = (ImageView) convert.findViewById(R.id.app_icon);

				convert.setTag(holder);

			}else{
				convert = convertView;
				holder = (ViewHolder) convertView.getTag();
			}

            LOG.debug("getAppsViewDeselected > position:" + position + "/lastDisusePosition:" + lastDisuseFadeInPosition);

    		item = getResolveInfoItem(TYPE_DESELECTED_APPS_VIEW, position);

			holder.title.setText(item.label + "");
			holder.appIcon.setImageDrawable(ShareAppLoader.instance().getAppIconDrawable(item.packageName));

			holder.buttonLeftCircle.setImageResource(R.drawable.share_edit_add_btn);
			holder.buttonControlMove.setVisibility(View.GONE);
			holder.buttonControlSelect.setVisibility(View.GONE);
			holder.buttonControlSelect.clearAnimation();
			holder.buttonControlSelect.setText(R.string.share_photo_app_to_app_edit_list_btn_select);
			holder.buttonControlSelect.setTextColor(SkinHelper.getColorFromAttr(R.attr.color_p1_01));
			holder.buttonControlSelect.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			holder.buttonControlSelect.setPadding(PADDING_X, PADDING_Y, PADDING_X, PADDING_Y);

			if (position == lastDisuseFadeInPosition){
				rotateAnimView(holder.buttonLeftCircle, 0.0f, 90.0f);
				zoomInOutAnimView(holder.buttonControlSelect, 0.0f, 1.0f, true);
			}

			holder.buttonControlSelect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LOG.debug("getAppsViewSelected > switchResolveInfoItem - position:" + position);
					switchResolveInfoItem(TYPE_DESELECTED_APPS_VIEW, position);
				}
			});
			holder.buttonLeftCircle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LOG.debug("getAppsViewDeselected > switchResolveInfoItem - position:" + position);

					final View convert = (View) v.getParent();
					final ViewHolder holder = (ViewHolder) convert.getTag();

					// No move handle is passed; zoomInOutAnimView ignores null.
					animControlLayer(true, position, null, holder.buttonControlSelect, holder.buttonLeftCircle);
				}
			});
			holder.appIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LOG.debug("getAppsViewDeselected > switchResolveInfoItem - position:" + position);

					final View convert = (View) v.getParent();
					final ViewHolder holder = (ViewHolder) convert.getTag();

					animControlLayer(true, position, null, holder.buttonControlSelect, holder.buttonLeftCircle);
				}
			});

			return convert;
		}

		/**
		 * All shown callers pass true. Tapping the open row again closes it: the circle turns 90
		 * to 180 degrees, the button shrinks, the handle grows back and the marker is cleared.
		 * Tapping another row closes the previous one through resetLastDisuseView and records this
		 * one, so at most one row is open at a time. The false branch closes without touching the
		 * marker and restores the handle only on selected rows.
		 */
		private void animControlLayer(boolean isDirectCall, int position, ImageView rightButtonMove, TextView rightButtonSelect, ImageButton leftButtonCircle) {
			LOG.debug("controlDisuseLayer-isDirectCall:" + isDirectCall + "/position:" + position + "/lastDisusePosition:" + lastDisuseFadeInPosition);

			if (isDirectCall){
		        if (lastDisuseFadeInPosition == position) {
		        	rotateAnimView(leftButtonCircle, 90.0f, 180.0f);
		        	zoomInOutAnimView(rightButtonSelect, 1.0f, 0.0f, false);
		        	zoomInOutAnimView(rightButtonMove, 0.0f, 1.0f, false);

			        lastDisuseFadeInPosition = -1;
		        }else{
		        	rotateAnimView(leftButtonCircle, 0.0f, 90.0f);
		        	zoomInOutAnimView(rightButtonSelect, 0.0f, 1.0f, true);
		        	zoomInOutAnimView(rightButtonMove, 1.0f, 0.0f, false);

		        	resetLastDisuseView(lastDisuseFadeInPosition);
		            lastDisuseFadeInPosition = position;
		        }
			}else{
	        	rotateAnimView(leftButtonCircle, 90.0f, 180.0f);
	        	zoomInOutAnimView(rightButtonSelect, 1.0f, 0.0f, false);

	        	if (getItemViewType(position) == TYPE_SELECTED_APPS_VIEW) {
	        		zoomInOutAnimView(rightButtonMove, 0.0f, 1.0f, false);
	        	}
			}
		}

		/**
		 * A selected app goes to the front of the deselected list, and a deselected app goes to
		 * the end of the selected list. Example with one fixed app, selected [A,B] and deselected
		 * [C]: unselecting position 2 (A) gives selected [B] and deselected [A,C], and getCount
		 * stays 6. Removal is by object, so List.remove takes the first equal element.
		 */
		private void switchResolveInfoItem(int fromType, int position) {
			if(fromType == TYPE_SELECTED_APPS_VIEW) {
				LOG.debug("switchResolveInfoItem on SELECTED VIEW position:" + position);
				AppInfo item = getResolveInfoItem(fromType, position);
				selectedItems.remove(getResolveInfoItem(fromType, position));
				deselectedItems.add(0, item);
				lastDisuseFadeInPosition = -1;

			} else {
				LOG.debug("switchResolveInfoItem on DESELECTED VIEW position:" + position);
				AppInfo item = getResolveInfoItem(fromType, position);
				deselectedItems.remove(getResolveInfoItem(fromType, position));
				selectedItems.add(item);
				lastDisuseFadeInPosition = -1;
			}
			notifyDataSetChanged();
		}

		/**
		 * Rotates about the view's centre, and fill-after keeps the end angle: 90 degrees marks an
		 * open row and 180 a closed one. A null view is skipped.
		 */
		private void rotateAnimView(View view, float degreeStr, float degreeEnd) {
			if (view != null) {
				RotateAnimation anim = new RotateAnimation(
						degreeStr, degreeEnd,
						RotateAnimation.RELATIVE_TO_SELF, 0.5f,
						RotateAnimation.RELATIVE_TO_SELF, 0.5f);

				anim.setDuration(ANIM_DURATION * 2);
				anim.setFillAfter(true);
				anim.setInterpolator(new DecelerateInterpolator());
				view.startAnimation(anim);
			}
		}

		/**
		 * Scales from the view's bottom-right corner and keeps the end scale. Enabled state and
		 * visibility come at once from the target scale, and only the select button passes a
		 * clickable flag of true, when it grows in.
		 */
		private void zoomInOutAnimView(View view, float rateStart, float rateTo, boolean flagEnabled) {
			if (view != null) {
				ScaleAnimation anim = new ScaleAnimation(
						rateStart, rateTo,
						rateStart, rateTo,
						ScaleAnimation.RELATIVE_TO_SELF, 1.0f,
						ScaleAnimation.RELATIVE_TO_SELF, 1.0f);

				anim.setDuration(ANIM_DURATION);
				anim.setInterpolator(new DecelerateInterpolator());
				anim.setFillAfter(true);

				view.setEnabled(rateTo > 0.0f ? true : false);
				view.setClickable(flagEnabled);
				view.setVisibility(rateTo > 0.0f ? View.VISIBLE : View.GONE);
				view.invalidate();
				view.startAnimation(anim);
			}
		}

		@Override
		public void drop(int from, int to) {
			if (from != to) {
				int fromDropped = getItemIndexFromWholeListPosition(TYPE_SELECTED_APPS_VIEW, from);
				int toDropped = getItemIndexFromWholeListPosition(TYPE_SELECTED_APPS_VIEW, to);

				LOG.debug("drop.from:" + from + "/to:" + to + "/fromDropped:" + fromDropped + "/toDropped:" + toDropped);

				AppInfo movedApp = selectedItems.remove(fromDropped);

				final int selectedItemSize = selectedItems.size();

				if ((selectedItemSize > toDropped) && (toDropped >= 0)) {
					selectedItems.add(toDropped, movedApp);

				}else if (toDropped < 0) {
					selectedItems.add(0, movedApp);

				}else {
					selectedItems.add(movedApp);
				}

				notifyDataSetChanged();
			}
		}

		/**
		 * Returns the field itself, so the controller sees every later update that getItemViewType
		 * makes.
		 */
		public int[] getPositionDragOrderMoveable() {
			return moveableArea;
		}
	}
}
