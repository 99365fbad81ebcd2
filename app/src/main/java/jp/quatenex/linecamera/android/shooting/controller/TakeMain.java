/*
 * Holds the main shooting area's view extension and its controller. ViewEx stores itself as
 * tc.takeMain, collects the widgets that rotate, enables or disables the menus from the camera's
 * ready state, fades the loading indicator and re-rotates widgets on Otto orientation and
 * recording-status events. Ctrl shows a single preview dialog that follows the orientation, and
 * recomputes the picture size on each edit-status event.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;

import jp.quatenex.common.android.utils.helper.AlertDialogHelper;
import jp.quatenex.common.android.utils.widget.Rotatable;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.common.android.utils.widget.RotatableHelper;
import jp.quatenex.linecamera.android.shooting.model.Orientation;
import jp.quatenex.linecamera.android.shooting.record.model.RecordStatus;
import jp.quatenex.linecamera.android.shooting.widget.PreviewDialog;

public class TakeMain {
	
	public static class ViewEx extends BaseViewEx {
		/**
		 * Filled in onCreate with widgets from the top and bottom menus, the timer text and the
		 * face warning; onOrientationChanged rotates all of them.
		 */
		private ArrayList<Rotatable> rotatables;
		/**
		 * Starts true, so a first setBtnEnabled(true) changes nothing; setBtnEnabled passes the
		 * state on to the menus only when it changes.
		 */
		boolean btnEnabled = true;
		View progress;
		public final Ctrl ctrl;
		
	    /**
	     * Registers itself on the TakeCtrl, creates its Ctrl and looks up the loading progress
	     * view.
	     */
	    public ViewEx(TakeCtrl tc) {
	        super(tc);
	        tc.takeMain = this;
	        ctrl = new Ctrl(tc);
	        progress = vf.findViewById(R.id.camera_loading_progress);
	    }
	    
	    @Override
	    protected void onCreate() {
	    	rotatables = new ArrayList<Rotatable>(Arrays.asList(new Rotatable[] {
	    		tc.topMainMenu.switchBtn,
		        tc.topMainMenu.topMoreBtn,
		        tc.topMainMenu.homeBtn,
		        tc.topMainMenu.ratioBtn,
		        tc.topMainMenu.previewThumbnail,
		        tc.topMainMenu.saveProgress,
		        tc.bottomMainMenu.stickerBtn,
		        tc.bottomMainMenu.stickerNewHolder,
		        tc.bottomMainMenu.filterBtn,
		        tc.bottomMainMenu.filterNewHolder,
		        tc.bottomMainMenu.shutterOption,
		        tc.bottomMainMenu.bottomSwitchBtn,
		        tc.bottomMainMenu.videoSaveBtn,
		        tc.bottomMainMenu.videoDeleteBtn,
		        tc.takeSurface.timerText,
		        tc.stickerPopup.faceWarn
	    	}));
	    }
	    
	    /**
	     * Sets the button state from the camera's readiness and lays out the screen without
	     * animation, before the base class's onReady.
	     */
	    @Override
		public void onReady() {
			updateBtnEnabled();
			updateUI(false);
			super.onReady();
	    }
	    
	    public void updateBtnEnabled() {
			setBtnEnabled(tc.cm.isReadyToShot());
		}
		public void setBtnEnabled(boolean enable) {
			if (btnEnabled != enable) {
				btnEnabled = enable;
				tc.bottomMainMenu.setEnabled(enable);
				tc.topMainMenu.setEnabled(enable);
				tc.topSettingsPopup.setEnabled(enable);
			}
			
		}
		
		/**
		 * Both animations only fade alpha from its current value to 1 or 0, so the view keeps its
		 * place in the layout.
		 */
		public void startLoadingAnimation() {
			ObjectAnimator.ofFloat(progress, "alpha", 1f).start();
		}
		public void stopLoadingAnimation() {
			ObjectAnimator.ofFloat(progress, "alpha", 0f).start();
		}
	    
	    public void hideAllPopup() {
	    	tc.overlayCtrl.hideAlbumStater();
		}
	    
	    public void updateUI(boolean animation) {
	    	tc.overlayCtrl.hideAlbumStater();
			tc.composer.updateLayout(animation);
	    }

		public void onCameraOpened() {
			tc.topMainMenu.updateSwitchBtn();
	        tc.topSettingsPopup.build();
		}

		@Subscribe
		public void onStatus(RecordStatus status) {
			// When recording is idle or paused the current orientation is applied again, which
			// also rotates the record button that is left alone while recording.
			if (status == RecordStatus.IDLE || status == RecordStatus.PAUSED) {
				onOrientationChanged(tc.cm.getOrientation());
			}
			// Swipe-up is blocked in every status except IDLE, so paused recording blocks it as
			// well.
			tc.swipeGestureDetector.setIsBlockSwipeUp(status != RecordStatus.IDLE);
		}

		@Subscribe
		public void onOrientationChanged(Orientation o) {
			// Stores the orientation in the model first, then rotates every rotatable widget with
			// animation.
			tc.cm.setOrientation(o);
	    	RotatableHelper.setOrientation(rotatables, o.degree, true);
	        
			if (!tc.videoCtrl.getVideoModel().isRecording()) {
				tc.bottomMainMenu.recordBtn.setOrientation(o.degree, true);
			}
		}
	}

	public static class Ctrl extends BaseCtrl {
		
	    /**
	     * At most one preview dialog is tracked; showPreviewDialog replaces any earlier one.
	     */
	    PreviewDialog dialog;
	    
		public Ctrl(TakeCtrl tc) {
			super(tc);
		}

	    public void showPreviewDialog(Bitmap bitmap, int degree) {
	        // Dismisses the earlier dialog before a new one is created.
	        if (dialog != null) {
	            AlertDialogHelper.dismissDialogSafely(dialog);
	        }

	        Orientation orientation = Orientation.getOrientation(degree);
	        dialog = new PreviewDialog(tc.owner, bitmap, orientation);
	        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					// Clears the field only if the dismissed dialog is still the current one, so a
					// late dismiss of a replaced dialog cannot drop the newer one.
					if (dialog == d) {
						dialog = null;
					}
				}
			});
	        // The dialog is built with the orientation from degree, then immediately set to the
	        // view model's current orientation.
	        dialog.setOrientation(tc.vm.orientation);
	        dialog.showForAWhile();
	    }
		@Subscribe
		public void onOrienation(Orientation o) {
			if (dialog != null) {
				dialog.setOrientation(o);
			}
		}

	    @Subscribe
	    public void onStatus(EditStatus.StickerEdited status) {
	        updateStatus();
	    }

	    @Subscribe
	    public void onStatus(EditStatus.SectionEdited status) {
	        updateStatus();
	    }

	    /**
	     * Sticker, section, filter, out-focus and vignetting edits all end here, and each one
	     * makes the camera model recompute the picture size.
	     */
	    private void updateStatus() {
	        tc.cm.updatePictureSizeWithSample();
	    }

	    @Subscribe
	    public void onStatus(EditStatus.FilterEdited status) {
	        updateStatus();
	    }
	    
	    @Subscribe
	    public void onStatus(EditStatus.OutFocusEdited status) {
	    	updateStatus();
	    }
	    
	    @Subscribe
	    public void onStatus(EditStatus.VignettingEdited status) {
	    	updateStatus();
	    }
	}
}
