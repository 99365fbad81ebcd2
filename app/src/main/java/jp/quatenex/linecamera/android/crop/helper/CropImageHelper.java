/*
 * Static helpers for crop screens: an initial preview scale from the display size, the shorter
 * display side, and file URIs where cropped output is written. The URI helpers open a private app
 * file to create or truncate it. If that fails, they fall back to a file in the external files
 * directory.
 */
package jp.quatenex.linecamera.android.crop.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Display;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.PlatformUtils;
import jp.quatenex.linecamera.android.activity.param.FlowType;

public class CropImageHelper {

	/**
	 * Scale keeps width within half the short display side and height within half the long side,
	 * never above 1, e.g. 1080x1920 with a 2000x1000 bitmap gives min(540/2000, 960/1000) = 0.27;
	 * a null bitmap gives 1.
	 */
	public static float getPBSInitialSccale(Bitmap bitmap, Activity activity) {
		float scale = 1;
		if (bitmap == null) {
			scale = 1;
		} else {
			Display display = activity.getWindowManager().getDefaultDisplay();
	        int min = Math.min(display.getWidth(), display.getHeight());
	        int max = Math.max(display.getWidth(), display.getHeight());
			scale = Math.min(
					Math.min(min / 2f, bitmap.getWidth())/(float)bitmap.getWidth(),
					Math.min(max / 2f, bitmap.getHeight()) / (float)bitmap.getHeight());
		}
		return scale;
	}
	
	public static int getDisplayWidth(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
        // The shorter side is returned whatever the orientation, so it is the portrait width.
        int min = Math.min(display.getWidth(), display.getHeight());
        return min;
	}

	public static Uri prepareOutputUri(Context context) {
		FileOutputStream out = null;
		Uri output = null;
		try {
			// The context must be an Activity; otherwise the cast throws and the external fallback
			// is used.
			Intent intent = ((Activity)context).getIntent();
			FlowType flowType = FlowType.getFlowTypeFromAction(intent.getAction());
			String outputName = "tmp_combined_photo";
			// Non-default flows write to a separate file, so their output does not overwrite the
			// default flow's file.
			if (flowType != FlowType.DEFAULT) {
				outputName = "tmp_combined_photo_external";
			}
    		// Opening in private mode creates the file or truncates its earlier contents; the
    		// stream exists only for that and is closed in finally.
    		out = context.openFileOutput(outputName, Context.MODE_PRIVATE);
    		File file = context.getFileStreamPath(outputName);
    		output = Uri.fromFile(file);
    	} catch (Exception e) {  
    		// Any failure, including a bad cast, falls back to this fixed name whatever the flow
    		// type; if creating it fails, only a warning is logged and the URI is still returned.
    		File file = new File(PlatformUtils.getExternalFilesDir(), "tmp_combined_photo");
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e2) {
					ImageLogger.warn(e2);
				}
			}
			output = Uri.fromFile(file);
    	} finally {
    		if (out != null) {
    			try {
					out.close();
				} catch (IOException e) {
					ImageLogger.warn(e);
				}
    		}
    	}
		return output;
	}
	
	/**
	 * Works like prepareOutputUri but always uses one fixed name, with the same fallback to the
	 * external files directory.
	 */
	public static Uri prepareOutputUriForThemeBg(Context context) {
		FileOutputStream out = null;
		Uri output = null;
		try {
			String outputName = "homeBgCropPhotoURI";
    		out = context.openFileOutput(outputName, Context.MODE_PRIVATE);
    		File file = context.getFileStreamPath("homeBgCropPhotoURI");
    		output = Uri.fromFile(file);
    	} catch (Exception e) {  
    		File file = new File(PlatformUtils.getExternalFilesDir(), "homeBgCropPhotoURI");
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e2) {
					ImageLogger.warn(e2);
				}
			}
			output = Uri.fromFile(file);
    	} finally {
    		if (out != null) {
    			try {
					out.close();
				} catch (IOException e) {
					ImageLogger.warn(e);
				}
    		}
    	}
		return output;
	}
}
