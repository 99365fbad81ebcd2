/*
 * Shows a slide-up panel that lists downloaded stickers in a grid and lets the user select some
 * and delete them. ViewEx inflates the panel lazily on first use, and Ctrl reacts to its buttons.
 * The panel's open state lives in tc.vm.stickerSettingOpened, and the selected sticker ids live in
 * Model. Model reads the list straight from StickerOverviewBo.INSTANCE.container.downloadedList,
 * so adapter positions and selection checks always follow that shared list. A DownloadedUpdated
 * bus event drops selected ids whose sticker is gone and refreshes the grid.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.squareup.otto.Subscribe;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import jp.quatenex.common.android.utils.attribute.BackPressable;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.ThreadingPolicy;
import jp.quatenex.common.android.utils.model.BaseStateModel;
import jp.quatenex.common.android.utils.util.DeviceUtils;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.linecamera.android.common.listener.RecyclerItemClickListener;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.util.ELog;
import jp.quatenex.linecamera.android.resource.helper.FileHelper;
import jp.quatenex.linecamera.android.shooting.model.Sticker;

public class StickerSettings {
	
	static class ViewEx extends BaseViewEx {

		/**
		 * Cell width used to work out the column count; MARGIN is the side padding taken off the
		 * display width first.
		 */
		static final int SIZE = GraphicUtils.dipsToPixels(82);
		static final int MARGIN = GraphicUtils.dipsToPixels(16);

		RecyclerView rv;
		StickerAdapter adapter;
		Model model;
		TextView selectAllTv;
		Ctrl ctrl;
		View stickerSettings;
		View deleteBtn;

		public ViewEx(TakeCtrl tc) {
			super(tc);

			tc.stickerSettings = this;
		}

		@Override
		protected void onCreate() {
			// The model, and so the current selection, is built from tc.savedState, which lets the
			// selection carry over when the screen is recreated.
			model = Model.build(tc.savedState, Model.class);
			ctrl = new Ctrl(tc, this);

			// If the panel was already open when the screen was recreated, it is shown in place
			// with no slide animation.
			if (tc.vm.stickerSettingOpened) {
				update(false);
			}
		}

		/**
		 * Guards init() so the ViewStub is inflated once; a ViewStub cannot be inflated a second
		 * time.
		 */
		private boolean inited;

		private void init() {
			if (!inited) {
				ViewStub stub = (ViewStub) vf.findViewById(R.id.sticker_settings_stub);
				View v = stub.inflate();
				stickerSettings = v.findViewById(R.id.sticker_settings);

				rv = (RecyclerView)v.findViewById(R.id.downloaded_list);
				// Example: a 1080px-wide display at density 3 gives MARGIN 48 and SIZE 246, so
				// (1080 - 96) / 246 = 4 columns by integer division.
				int spanCount = (DeviceUtils.getDisplayWidth() - MARGIN * 2) / SIZE;
				rv.setLayoutManager(new GridLayoutManager(tc.owner, spanCount));

				rv.addItemDecoration(new RecyclerView.ItemDecoration() {
					@Override
					public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
						// Only the first row, positions 0 to spanCount-1, gets a 24dp top gap;
						// every later row gets none.
						if (parent.getChildLayoutPosition(view) < spanCount) {
							outRect.top = GraphicUtils.dipsToPixels(24);
						} else {
							outRect.top = 0;
						}
					}
				});

				rv.addOnItemTouchListener(new RecyclerItemClickListener(tc.owner, rv, new RecyclerItemClickListener.OnItemClickListener() {
					@Override
					public void onItemClick(View view, int position) {
						// Tapping a cell toggles its sticker id in the selection, then refreshes
						// the buttons and redraws only that cell.
						Sticker s = model.getList().get(position);
						if (model.selected.contains(s.stickerId)) {
							model.selected.remove(s.stickerId);
						} else {
							model.selected.add(s.stickerId);
						}
						updateBtn();
						adapter.notifyItemChanged(position);
					}

					@Override
					public void onItemLongClick(View view, int position) {

					}
				}));
				adapter = new StickerAdapter(tc, model);
				rv.setAdapter(adapter);

				deleteBtn = v.findViewById(R.id.delete_btn);
				deleteBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ctrl.delete();
					}
				});
				ResType.IMAGE.apply(StyleGuide.FG04_02, Option.DEEPCOPY, deleteBtn);

				View closeBtn = v.findViewById(R.id.close_btn);
				closeBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ctrl.closeIfOpened();
					}
				});
				ResType.IMAGE.apply(StyleGuide.SIMPLE_ALPHA, Option.DEEPCOPY, closeBtn);

				selectAllTv = (TextView)v.findViewById(R.id.select_all_tv);
				selectAllTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ctrl.selectAll();
					}
				});
				ResType.TEXT.apply(StyleGuide.SIMPLE_ALPHA, selectAllTv);

				// Sets the initial button states from the current selection and list before the
				// panel is first shown.
				notifyDataSetChanged();
				inited = true;
			}
		}

		@Subscribe
		public void onStatus(StickerContainer.DownloadedUpdated status) {
			// Events that arrive before the panel is inflated are ignored; init() later reads the
			// list fresh.
			if (inited) {
				// The iterator's remove is used so that ids can be dropped while the set is being
				// walked.
				Iterator<Long> iter = model.selected.iterator();
				while (iter.hasNext()) {
					long stickerId = iter.next();
					Sticker sticker = StickerOverviewBo.INSTANCE.container.getNonNullSticker(stickerId);
					if (sticker == Sticker.NULL) {
						ELog.w("sticker deleted " + stickerId);
						iter.remove();
					}
				}
				notifyDataSetChanged();
			}
		}

		/**
		 * Inflates the panel if needed, then slides it: opening moves translationY from the
		 * display height to 0, and closing moves it from 0 to the display height.
		 */
		public void update(boolean animation) {
			init();

			int displayHeight = DeviceUtils.getDisplayHeight();
			Animator a = ObjectAnimator.ofFloat(stickerSettings, "translationY", tc.vm.stickerSettingOpened ? displayHeight : 0, !tc.vm.stickerSettingOpened ? displayHeight : 0);
			// A duration of 0 makes the panel jump straight to its end position.
			a.setDuration(animation ? 500 : 0);
			a.start();
		}

		/**
		 * Delete is enabled only while something is selected, and select-all is enabled only while
		 * the list is non-empty.
		 */
		public void updateBtn() {
			deleteBtn.setEnabled(!model.selected.isEmpty());
			selectAllTv.setEnabled(!model.getList().isEmpty());
			// The label flips to deselect-all once every listed sticker is selected.
			selectAllTv.setText(model.isAllSelected() ? R.string.sticker_deselect_all : R.string.sticker_select_all);
		}

		public void notifyDataSetChanged() {
			updateBtn();
			adapter.notifyDataSetChanged();
		}
	}

	public static class Model extends BaseStateModel {
		HashSet<Long> selected = new HashSet<Long>();

		public List<Sticker> getList() {
			return StickerOverviewBo.INSTANCE.container.downloadedList;
		}

		public boolean isAllSelected() {
			// An empty list never counts as all selected, so with zero stickers the label stays
			// select-all.
			return !selected.isEmpty() && selected.size() == getList().size();
		}
	}

	static class Ctrl extends BaseCtrl implements BackPressable {

		private final ViewEx view;
		private final Model model;

		public Ctrl(TakeCtrl tc, ViewEx view) {
			super(tc);

			this.view = view;
			this.model = view.model;
		}

		/**
		 * Pauses video recording and cancels the shooting timer before the panel slides up.
		 */
		public void open() {
			tc.videoCtrl.pauseRecord();
			tc.cameraCtrl.cancelTimer();
			tc.vm.stickerSettingOpened = true;
			view.update(true);
		}

		@Override
		public boolean onBackPressed() {
			// Returns true, consuming the back press, only when it actually closed the panel.
			return closeIfOpened();
		}

		public boolean closeIfOpened() {
			if (tc.vm.stickerSettingOpened) {
				tc.vm.stickerSettingOpened = false;
				// Closing the panel always drops the current selection.
				model.selected.clear();
				view.notifyDataSetChanged();
				view.update(true);
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Deletion runs only after the user confirms in the dialog; cancel does nothing.
		 */
		public void delete() {
			new CustomAlertDialog.Builder(tc.owner)
					.contentText(R.string.sticker_alert_message)
					.positiveText(R.string.delete_section)
					.positiveListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							executeDelete();
						}
					})
					.negativeText(R.string.alert_common_cancel)
					.show();
		}

		private void executeDelete() {
			new SimpleProgressAsyncTask(tc.owner, new HandyAsyncCommandEx() {
				@Override
				public boolean executeExceptionSafely() throws Exception {
					// Runs on the file IO executor: for each selected id it removes the sticker's
					// files, resets its status to INITIAL, and removes its entry from itemsMap.
					for (long stickerId : model.selected) {
						FileHelper.deleteFiles(StickerHelper.getStickerDir(stickerId));
						StickerStatus status = StickerOverviewBo.INSTANCE.container.getNonNullStatus(stickerId);
						status.setReadyStatus(StickerStatus.ReadyStatus.INITIAL);
						StickerOverviewBo.INSTANCE.container.itemsMap.remove(stickerId);
					}
					return true;
				}

				@Override
				public void onResult(boolean result, Exception error) {
					// Runs whatever the result, clearing the selection and rebuilding the ready
					// list from the container.
					model.selected.clear();
					StickerOverviewBo.INSTANCE.container.populateReadyList();
				}
			}).executeOnExecutor(ThreadingPolicy.FILE_IO_EXECUTOR);
		}

		/**
		 * Toggles: if everything is already selected it clears the selection, and otherwise it
		 * adds every listed id.
		 */
		public void selectAll() {
			if (model.isAllSelected()) {
				model.selected.clear();
			} else {
				for (Sticker s : model.getList()) {
					model.selected.add(s.stickerId);
				}
			}
			view.notifyDataSetChanged();
		}
	}

	public static class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.ItemViewHolder> {

		public final class ItemViewHolder extends RecyclerView.ViewHolder {
			ImageView thumbnail;
			View selectedMark;

			public ItemViewHolder(View itemView) {
				super(itemView);
				this.thumbnail = (ImageView)itemView.findViewById(R.id.thumbnail);
				this.selectedMark = itemView.findViewById(R.id.selected_mark);
			}
		}

		private final TakeCtrl tc;
		private final Model model;

		public StickerAdapter(TakeCtrl tc, Model model) {
			this.tc = tc;
			this.model = model;
		}

		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.sticker_downloaded_item, viewGroup, false);
			return new ItemViewHolder(v);
		}

		@Override
		public void onBindViewHolder(ItemViewHolder itemViewHolder, int i) {
			Sticker s = model.getList().get(i);
			Glide.with(tc.fragment).load(s.thumbnailUrl()).fitCenter().into(itemViewHolder.thumbnail);
			// The check mark follows the selection set, so notifyItemChanged after a toggle is
			// enough to update it.
			itemViewHolder.selectedMark.setVisibility(model.selected.contains(s.stickerId) ? View.VISIBLE : View.GONE);
		}

		@Override
		public int getItemCount() {
			return model.getList().size();
		}
	}

}
