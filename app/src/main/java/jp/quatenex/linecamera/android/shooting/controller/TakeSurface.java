/*
 * Binds the camera preview views of the shooting screen and keeps them in step with camera and
 * view-model state. ViewEx looks up its views in onCreate, reports surface creation and
 * destruction to the camera controller, recomputes the section guide's capture rect on every
 * layout change, and answers bus events (orientation, ready-to-shot status, camera mode) by
 * refreshing the timer text, guides and level. Ctrl fades an alpha mask over the preview in and
 * back out, marking the view model as animating for the whole run. The view fields stay null until
 * onCreate; onReady then gives the gesture layout its controller and performs the first refresh.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nhn.android.common.image.filter.FilterOasisRenderer;
import com.squareup.otto.Subscribe;

import jp.quatenex.common.android.utils.helper.EndAnimatorListener;
import jp.quatenex.common.android.utils.widget.RotatableTextView;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.helper.AlphaAnimatorHelper;
import jp.quatenex.linecamera.android.common.widget.TouchInterceptableLayout;
import jp.quatenex.linecamera.android.shooting.model.CameraModelIntf;
import jp.quatenex.linecamera.android.shooting.model.Orientation;
import jp.quatenex.linecamera.android.shooting.widget.LevelView;

public class TakeSurface {
	
	public static class ViewEx extends BaseViewEx{
		
		public final Ctrl ctrl;
		/**
		 * Static, so one flag covers every instance; only onReady reads it, so setDebug must be
		 * called before then to take effect.
		 */
		static boolean debug;
		
		public SurfaceHolder surfaceHolder;		
		public FilterOasisRenderer surfaceView;
		public FrameLayout surfaceHolderView;
		public View alphaMaskSurface;
		public TextView debugText;
		public RotatableTextView timerText;
		public LevelView levelGuide;
		public View touchGuide;
		public View gridGuide;
		public CameraTouchCtrlLayout centerControlLayout;
		public FrameLayout overlayMenuLayout;
		public View fullModeVisibility;
		public View takeTopMenu;
		public TouchInterceptableLayout gestureView;
        
		/**
		 * Field initializers run after super(tc) returns, so this reads the inherited tc at that
		 * point.
		 */
		Animation ani = AnimationUtils.loadAnimation(tc.owner, R.anim.camera_count_down);
		
		
		public ViewEx(TakeCtrl tc){
			super(tc);
			// Registers itself as tc.takeSurface before Ctrl is built, so code reaching through tc
			// can find this view.
			tc.takeSurface = this;
			ctrl = new Ctrl(tc);
		}
		
		@Override
		protected void onCreate(){
			
			overlayMenuLayout = (FrameLayout) vf.findViewById(R.id.overlay_menu_layout);
			fullModeVisibility = overlayMenuLayout.findViewById(R.id.full_mode_visibility_view);
			takeTopMenu = vf.findViewById(R.id.take_top_menu);
			gridGuide = vf.findViewById(R.id.grid_guide);
			
			surfaceHolderView = (FrameLayout)vf.findViewById(R.id.camera_surface_holder);
			surfaceHolderView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
						int oldTop, int oldRight, int oldBottom) {
					// Any resize or move of the preview holder recomputes the capture rect,
					// keeping the section guide aligned with the visible preview.
					tc.sectionGuide.ctrl.updateCaptureRect();
				}
			});
			surfaceView = ((FilterOasisRenderer)vf.findViewById(R.id.camera_surface));
			surfaceHolder = surfaceView.getHolder();
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			surfaceHolder.addCallback(new SurfaceHolder.Callback() {
				
				@Override
				public void surfaceDestroyed(SurfaceHolder holder) {
					// Tells the camera controller the surface is gone, matching the true flag set
					// on creation.
					tc.cameraCtrl.setSurfaceReady(false);
				}
				
				@Override
				public void surfaceCreated(SurfaceHolder holder) {
					tc.cameraCtrl.setSurfaceReady(true);
				}
				
				@Override
				public void surfaceChanged(SurfaceHolder holder, int format, int width,
						int height) {}
			});
			
			debugText = (TextView) vf.findViewById(R.id.debug_text);
			timerText = (RotatableTextView) vf.findViewById(R.id.take_timer_tv);
			levelGuide = (LevelView) vf.findViewById(R.id.level_guide);
			touchGuide =  vf.findViewById(R.id.touch_guide);
			centerControlLayout = (CameraTouchCtrlLayout) vf.findViewById(R.id.center_control_layout);
			gestureView = (TouchInterceptableLayout) vf.findViewById(R.id.gesture_layout);
			alphaMaskSurface = vf.findViewById(R.id.alpha_mask_surface);
		}

		public static void setDebug(boolean isDebug){
			debug = isDebug;
		}
		
		@Subscribe
		public void onOrientationChanged(Orientation o){
			levelGuide.setOrientation(o.degree, true);
		}
		
		@Override
		public void onReady(){
			super.onReady();
			
			if (debug){
				// Starts a self-repeating poll, so it is begun only once, from onReady.
				updateDebugTextWithTime();
			}
			gestureView.setTakeCtrl(tc);
			update();
		}
		
		@Subscribe
		public void onStatus(CameraModelIntf.ReadyToShotStatus s){
			updateTimerText();
		}
		
		@Subscribe
		public void onStatus(ViewModel.CameraMode s){
			update();
		}
		
		private void updateDebugTextWithTime() {
			if (! destroyed) {
				// Re-posts itself every 500 ms until destroyed is set; each tick shows the text
				// only while the camera is open.
				surfaceView.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						debugText.setVisibility(tc.cm.isCameraOpened() ? View.VISIBLE : View.GONE);
						debugText.setText(tc.cm.getDebugString());
						updateDebugTextWithTime();
					}
				}, 500);
			}
		}
		
		public void showControl(boolean isAnimation){
			// The controls differ by effective ratio, each faded in over 300 ms: 3:4 shows center
			// controls, top menu and bottom popup buttons, 1:1 leaves out the top menu, and 9:16
			// shows only the full-mode container.
			switch (tc.tm.curMode.getEffAspectRatioType()){
			case THREE_TO_FOUR:
				AlphaAnimatorHelper.show(new View[]{centerControlLayout, takeTopMenu, tc.bottomPopup.bottomPopupBtns}, isAnimation, true, 300);
				break;
			case ONE_TO_ONE:
				AlphaAnimatorHelper.show(new View[]{centerControlLayout, tc.bottomPopup.bottomPopupBtns}, isAnimation, true, 300);
				break;
			case NINE_TO_SIXTEEN:
				AlphaAnimatorHelper.show(fullModeVisibility, isAnimation, true, 300);
				break;
			}
		}

		private String getTimerText() {
			int remained = tc.cameraCtrl.getTimerRemainedTime();
			// Zero or not ready gives no text; a positive value is the live countdown, e.g. 3
			// shows "3"; a negative value with the timer enabled shows the configured timer
			// seconds.
			if (remained == 0 || !tc.cm.isReadyToShot()){
				return "";
			}
			else if (remained > 0){
				return Integer.toString(remained);
			}
			else if (tc.vm.takeViewModelType.timer()){
				return Integer.toString(tc.statePref.getTimerType().second);
			}
			else {
				return "";
			}
		}

		private void update() {
			updateTimerText();
			updateTouchGuide();
			updateLevel();
			updateGrid();
		}
		
		public void updateTimerText() {
			timerText.setText(getTimerText());
		}
		
		public void animateTimerText() {
			updateTimerText();
			// Clearing first restarts the countdown animation from its start on each call instead
			// of leaving the previous run.
			timerText.clearAnimation();
			timerText.startAnimation(ani);
		}
		
		public void cancelTimerTextAnimation() {
			timerText.clearAnimation();
		}
		
		public void updateLevel() {
			// Level, grid and touch guides each fade to the visibility their flag in
			// takeViewModelType gives.
			AlphaAnimatorHelper.show(tc.takeSurface.levelGuide,
					tc.vm.takeViewModelType.level(),
					true);
		}

		public void updateGrid() {
			AlphaAnimatorHelper.show(tc.takeSurface.gridGuide,
					tc.vm.takeViewModelType.grid(),
					true);
		}

		public void updateTouchGuide() {
			AlphaAnimatorHelper.show(tc.takeSurface.touchGuide,
					tc.vm.takeViewModelType.touch(),
					true);
		}
	}
	public static class Ctrl extends BaseCtrl {

		public Ctrl(TakeCtrl tc) {
			super(tc);
		}

		/**
		 * Fades the mask from its current alpha to opaque in 300 ms, then back to clear in 300 ms,
		 * about 600 ms in all.
		 */
		public void runTransitionAnimation(){
			
			AnimatorSet animatorSet = new AnimatorSet();
			tc.vm.setAnimating(true);
			animatorSet.playSequentially(
					ObjectAnimator.ofFloat(tc.takeSurface.alphaMaskSurface, "alpha", new float[]{1f}).setDuration(300),
					ObjectAnimator.ofFloat(tc.takeSurface.alphaMaskSurface, "alpha", new float[]{0f}).setDuration(300)
					);
			animatorSet.addListener(new EndAnimatorListener(){
				@Override
				public void onAnimationEnd(Animator animation) {
					tc.vm.setAnimating(false);
					// Runs only after both fades end, with the animating flag already cleared.
					tc.fx2Ctrl.updateOutFocusUI(true);
				}
			});
			animatorSet.start();
		}
	}
}
