package jp.quatenex.linecamera.android.shooting.controller;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

import com.squareup.otto.Subscribe;

import jp.quatenex.common.android.utils.widget.RotatableFrameLayoutEx;
import jp.quatenex.common.android.utils.widget.RotatableImageButton;
import jp.quatenex.common.android.utils.widget.RotatableImageView;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.shooting.model.PopupType;
import jp.quatenex.linecamera.android.shooting.widget.RecordProgressButton;
import jp.quatenex.linecamera.android.shooting.widget.ShutterButton;

/**
 * The bottom bar of the camera screen: the shutter (or the record button in video mode), the
 * sticker and filter popups, the photo/video switch and the video save and delete buttons.
 */
public class BottomMainMenu {
	static final int SHUTTER_ANI_DURATION = 150;

	public static class ViewEx extends BaseViewEx {
		public View bottomMenu;
		public ShutterButton shutterBtn;
		public RecordProgressButton recordBtn;
		public RotatableImageView shutterOption;
		public RotatableImageButton stickerBtn;
		public RotatableFrameLayoutEx stickerNewHolder;
		public RotatableImageButton filterBtn;
		public RotatableFrameLayoutEx filterNewHolder;
		public RotatableImageButton bottomSwitchBtn;
		public RotatableImageButton videoSaveBtn;
		public RotatableImageButton videoDeleteBtn;
		public Ctrl ctrl;

		public ViewEx(TakeCtrl tc) {
			super(tc);
			tc.bottomMainMenu = this;
		}

		@Override
		protected void onCreate() {
			bottomMenu = vf.findViewById(R.id.take_bottom_main_menu);
			shutterBtn = (ShutterButton) vf.findViewById(R.id.take_bottom_shutter_btn);
			recordBtn = (RecordProgressButton) vf.findViewById(R.id.take_bottom_record_btn);
			shutterOption = (RotatableImageView) vf.findViewById(R.id.take_bottom_shutter_option);
			stickerBtn = (RotatableImageButton) vf.findViewById(R.id.take_bottom_sticker_btn);
			stickerNewHolder = (RotatableFrameLayoutEx) vf.findViewById(R.id.take_bottom_sticker_new_holder);
			filterBtn = (RotatableImageButton) vf.findViewById(R.id.take_bottom_filter_btn);
			filterNewHolder = (RotatableFrameLayoutEx) vf.findViewById(R.id.take_bottom_filter_new_holder);
			bottomSwitchBtn = (RotatableImageButton) vf.findViewById(R.id.take_bottom_switch_btn);
			videoSaveBtn = (RotatableImageButton) vf.findViewById(R.id.take_bottom_video_save_btn);
			videoDeleteBtn = (RotatableImageButton) vf.findViewById(R.id.take_bottom_video_delete_btn);
			ctrl = new Ctrl(tc);

			shutterBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tc.cameraCtrl.runShot();
				}
			});
			recordBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tc.videoCtrl.toggleRecord();
				}
			});
			stickerBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ctrl.togglePopup(PopupType.STICKER);
				}
			});
			filterBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ctrl.togglePopup(PopupType.FILTER);
				}
			});
			bottomSwitchBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tc.cameraCtrl.switchMode();
				}
			});
			videoSaveBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tc.videoCtrl.save();
				}
			});
			videoDeleteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tc.videoCtrl.cancelRecord(false);
				}
			});
		}

		@Override
		public void onReady() {
			super.onReady();
			updateMode();
			updateShutterOptionBtn();
			updateFilterLayout();
		}

		@Subscribe
		public void onStatus(ViewModel.CameraMode mode) {
			updateMode();
		}

		/**
		 * Photo mode shows the shutter, video mode the record button with save and delete.
		 */
		void updateMode() {
			boolean video = tc.vm.getCameraMode().isVideo();
			shutterBtn.setVisibility(video ? View.GONE : View.VISIBLE);
			recordBtn.setVisibility(video ? View.VISIBLE : View.GONE);
			videoSaveBtn.setVisibility(video ? View.VISIBLE : View.GONE);
			videoDeleteBtn.setVisibility(video ? View.VISIBLE : View.GONE);
			bottomSwitchBtn.setSelected(video);
		}

		public void setEnabled(boolean enabled) {
			shutterBtn.setEnabled(enabled);
			recordBtn.setEnabled(enabled);
			stickerBtn.setEnabled(enabled);
			filterBtn.setEnabled(enabled);
			bottomSwitchBtn.setEnabled(enabled);
		}

		/**
		 * The mark beside the shutter shows that a shot goes straight to the editor.
		 */
		public void updateShutterOptionBtn() {
			shutterOption.setVisibility(tc.cameraPref.isDirectEdit() ? View.VISIBLE : View.GONE);
		}

		/**
		 * The filter button is selected while a live filter other than the original is on.
		 */
		public void updateFilterLayout() {
			filterBtn.setSelected(tc.statePref.getLiveFilterType().isNotOriginal());
		}

		/**
		 * A short press of the shutter for every shot.
		 */
		public void runShutterAni() {
			shutterBtn.setPressed(true);
			shutterBtn.postDelayed(new Runnable() {
				@Override
				public void run() {
					shutterBtn.setPressed(false);
				}
			}, SHUTTER_ANI_DURATION);
		}

		/**
		 * How far the bar moves up over a popup of popupHeight so that its buttons sit at
		 * targetHeight.
		 */
		public float calcTransYOnPopup(int popupHeight, int targetHeight) {
			return Math.max(0, targetHeight - popupHeight);
		}

		/**
		 * Moves the bar up by calcTransYOnPopup(fromHeight, toHeight) while a popup is open, back
		 * to its place otherwise.
		 */
		public Animator createTransYAnimator(int fromHeight, int toHeight) {
			float transY = tc.vm.getPopupType().opened() ? -calcTransYOnPopup(fromHeight, toHeight) : 0;
			return ObjectAnimator.ofFloat(bottomMenu, "translationY", transY);
		}

		/**
		 * Fades the popup buttons out while a popup covers them.
		 */
		public Animator createAnimatorOntoPopup() {
			float alpha = tc.vm.getPopupType().opened() ? 0f : 1f;
			AnimatorSet set = new AnimatorSet();
			set.playTogether(ObjectAnimator.ofFloat(stickerBtn, "alpha", alpha),
					ObjectAnimator.ofFloat(filterBtn, "alpha", alpha));
			return set;
		}
	}

	public static class Ctrl extends BaseCtrl {

		public Ctrl(TakeCtrl tc) {
			super(tc);
		}

		/**
		 * Opens the popup, or closes it when it is the one open.
		 */
		void togglePopup(PopupType type) {
			tc.sendEvent(type == PopupType.STICKER ? "sticker" : "filter");
			tc.bottomPopup.ctrl.setPopup(tc.vm.getPopupType() == type ? PopupType.CLOSE : type);
		}
	}
}
