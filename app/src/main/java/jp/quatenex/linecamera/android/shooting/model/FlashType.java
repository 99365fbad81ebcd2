/*
 * Lists the flash modes. Each mode carries a camera parameter name, a button state index, a tag
 * string, a flag saying whether it is allowed while preview capture is effectively on, and tooltip
 * parameters. getNext walks declaration order (AUTO, ON, OFF, TORCH, then back to AUTO), skipping
 * modes the camera model does not report as supported and, during preview capture, modes whose
 * flag is false. getType maps a parameter name back to a mode, defaulting to AUTO.
 */
package jp.quatenex.linecamera.android.shooting.model;

import java.util.ArrayList;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.preference.CameraPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.tooltip.SimpleTooltipCtrl.BaseParam;

public enum FlashType {
	AUTO("auto", 0, "flashauto", false, 
			new BaseParam(R.drawable.take_flash_auto_skin_flat, R.string.tooltip_camera_flash_auto,
			StyleGuide.CM02_06_100)),
	
	ON("on", R.attr.state_idx1, "flashon", false, 
			new BaseParam(R.drawable.take_flash_on_skin_flat, R.string.tooltip_camera_flash_on, 
			StyleGuide.CM02_06_100)),
	
	OFF("off", R.attr.state_idx2, "flashoff", true,
			new BaseParam(R.drawable.take_flash_off_skin_flat, R.string.tooltip_camera_flash_off,
			StyleGuide.CM02_01)),
	
	TORCH("torch", R.attr.state_idx3, "flashalways", true,
			new BaseParam(R.drawable.take_flash_torch_skin_flat, R.string.tooltip_camera_flash_torch,
			StyleGuide.CM02_06_100))
	;
	
	public final String paramName;
	public final int stateIdx;
	public final boolean availableOnMute;
	public final String nstat;
	public final BaseParam param;
	private FlashType(String name, int id, String nstat, boolean availableOnMute, BaseParam param) {
		paramName = name;
		stateIdx = id;
		this.availableOnMute = availableOnMute;
		this.nstat = nstat;
		this.param = param;
	}
	
	/**
	 * For example, from AUTO with preview capture on, ON is skipped because its flag is false, and
	 * OFF is returned if supported; if nothing else qualifies, the walk wraps back and returns
	 * this.
	 */
	public FlashType getNext(CameraModel cm) {
		boolean isPreviewCapture = CameraPreferenceAsyncImpl.instance().isEffectivePreviewCaptureOn(cm);
		
		ArrayList<FlashType> list = cm.getSupportedFlashTypes();
		FlashType current = this;
		do {
			current = getNext(current);
			// The starting mode is tested last, after the walk wraps back to it; the method
			// returns it whether or not it passes.
			if ((!isPreviewCapture || current.availableOnMute) && list.contains(current)) {
				return current;
			}
		} while (!this.equals(current));

		// no next type
		return this;
	}
	
	private FlashType getNext(FlashType current) {
		FlashType[] values = FlashType.values();
		int len = values.length;
		int next = current.ordinal() + 1;
		if (next >= len) {
			next = 0;
		}
		return values[next];
	}
	
	/**
	 * Compares exactly and case-sensitively, so an unknown name gives AUTO; a null name makes
	 * compareTo throw NullPointerException.
	 */
	public static FlashType getType(String name) {
		FlashType[] values = FlashType.values();
		for (FlashType o : values) {
			if (o.paramName.compareTo(name) == 0) {
				return o;
			}
		}
		return AUTO;
	}
	
	/**
	 * Every mode except OFF counts as on, including AUTO and TORCH.
	 */
	public boolean isOn() {
		return !OFF.equals(this);
	}
}
