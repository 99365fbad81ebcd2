/*
 * Builds the top bar of the shooting screen and splits it into a view part and a control part. The
 * constructor registers the view part as tc.topMainMenu. onCreate then finds the views through vf
 * and makes Ctrl, and each click listener hands its click to Ctrl. Ctrl forwards each click to
 * another controller reached through tc. The fields stay null until onCreate has run, so onReady,
 * setEnabled and the update methods must come after it.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import android.view.View;

import jp.quatenex.common.android.utils.widget.RotatableFrameLayoutEx;
import jp.quatenex.common.android.utils.widget.RotatableImageButton;
import jp.quatenex.common.android.utils.widget.RotatableImageView;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.shooting.model.CameraModel;
import jp.quatenex.linecamera.android.shooting.model.SectionGuideInfo;
import jp.quatenex.linecamera.android.shooting.widget.SectionLayoutView;

/**
 * The top bar of the camera screen: home, ratio and sections, camera switch, more settings, and
 * the album thumbnail with the saving progress.
 */
public class TopMainMenu {

	public static class ViewEx extends BaseViewEx {
		public View menu;
		public RotatableImageButton homeBtn;
		public RotatableImageView ratioBtn;
		public RotatableImageButton switchBtn;
		public RotatableImageButton topMoreBtn;
		public RotatableImageView previewThumbnail;
		public RotatableFrameLayoutEx saveProgress;
		SectionLayoutView sectionLayoutView;
		public Ctrl ctrl;

		public ViewEx(TakeCtrl tc) {
			super(tc);
			// Other controllers reach this bar through tc.topMainMenu, but its view fields are
			// null until onCreate runs.
			tc.topMainMenu = this;
		}

		@Override
		protected void onCreate() {
			menu = vf.findViewById(R.id.take_top_main_menu);
			homeBtn = (RotatableImageButton) vf.findViewById(R.id.take_top_home_btn);
			ratioBtn = (RotatableImageView) vf.findViewById(R.id.take_top_ratio_btn);
			switchBtn = (RotatableImageButton) vf.findViewById(R.id.take_top_switch_btn);
			topMoreBtn = (RotatableImageButton) vf.findViewById(R.id.take_top_more_btn);
			previewThumbnail = (RotatableImageView) vf.findViewById(R.id.take_top_preview_thumbnail);
			saveProgress = (RotatableFrameLayoutEx) vf.findViewById(R.id.take_top_save_progress);
			sectionLayoutView = (SectionLayoutView) vf.findViewById(R.id.take_top_section_layout_view);
			// Ctrl is built before the listeners are attached, so no click can reach a null ctrl.
			ctrl = new Ctrl(tc);

			homeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ctrl.onClickHome();
				}
			});
			ratioBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ctrl.onClickRatio();
				}
			});
			switchBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ctrl.onClickSwitch();
				}
			});
			topMoreBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ctrl.onClickMore();
				}
			});
		}

		@Override
		public void onReady() {
			super.onReady();
			// Both updates read views that onCreate found, so they belong here and not in the
			// constructor.
			updateSwitchBtn();
			updateSectionLayout();
		}

		public void setEnabled(boolean enabled) {
			// homeBtn is left out, so the user can still leave the screen while the other top
			// buttons are disabled.
			ratioBtn.setEnabled(enabled);
			switchBtn.setEnabled(enabled);
			topMoreBtn.setEnabled(enabled);
		}

		/**
		 * The switch button shows only when there is another camera.
		 */
		public void updateSwitchBtn() {
			// INVISIBLE rather than GONE keeps the button's space, so the neighbouring buttons do
			// not shift when no second camera exists.
			switchBtn.setVisibility(CameraModel.canSwitchCamera() ? View.VISIBLE : View.INVISIBLE);
		}

		/**
		 * The ratio button shows the chosen ratio. While a collage layout is on, the layout shows
		 * beside it with the sections shot so far.
		 */
		public void updateSectionLayout() {
			ratioBtn.setStateIdx(tc.tm.getRawAspectRatioType().stateIdx);
			SectionGuideInfo guideInfo = tc.sectionGuide.ctrl.getSectionGuideInfo();
			// The selected state and the layout's visibility both follow isSingleSection, so the
			// ratio button shows as selected exactly when the collage layout is visible.
			ratioBtn.setSelected(!guideInfo.isSingleSection());
			sectionLayoutView.setGuideModel(guideInfo);
			sectionLayoutView.setVisibility(guideInfo.isSingleSection() ? View.GONE : View.VISIBLE);
		}
	}

	public static class Ctrl extends BaseCtrl {

		public Ctrl(TakeCtrl tc) {
			super(tc);
		}

		void onClickHome() {
			tc.sendEvent("home");
			// Home reuses the back handling, so it leaves the screen in whatever way back does.
			tc.onBackPressed();
		}

		void onClickRatio() {
			// The settings popup is closed before the guide is toggled, so it does not stay open
			// over the section guide.
			tc.topSettingsPopup.ctrl.close();
			// The new state is the negation of the BehaviorSubject's latest value: a closed guide
			// opens, and an open guide closes.
			tc.sectionGuide.ctrl.setSectionGuideOpened(!tc.vm.sectionGuideOpened.getValue());
		}

		void onClickSwitch() {
			tc.cameraCtrl.switchCamera();
		}

		void onClickMore() {
			tc.topSettingsPopup.ctrl.toggle();
		}
	}
}
