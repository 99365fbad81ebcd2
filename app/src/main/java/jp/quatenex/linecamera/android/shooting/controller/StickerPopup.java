/*
 * Shows the camera's horizontal sticker picker, and tracks whether the live sticker's face trigger
 * is met so a pulsing face warning can be shown. ViewEx builds the list, loading and error views
 * and listens on the event bus. Model keeps the selected row, the error flag and Rx subjects that
 * decide when the warning shows. Ctrl loads the sticker catalogue once the fragment is resumed and
 * the camera is ready to preview, then applies the live sticker or queues its download. All three
 * share one static StickerContainer taken from StickerOverviewBo, and the adapter reads its list
 * directly.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import android.animation.ObjectAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.utils.attribute.BackPressable;
import jp.quatenex.common.android.utils.widget.RotatableLinearLayout;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.FragmentStatus;
import jp.quatenex.linecamera.android.common.listener.RecyclerItemClickListener;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.util.MainHandler;
import jp.quatenex.linecamera.android.edit.controller.RecyclerViewScrollCtrl;
import jp.quatenex.linecamera.android.shooting.model.CameraModelIntf;
import jp.quatenex.linecamera.android.shooting.model.PopupType;
import jp.quatenex.linecamera.android.shooting.model.Sticker;
import jp.quatenex.linecamera.android.shooting.model.StickerItems;
import jp.quatenex.linecamera.android.shooting.model.TriggerType;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func3;
import rx.functions.Func4;
import rx.subjects.BehaviorSubject;

public class StickerPopup {

	static final LogObject LOG = new LogObject("Sticker");

	/**
	 * Adapter position p shows container.stickers.get(p), plus one extra row at the end for
	 * settings; the data comes from the shared Model rather than from a list of its own.
	 */
	public static class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.ItemViewHolder> {

		private final TakeCtrl tc;
		private final Model model;

		public StickerAdapter(TakeCtrl tc, Model model) {
			this.tc = tc;
			this.model = model;
		}

		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			// View types are enum ordinals (see getItemViewType), so reordering the ViewType
			// constants changes which layout each row gets.
			ViewType vt = ViewType.values()[viewType];
			View itemView = LayoutInflater.from(viewGroup.getContext())
				.inflate(vt.layoutResId, viewGroup, false);

			return new ItemViewHolder(itemView, vt);
		}

		@Override
		public void onBindViewHolder(ItemViewHolder holder, int position) {

			// The NULL and SETTINGS rows only get a fixed icon, a tint and the selected mark;
			// download status, progress and new marks exist only on NORMAL rows.
			if (!holder.vt.isNormal()) {
				holder.thumbnail.setImageResource(holder.vt.itemResId);
				ResType.IMAGE.apply(tc.tm.isBottomBgTransparent() ? StyleGuide.WHITE:StyleGuide.FG02_01, Option.STATELESS_NO_COPY, holder.thumbnail);
				holder.selectedMark.setVisibility(model.selectedPosition == position ? View.VISIBLE : View.GONE);
				ResType.BG.apply(tc.tm.isBottomBgTransparent() ? StyleGuide.WHITE:StyleGuide.P2_01, Option.STATELESS_NO_COPY, holder.selectedMark);
			} else {
				Sticker s = model.container.stickers.get(position);

				// Calls setReadFlag(s, false) for each sticker row bound while a sticker popup
				// type is showing.
				if (tc.vm.getPopupType().isSticker()) {
					model.container.setReadFlag(s, false);
				}

				if (TakeSurface.ViewEx.debug) {
					holder.label.setText(s.name);
				}
				Glide.with(tc.fragment)
						.load(s.thumbnailUrl())
						.fitCenter()
						.into(holder.thumbnail);

				holder.selectedMark.setVisibility(model.selectedPosition == position ? View.VISIBLE : View.GONE);

				// ReadyStatus and the sticker's downloadType together decide whether the status
				// icon and the spinning progress view are visible; FAILED_OR_UPDATED also puts the
				// status icon into its selected state.
				StickerStatus.ReadyStatus st = model.container.getReadyStatus(s.stickerId);
				boolean sm = st.ableToShowStatus(s.downloadType);
				holder.status.setVisibility(sm ? View.VISIBLE : View.GONE);
				holder.status.setSelected(st == StickerStatus.ReadyStatus.FAILED_OR_UPDATED);

				boolean pm = st.ableToShowProgress(s.downloadType);
				holder.progress.setVisibility(pm ? View.VISIBLE : View.GONE);

				holder.newMark.setVisibility(model.container.isNew(s) ? View.VISIBLE : View.GONE);

				// Colours are white over a transparent bottom bar and P2_01 otherwise, and they
				// are applied on every bind because recycled holders keep their last tint.
				ResType.IMAGE.apply(tc.tm.isBottomBgTransparent() ? StyleGuide.WHITE:StyleGuide.P2_01, Option.STATELESS_NO_COPY, holder.status, holder.progress);
				ResType.BG.apply(tc.tm.isBottomBgTransparent() ? StyleGuide.WHITE:StyleGuide.P2_01, Option.STATELESS_NO_COPY, holder.selectedMark);

			}
		}

		@Override
		public void onViewAttachedToWindow(ItemViewHolder holder) {
			super.onViewAttachedToWindow(holder);
			// Only NORMAL holders have a rotate animator; running it only while the row is
			// attached keeps the endless animation from running on offscreen or recycled rows.
			if (holder.rotate != null) {
				holder.rotate.start();
			}
		}

		@Override
		public void onViewDetachedFromWindow(ItemViewHolder holder) {
			super.onViewDetachedFromWindow(holder);
			if (holder.rotate != null) {
				holder.rotate.cancel();
			}
		}

		@Override
		public int getItemCount() {
			// Example with 5 stickers: the count is 6, so position 0 is NULL, 1 to 4 are NORMAL
			// and 5 is SETTINGS.
			return model.container.stickers.size() + 1;
		}

		@Override
		public int getItemViewType(int position) {

			// With an empty list the count is 1, so position 0 is both first and last; the first
			// test wins and it renders as NULL.
			return position == 0? ViewType.NULL.ordinal() :
				position == getItemCount() - 1 ? ViewType.SETTINGS.ordinal() :
					ViewType.NORMAL.ordinal();

		}

		enum ViewType {

			/**
			 * The one-argument constructor leaves itemResId at 0, which is why only NORMAL has no
			 * fixed icon.
			 */
			NULL(R.layout.sticker_resource_item, R.drawable.take_sticker_remove_skin_flat),
			SETTINGS(R.layout.sticker_resource_item, R.drawable.take_sticker_edit_skin_flat),
			NORMAL(R.layout.sticker_item);

			public final int layoutResId;
			public final int itemResId;

			ViewType(int layoutResId) {
				this(layoutResId, 0);
			}

			ViewType(int layoutResId, int itemResId) {
				this.layoutResId = layoutResId;
				this.itemResId = itemResId;
			}

			public boolean isNormal() {
				return NORMAL.equals(this);
			}
		}

		public final class ItemViewHolder extends RecyclerView.ViewHolder {

			ImageView thumbnail;
			View selectedMark;

			TextView label;
			View newMark;
			ImageView status;
			View progress;
			ObjectAnimator rotate;

			final ViewType vt;

			public ItemViewHolder(View itemView, ViewType vt) {
				super(itemView);
				this.vt = vt;

				thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
				selectedMark = itemView.findViewById(R.id.selected_mark);
				if (vt.isNormal()) {
					label = (TextView) itemView.findViewById(R.id.label);
					newMark = itemView.findViewById(R.id.new_mark);
					status = (ImageView) itemView.findViewById(R.id.sticker_status);
					progress = itemView.findViewById(R.id.progress);

					// One full turn every 350 ms, repeated while the holder is attached; bind only
					// toggles the view's visibility.
					rotate = ObjectAnimator.ofFloat(progress, "rotation", 0.0f, 360.0f);
					rotate.setInterpolator(new LinearInterpolator());
					rotate.setRepeatCount(ObjectAnimator.INFINITE);
					rotate.setDuration(350);
				}

			}
		}
	}

	/**
	 * Binds the sticker popup views and reacts to bus events by refreshing rows, selection,
	 * visibility and the debug detail button.
	 */
	public static class ViewEx extends BaseViewEx {

		public ViewEx(TakeCtrl tc) {
			super(tc);
			// Registers itself on TakeCtrl, which Ctrl later uses to reach the adapter, model and
			// face-warning views.
			tc.stickerPopup = this;
		}

		public Model model;
		public Ctrl ctrl;
		RecyclerView rv;
		TextView faceWarnTv;
		RotatableLinearLayout faceWarn;
		StickerAdapter adapter;
		private View detailBtn;
		private View loading;
		private View error;
		private ImageView faceWarnIv;
		RecyclerViewScrollCtrl focusCtrl;


		@Override
		protected void onCreate() {
			ViewGroup vg = (ViewGroup) vf.findViewById(R.id.bottom_popup_sticker);
			rv = (RecyclerView) vg.findViewById(R.id.sticker_list);
			rv.setLayoutManager(new LinearLayoutManager(tc.owner, LinearLayoutManager.HORIZONTAL, false));
			focusCtrl = new RecyclerViewScrollCtrl(rv);
			// The listener reads model and ctrl only when a click happens, so it works even though
			// both are assigned further down.
			rv.addOnItemTouchListener(new RecyclerItemClickListener(tc.owner, rv, new RecyclerItemClickListener.OnItemClickListener() {
				@Override
				public void onItemClick(View view, int position) {
					// Position stickers.size() is the extra SETTINGS row; any other position,
					// including 0, selects the sticker at that index as a user action.
					if (position == model.container.stickers.size()) {
						tc.stickerSettings.ctrl.open();
					} else {
						Sticker sticker = model.container.stickers.get(position);
						tc.sendEvent("animation_sticker", Long.toString(sticker.stickerId));
						ctrl.setSticker(sticker, true);
					}
				}

				@Override
				public void onItemLongClick(View view, int position) {

				}
			},
			focusCtrl));
			loading = vg.findViewById(R.id.sticker_loading_progress);
			error = vg.findViewById(R.id.sticker_error);
			View reload = vg.findViewById(R.id.sticker_reload_button);
			reload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ctrl.load();
				}
			});

			// The Model must exist before the adapter and Ctrl, because both take it in their
			// constructors.
			model = new Model(tc);

			// detailBtn is only looked up in debug mode; updateDetailBtn checks the same flag, so
			// it never touches the view when it is unset.
			if (FaceDetectorHolder.INSTANCE.debug) {
				detailBtn = vf.findViewById(R.id.sticker_detail_btn);
				detailBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ctrl.showDetail();
					}
				});
			}

			faceWarn = (RotatableLinearLayout) vf.findViewById(R.id.face_warn);
			faceWarnIv = (ImageView) vf.findViewById(R.id.face_warn_iv);
			faceWarnTv = (TextView) vf.findViewById(R.id.face_warn_tv);

			adapter = new StickerAdapter(tc, model);
			rv.setAdapter(adapter);
			rv.setHasFixedSize(true);

			ctrl = new Ctrl(tc, model);
		}

		public void updateVisibility() {
			error.setVisibility(model.error ? View.VISIBLE : View.GONE);
			// The loading spinner shows only when there is no error and the list is still empty;
			// an error hides it.
			loading.setVisibility(!model.error && model.container.stickers.isEmpty() ? View.VISIBLE : View.GONE);
		}

		@Override
		public void onReady() {
			super.onReady();
			updateDetailBtn();
			updateVisibility();
			notifyDataSetChanged();
		}

		@Subscribe
		public void oStatus(Model.ErrorStatus s) {
			updateVisibility();
		}

		@Subscribe
		public void onStatus(PopupType s) {
			updateDetailBtn();
			if (s.isSticker()) {
				adapter.notifyDataSetChanged();

				// When the popup opens with new stickers, the scroll to the first new one waits
				// 500 ms.
				if (model.container.isNew()) {
					MainHandler.handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							focusCtrl.focusItem(model.container.getNewPosition());
						}
					}, 500);
				}
			}
		}

		@Subscribe
		public void onStatus(ViewModel.StickerDetail s) {
			updateDetailBtn();
		}

		private void updateDetailBtn() {
			if (FaceDetectorHolder.INSTANCE.debug) {
				detailBtn.setVisibility(tc.vm.getPopupType().isSticker() && !tc.vm.detailOpened.getValue() ? View.VISIBLE : View.GONE);
			}
		}

		@Subscribe
		public void onStatus(CaptureRectStatus.Ratio s) {
			notifyDataSetChanged();
		}


		@Subscribe
		public void onStatus(StickerStatus status) {
			// A status change for the live sticker drops back to Sticker.NULL and scrolls to the
			// start before the changed row is redrawn.
			if (status.stickerId == tc.vm.liveState.stickerId) {
				ctrl.setSticker(Sticker.NULL, false);
				focusCtrl.focusItem(0);
			}
			Sticker s = model.container.stickerMap.get(status.stickerId);
			adapter.notifyItemChanged(model.container.stickers.indexOf(s));
		}

		public void notifyDataSetChanged() {
			adapter.notifyDataSetChanged();
		}

	}

	public static class Model {

		static final int INVALID_POSITION = -1;

		/**
		 * Static, so every Model instance and the adapter read the same container that
		 * StickerOverviewBo fills.
		 */
		static StickerContainer container = StickerOverviewBo.INSTANCE.container;
		/**
		 * Stays at -1 until a ready sticker is applied while the camera is open; it is reset on
		 * each resume.
		 */
		int selectedPosition = INVALID_POSITION;
		public boolean error;
		Bus bus;
		private final FaceModel faceModel;
		BehaviorSubject<Long> loadedStickerId = BehaviorSubject.create(Sticker.INVALID_ID);
		BehaviorSubject<TriggerType> triggerType = BehaviorSubject.create(TriggerType.ALWAYS);
		/**
		 * True means the warning has already been cleared for the current sticker; a new sticker
		 * whose trigger is not met sets it back to false.
		 */
		BehaviorSubject<Boolean> warnRemovedOnce = BehaviorSubject.create(true);

		enum ErrorStatus { STATUS }
		enum FaceWarnStatus { STATUS }

		public Model(TakeCtrl tc) {
			bus = tc.bus;
			faceModel = tc.faceDetection.faceModel;
			initRx();
		}

		public boolean timeToShowWarn() {
			// The warning shows only while warnRemovedOnce is false and the trigger is not met;
			// once the trigger is met, it stays hidden until another sticker is loaded.
			return !warnRemovedOnce.getValue() ?  !isTriggerOk() : false;
		}

		boolean isTriggerOk() {
			return triggerType.getValue().isOk(faceModel);
		}

		private void initRx() {
			warnRemovedOnce.subscribe(new Action1<Boolean>() {
				@Override
				public void call(Boolean aBoolean) {
					LOG.debug("warnRemovedOnce " + aBoolean);
				}
			});

			// BehaviorSubject replays its current value, so this runs once at subscription and
			// then only when a different sticker id is pushed.
			loadedStickerId.distinctUntilChanged().subscribe(new Action1<Long>() {
				@Override
				public void call(Long integer) {
					if (!isTriggerOk()) warnRemovedOnce.onNext(false);
				}
			});

			// The combine function ignores its arguments and rereads the current state;
			// distinctUntilChanged means only a change in whether the trigger is met gets through,
			// and a change to met clears the warning.
			Observable.combineLatest(triggerType, faceModel.faceNum, faceModel.mouthOpened, new Func3<TriggerType, Integer, Boolean, Boolean>() {
				@Override
				public Boolean call(TriggerType v1, Integer v2, Boolean v3) {
					return isTriggerOk();
				}
			}).distinctUntilChanged().subscribe(new Action1<Boolean>() {
				@Override
				public void call(Boolean aBoolean) {
					if (isTriggerOk()) warnRemovedOnce.onNext(true);
				}
			});

			// Posts FaceWarnStatus only when timeToShowWarn flips, and Ctrl then starts or stops
			// the pulse.
			Observable.combineLatest(triggerType, faceModel.faceNum, faceModel.mouthOpened, warnRemovedOnce, new Func4<TriggerType, Integer, Boolean, Boolean, Boolean>() {
				@Override
				public Boolean call(TriggerType v1, Integer v2, Boolean v3, Boolean v4) {
					return timeToShowWarn();
				}
			}).distinctUntilChanged().subscribe(new Action1<Boolean>() {
				@Override
				public void call(Boolean aBoolean) {
					bus.post(FaceWarnStatus.STATUS);
				}
			});
		}

		public void setError(boolean e) {
			// Posts only on a real change, so setting the same value twice does not refresh the
			// views.
			if (error != e) {
				error = e;
				bus.post(ErrorStatus.STATUS);
			}
		}

	}


	/**
	 * Handles loading, applying stickers, the face-warning animation and closing the detail view
	 * on back press.
	 */
	public static class Ctrl extends BaseCtrl implements BackPressable {

		public static final LogObject LOG = new LogObject("Sticker");
		/**
		 * Replaced in onReady with the face-warning pulse; until then it is an animator with no
		 * target.
		 */
		ObjectAnimator animator = new ObjectAnimator();
		boolean needToLoad = false;
		private final Model model;

		public Ctrl(TakeCtrl tc, Model model) {
			super(tc);
			this.model = model;
		}

		@Override
		public void onReady() {
			super.onReady();
			// Fades the warning between 30% and full opacity in 800 ms, then back, so one full
			// pulse takes 1.6 s.
			animator = ObjectAnimator.ofFloat(tc.stickerPopup.faceWarn, "alpha", 0.3f, 1f);
			animator.setDuration(800);
			animator.setRepeatCount(ObjectAnimator.INFINITE);
			animator.setRepeatMode(ObjectAnimator.REVERSE);
		}

		@Subscribe
		public void onStatus(CameraModelIntf.ReadyToPreviewStatus s) {
			// Loads only when both are true: resumed with face detection enabled, and a
			// ReadyToPreviewStatus saying the camera is ready. needToLoad is cleared first so the
			// load runs once per resume.
			if (tc.cm.isReadyToPreview() && needToLoad) {
				needToLoad = false;
				load();
			}
		}

		@Subscribe
		public void onStatus(FragmentStatus s) {
			// Any fragment status other than RESUME clears the pending load.
			needToLoad = s.isResume() && FaceDetectorHolder.INSTANCE.isEnabled();

			switch (s) {
				case RESUME:
					// Clearing the selection means setSticker does not skip the live sticker's row
					// after a resume.
					model.selectedPosition = Model.INVALID_POSITION;
					break;
				case PAUSE:
					//Cancel loading on pause
					StickerOverviewBo.INSTANCE.cancelLoading();
					break;
			}
		}

		private void load() {
			// Clears the error first so the error view hides while loading; the result arrives
			// later as a LoadResult event.
			tc.stickerPopup.model.setError(false);
			StickerOverviewBo.INSTANCE.loadAsync();
		}

		@Subscribe
		public void onStatus(StickerOverviewBo.LoadResult result) {
			if (result.isError()) {
				tc.stickerPopup.model.setError(true);
			}
			else {
				tc.faceDetection.ctrl.loadLibraryIfNeeded();
				tc.stickerPopup.updateVisibility();
				tc.stickerPopup.notifyDataSetChanged();

				long stickerId = tc.vm.liveState.stickerId;
				// Resolves the stored live id to a sticker that is never null and writes its id
				// back, so liveState holds an id the container resolves.
				Sticker sticker = StickerOverviewBo.INSTANCE.container.getNonNullSticker(stickerId);
				tc.vm.liveState.setStickerId(sticker.stickerId);
				setSticker(sticker, false);
			}
		}

		@Subscribe
		public void onStatus(StickerOverviewBo.StickerLoadStatus s) {
			StickerItems items = model.container.getNonNullStickerItems(tc.vm.liveState.stickerId);

			TriggerType type = items.getMaxTriggerType();
			// The trigger type is pushed before the loaded id, so the loadedStickerId subscriber
			// in Model tests the new sticker's trigger.
			model.triggerType.onNext(type);
			model.loadedStickerId.onNext(tc.vm.liveState.stickerId);

			tc.stickerPopup.faceWarnIv.setImageResource(type.imageResId);
			tc.stickerPopup.faceWarnTv.setText(type.stringResId);
		}

		@Subscribe
		public void onStatus(Model.FaceWarnStatus s) {
			if (model.timeToShowWarn()) {
				animator.start();
			}
			else {
				animator.cancel();
				// Alpha 0 hides the warning, because cancel leaves it at whatever opacity it had
				// reached.
				tc.stickerPopup.faceWarn.setAlpha(0f);
			}
		}


		public void applySticker() {
			MainHandler.handler.post(new Runnable() {
				@Override
				public void run() {
					// stickerMap.get may return null for an unknown id, and setSticker then does
					// nothing.
					setSticker(StickerOverviewBo.INSTANCE.container.stickerMap.get(tc.vm.liveState.stickerId), false);
				}
			});
		}

		public void reset() {
			setSticker(Sticker.NULL, false);
		}

		public void setSticker(Sticker sticker, boolean fromUser) {

			if (sticker == null) {
				return;
			}

			// indexOf gives the adapter row; choosing the row that is already selected returns
			// early, so a repeated tap does not reload the sticker.
			int position = model.container.stickers.indexOf(sticker);
			if (position == model.selectedPosition) {
				return;
			}

			StickerStatus status = model.container.getNonNullStatus(sticker);

			if (fromUser) {
				model.container.setReadFlag(sticker, true);
			}


			// A sticker that is ready, or Sticker.NULL, is applied; any other sticker is queued
			// for download and the selection stays as it was.
			if (status.getReadyStatus().ready() || sticker == Sticker.NULL) {

				tc.vm.liveState.setStickerId(sticker.stickerId);


				// If the camera is not open, only the live id changes; the selection and the
				// sticker load wait for a later setSticker call.
				if (tc.cm.getCameraStatus().isOpened()) {
					StickerAdapter adapter = tc.stickerPopup.adapter;
					int old = model.selectedPosition;
					model.selectedPosition = position;

					// Both the old and the new row are redrawn so the selected mark moves.
					adapter.notifyItemChanged(old);
					adapter.notifyItemChanged(position);

					StickerOverviewBo.INSTANCE.loadSticker(sticker, tc, status);
				}

			}
			else {
				StickerOverviewBo.queueDownload(sticker, status);
			}

		}

		public void showDetail() {
			tc.vm.detailOpened.onNext(true);
		}

		@Override
		public boolean onBackPressed() {
			boolean ret = false;

			// Back is consumed only when it closes an open detail view; otherwise false lets other
			// handlers deal with it.
			if (tc.vm.detailOpened.getValue()) {
				tc.vm.detailOpened.onNext(false);
				ret = true;
			}

			return ret;
		}
	}

}
