/*
 * Declares the collage image cache contract: replace swaps one image, replaceAll swaps the whole
 * set, getBitmap reads a decoded bitmap by path, and unload or unloadAll frees entries, with load
 * results arriving through OnLoadListener.
 */
package jp.quatenex.linecamera.android.edit.collage.controller;

import android.graphics.Bitmap;

import java.util.List;

import jp.quatenex.common.android.utils.model.BaseModel;

public interface CollageImageLoaderWithCache {
	/**
	 * 이미지를 캐시해주는 캐쉬
	 * Map으로 path, SafeBitmap을 저장해두고 refCount방식으로 release 관리를 한다. 
	 */
	
	void unload(final String path);
	void unloadAll();
	Bitmap getBitmap(final String path);
	void replace(final ImageItem input, final String previousPath, final OnLoadListener listener);
	void replaceAll(final List<ImageItem> inputList, final OnLoadListener listener);
	
	public static interface OnLoadListener {
		void onLoaded(boolean result);
	}
	
	/**
	 * One image to load: its file path, the orientation applied after decoding, and whether it is
	 * loaded raw instead of scaled.
	 */
	public static class ImageItem extends BaseModel {
	    public String path; 
	    public int orientation = 0;
	    public boolean isRawImage = false;
	    
	    public ImageItem(String path) {
	    	this(path, false, 0);
	    }
	    
	    public ImageItem(String path, int orientation) {
	    	this(path, false, orientation);
	    }
	    
	    public ImageItem(String path, boolean isRawImage) {
	    	this(path, isRawImage, 0);
	    }
	    
	    public ImageItem(String path, boolean isRawImage, int orientation) {
	    	this.path = path;
	    	this.isRawImage = isRawImage;
	    	this.orientation = orientation;
	    }
	}
}
