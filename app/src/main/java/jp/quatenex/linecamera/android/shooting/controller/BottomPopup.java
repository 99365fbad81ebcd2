/*
 * Bottom popup of the shooting screen, with a filter page and a sticker page. Ctrl.setPopup stores
 * the new popup type in the view model and undoes state for the page being left. It then posts
 * events on tc.bus and asks the composer to animate the bottom area. ViewEx reacts to the
 * open-status event by showing the matching page, and it retints its background when the capture
 * ratio changes. ViewEx.createAnimator builds the slide animation. The two classes reach each
 * other through tc.bottomPopup.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

import jp.quatenex.common.android.utils.attribute.BackPressable;
import jp.quatenex.common.android.utils.helper.EndAnimatorListener;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.FragmentStatus;
import jp.quatenex.linecamera.android.common.helper.AnimatingAwareHelper;
import jp.quatenex.linecamera.android.common.skin.SkinHelper;
import jp.quatenex.linecamera.android.shooting.model.PopupType;

public class BottomPopup {

	/*=======================================================
	 * View
	 *=======================================================*/

	public static class ViewEx extends BaseViewEx {

		public ViewGroup popup;
		public View bottomPopupBtns;

		/**
		 * Maps each popup type that has a page to its view; showItem makes only the entry for the
		 * current type visible.
		 */
		public HashMap<PopupType, View> viewMap;

		public BottomPopup.Ctrl ctrl;

		public ViewEx(TakeCtrl tc) {
			super(tc);
			// This is set after onCreate has already built Ctrl, which is why Ctrl reads
			// tc.bottomPopup only later, in onReady.
			tc.bottomPopup = this;
		}

		@Override
		protected void onCreate() {
			viewMap = new HashMap<PopupType, View>();
			popup = (ViewGroup) vf.findViewById(R.id.bottom_popup_menu);
			bottomPopupBtns = vf.findViewById(R.id.bottom_popup_btns);

			// Currently, only two pages exist: Filter & Sticker
			viewMap.put(PopupType.FILTER, vf.findViewById(R.id.bottom_popup_filter));
			viewMap.put(PopupType.STICKER, vf.findViewById(R.id.bottom_popup_sticker));
			ctrl = new BottomPopup.Ctrl(tc);
		}

		@Override
		public void onReady() {
			super.onReady();
			updateMenu();
			showItem();
		}

		@Subscribe
		public void onCaptureRectStatusChanged(CaptureRectStatus.Ratio s) {
			updateBG();
		}

		
		/**
		 * 팝업 background 변경 함.
		 * 투명 배경일 경우에는 30%, 그 외에는 90%로 적용
		 */
		public void updateBG() {
			updateBG(false);
		}

		
		public void updateBG(boolean animation) {
			// The light tint is used only when the bottom background is transparent and no filter
			// animation is running.
			boolean isFilterOpacity = tc.tm.isBottomBgTransparent() && !tc.vm.filterAnimating;
			View opacityLayout = bottomPopupBtns.findViewById(R.id.filter_opacity_layout);
			int newColor;
			if (isFilterOpacity) {
				// Clearing the RGB bits keeps only the alpha from the 30 mask, which gives black
				// at that alpha.
				newColor = SkinHelper.getAlphaMask(30) & ~0x00FFFFFF;
				opacityLayout.setBackgroundColor(newColor);
			} else {
				// Otherwise the skin's background color is masked with the 90 alpha.
				newColor = SkinHelper.getColorFromAttr(R.attr.color_bg01_01) & SkinHelper.getAlphaMask(90);
				opacityLayout.setBackgroundColor(newColor);
			}

			// The popup background must be a ColorDrawable here, because its current color is the
			// start of the fade.
			int oldColor = ((ColorDrawable) popup.getBackground()).getColor();

			// A duration of 0 applies the color at once; 300 ms fades it.
			ObjectAnimator.ofObject(popup, "backgroundColor", new ArgbEvaluator(), oldColor, newColor).setDuration(animation ? 300 : 0)
					.start();
		}

		public void updateMenu() {
			popup.setVisibility(tc.vm.getPopupType().opened() ? View.VISIBLE : View.INVISIBLE);
			updateBG();
		}

		
		@Subscribe
		public void onStatus(PopupType.PopupOpenStatus type) {
			showItem();
		}

		/** 선택된 하단 탭이 열릴 수 있도록 처리 */
		private void showItem() {
			// While the popup is closed, pages keep their last visibility, so a closing slide
			// still shows the page that was open.
			if (tc.vm.getPopupType().opened()) {
				for (Map.Entry<PopupType, View> entry : viewMap.entrySet()) {
					entry.getValue().setVisibility(tc.vm.getPopupType().equals(entry.getKey()) ? View.VISIBLE : View.GONE);
				}
			}
		}

		
		/**
		 *  팝업메뉴 집입 / 퇴출 animation
		 *  @param height 팝업메뉴 높이
		 * @return
		 */
		public Animator createAnimator(final int height) {
			// Uses the current type as the target state: opening slides from height to 0 and
			// closing slides from 0 to height. For example, closing with a height of 200 goes 0 →
			// 200.
			final boolean isOpened = tc.vm.getPopupType().opened();
			final float start = isOpened ? height : 0;
			final float end = !isOpened ? height : 0;
			ObjectAnimator animator = ObjectAnimator.ofFloat(tc.bottomPopup.popup, "translationY", new float[] { start, end });
			animator.addListener(new EndAnimatorListener() {

				@Override
				public void onAnimationStart(final Animator animation) {
					AnimatingAwareHelper.setAnimating(ViewModel.AnimType.BOTTOM_POPUP, true);
					// The popup is made visible for the slide, so a closing popup stays on screen
					// until updateMenu hides it at the end.
					tc.bottomPopup.popup.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(final Animator animation) {
					AnimatingAwareHelper.setAnimating(ViewModel.AnimType.BOTTOM_POPUP, false);
					tc.bottomPopup.updateMenu();
				}
			});
			return animator;
		}
	}

	
	/*=======================================================
	 * Controller
	 *=======================================================*/

	public static class Ctrl extends BaseCtrl implements BackPressable {

		private BottomPopup.ViewEx v;

		public Ctrl(TakeCtrl tc) {
			super(tc);
		}			
		
		
		@Override
		public void onReady() {
			super.onReady();
			this.v = tc.bottomPopup;
		}


		@Override
		public boolean onBackPressed() {
			// Back is consumed only when a page is open, and consuming it closes the page.
			boolean handled = false;
			if (tc.vm.getPopupType().opened()) {
				handled = true;
				close();
			}
			return handled;
		}
		
		
		@Subscribe
		public void onStatus(FragmentStatus s) {
			switch (s) {
			case RESUME:
				StickerOverviewBo.INSTANCE.container.syncReadFlag(); 
				break;
			}
		}
		
		public void close() {
			setPopup(PopupType.CLOSE);
		}

				
		/**
		 * 
		 * @param type popup선택값 - FILTER, STICKER, CLOSE
		 */
		public void setPopup(final PopupType type) {
			// The call is ignored when the type is unchanged or a popup slide is still running, so
			// rapid taps cannot start overlapping animations.
			if (!tc.vm.getPopupType().equals(type) && !AnimatingAwareHelper.isAnimating(ViewModel.AnimType.BOTTOM_POPUP)) {
				final PopupType oldType = tc.vm.getPopupType();
				tc.vm.setPopupType(type);

				// Cleanup depends on the page being left: leaving the filter turns opacity mode
				// off, and leaving stickers syncs their read flags.
				switch (oldType) {
				case FILTER: // 필터 팝업이 닫힐 때 투명도 모드 해제
					tc.liveFilter.model.setOpacityMode(false);
					tc.liveFilter.applyOpacityMode(false);
					break;
				case STICKER:
					StickerOverviewBo.INSTANCE.container.syncReadFlag();
					break;
				}

				// A layout request and the open-status event happen only when the open state
				// flips. CLOSE → FILTER posts the event; FILTER → STICKER does not.
				if (oldType.opened() != type.opened()) {
					tc.composer.requestControlLayout();
					tc.bus.post(PopupType.PopupOpenStatus.STATUS);
				}

				tc.bus.post(type);
				tc.composer.animateBottom(oldType, type);
				updatePopup();
			}
		}

		
		/**
		 * Runs after the new type is stored. It invalidates the focus drawing, and when the filter
		 * page is now open, it moves that list to the selected item and turns opacity mode off.
		 */
		private void updatePopup() {
			tc.cameraCtrl.getFocusCtrl().invalidate();
			switch (tc.vm.getPopupType()) {
			case FILTER: // 필터 팝업이 열릴 때 선택 위치로 이동하고 투명도 모드 해제
				tc.liveFilter.ctrl.moveToSelectedPositionIfChanged();
				tc.liveFilter.model.setOpacityMode(false);
				tc.liveFilter.applyOpacityMode(false);
				break;
			}
		}
	}

}
