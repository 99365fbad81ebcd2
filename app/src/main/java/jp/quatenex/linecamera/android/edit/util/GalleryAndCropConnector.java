/*
 * Opens the gallery through an AlbumToCropChannel that crops to the size the listener reports,
 * then passes each cropped bitmap back to the listener. The channel is created lazily and shared
 * by startAlbumActivity and onActivityResult, so the host must forward its activity results here
 * for a crop to arrive. When createThumb is set, a rounded, centre-cropped thumbnail is built from
 * each result before the listener is told. That thumbnail stays readable through getThumbBitmap
 * until the next crop replaces it.
 */
package jp.quatenex.linecamera.android.edit.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.v4.app.Fragment;

import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.util.BitmapEx;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.param.CropRatioWrapper;
import jp.quatenex.linecamera.android.common.helper.AlbumToCropChannel;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.helper.GalleryStarter;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.crop.model.BorderResult;
import jp.quatenex.linecamera.android.crop.model.CropRatio;
import jp.quatenex.linecamera.android.edit.model.Size;

public class GalleryAndCropConnector {

	public interface GalleryAndCropConnectorListener {
		void onCropped(SafeBitmap bitmap);
		Size getCropTargetSize();
		Size getThumbTargetSize();
	}

	private AlbumToCropChannel cropChannel;
	private Activity owner;
	private Fragment fragment;
	private GalleryAndCropConnectorListener listener;
	/**
	 * Last thumbnail built. It is null until a crop arrives, and always null when createThumb is
	 * false.
	 */
	private Bitmap thumbBitmap;
	private boolean createThumb;

	public GalleryAndCropConnector(Activity owner, GalleryAndCropConnectorListener listener, boolean createThumb){
		this.owner = owner;
		this.listener = listener;
		this.createThumb = createThumb;
	}

	public GalleryAndCropConnector(Fragment owner, GalleryAndCropConnectorListener listener, boolean createThumb){
		// getActivity() returns null for a fragment that is not yet attached, so owner-based calls
		// such as the error toast need an attached fragment here.
		this.owner = owner.getActivity();
		this.fragment = owner;
		this.listener = listener;
		this.createThumb = createThumb;
	}

	public void startAlbumActivity() {
		initCropChannel();
		cropChannel.setDecoEditType(EditMode.EDIT);

		new GalleryStarter(owner, cropChannel,  new GalleryStarter.GalleryStartFailListener() {
			@Override
			public void onFailed(Exception e) {
				CustomToastHelper.showErrorMessage(owner, R.string.failed_to_load_galley, e);
			}
		}, null).start(false);
	}

	/**
	 * Builds the channel only once, so later changes to the target size reach it only through
	 * refreshCropRatio. The fragment form is used whenever the fragment constructor was used.
	 */
	private void initCropChannel() {
		if(cropChannel == null) {
			Size size = listener.getCropTargetSize();

			CropRatioWrapper wrapper = new CropRatioWrapper(CropRatio.USER_DEFINE, size.width, size.height);

			if(fragment == null) {
				cropChannel = new AlbumToCropChannel(owner, AlbumToCropChannel.StrategyType.THEME_BACKGROUND, wrapper, innerCropListener);
			} else{
				cropChannel = new AlbumToCropChannel(fragment, AlbumToCropChannel.StrategyType.THEME_BACKGROUND, wrapper, innerCropListener);
			}
		}
	}

	public void refreshCropRatio(){
		if(cropChannel != null) {
			Size size = listener.getCropTargetSize();
			CropRatioWrapper wrapper = new CropRatioWrapper(CropRatio.USER_DEFINE, size.width, size.height);
			cropChannel.setCropRatio(wrapper);
		}
	}

	private AlbumToCropChannel.OnCropResultListener innerCropListener = new AlbumToCropChannel.OnCropResultListener() {
		@Override
		public void onResult(SafeBitmap bitmap, BorderResult result ) {
			// The thumbnail is stored before onCropped runs, so the listener can already read it
			// through getThumbBitmap inside that callback.
			thumbBitmap = makeThumb(bitmap);

			listener.onCropped(bitmap);
		}
	};

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Creating the channel here lets this instance handle a result even if it never called
		// startAlbumActivity.
		if(cropChannel == null) {
			initCropChannel();
		}

		cropChannel.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Scales the crop so it covers the thumbnail box, then cuts out the centre. For example, a
	 * 400x200 crop into 100x100 gives scaleX 0.25, but 0.25*200 = 50 is short of 100, so scale 0.5
	 * is used instead. The 200x100 result is then cut from x 50, y 0. If the bitmap can't be read,
	 * a blank bitmap of thumbnail size is returned.
	 */
	private Bitmap makeThumb(SafeBitmap safeBitmap) {
		Bitmap thumb = null;
		if (!createThumb) {
			return thumb;
		}
		
		Matrix m = new Matrix();
		Size thumbSize = listener.getThumbTargetSize();
		thumb = BitmapEx.createBitmap(thumbSize.width, thumbSize.height, Bitmap.Config.ARGB_8888);
		
		Bitmap raw = SafeBitmapChecker.getBitmapSafely(safeBitmap);
		if(raw != null) {
			
			float width = raw.getWidth();
			float height = raw.getHeight();
			float thumbWidth = thumbSize.width;
			float thumbHeight = thumbSize.height;
			
			float scaleX = thumbWidth / width;
			float scaleY = thumbHeight / height;
			
			float scale = scaleX;
			if(scaleX * height < thumbHeight) {
				scale = scaleY;
			}
			
			m.postScale(scale, scale);
			
			Bitmap temp = BitmapEx.createBitmap(raw, 0, 0, (int)width, (int)height, m, true);
			float startX = (scale*width - thumbWidth)/2f;
			float startY = (scale*height - thumbHeight)/2f;
			
			temp = BitmapEx.createBitmap(temp, (int)startX, (int)startY, (int)thumbWidth, (int)thumbHeight);
			
			Canvas c = new Canvas(); 
			c.setBitmap(thumb);
			
			// The clamped shader fills a rounded rectangle of radius 7 px, which gives the
			// thumbnail antialiased rounded corners.
			Shader shader = new BitmapShader(temp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			
			Paint thumbPaint = new Paint();
			thumbPaint.setAntiAlias(true);
			thumbPaint.setShader(shader);
			RectF rf = new RectF(0, 0, thumbSize.width, thumbSize.height);
			c.drawRoundRect(rf, 7, 7, thumbPaint);
			
			temp.recycle();
		}
		return thumb;
	}
	
	public Bitmap getThumbBitmap(){
		return thumbBitmap;
	}

}
