/*
 * Holds the mutable state of one photo edit session: input type, edit type, aspect ratio, crop
 * rectangle, preview and decoration sizes, last chosen tabs, filter, background colour and border
 * edit. Most setters only store a value. Layer toggling and stamp focus are also announced on an
 * Otto Bus as data-free enum events, so subscribers must query the model for the current value.
 * Preview and decoration sizes are copied into long-lived Size objects, while the crop rectangle
 * is kept by reference.
 */
package jp.quatenex.linecamera.android.edit.model;

import android.graphics.Color;
import android.graphics.RectF;

import com.squareup.otto.Bus;

import jp.quatenex.common.android.utils.util.ObservableEx;
import jp.quatenex.linecamera.android.activity.param.PhotoStampParam;
import jp.quatenex.linecamera.android.common.model.CameraLaunchType;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.otto.MainThreadBus;
import jp.quatenex.linecamera.android.crop.model.BorderLastEdit;
import jp.quatenex.linecamera.android.edit.filter.FilterModel;
import jp.quatenex.linecamera.android.edit.filter.FilterTypeHolder;
import jp.quatenex.linecamera.android.edit.stamp.StampObject;
import jp.quatenex.linecamera.android.resource.net.SuffixedUrlBuilder;

public class EditModel extends ObservableEx {

	/**
	 * Fixed at construction; getBus exposes it so other components can post or subscribe on the
	 * same bus.
	 */
	private final Bus bus;
	/**
	 * Package-private, so classes in this package can change it directly without the bus event
	 * that setLayerEnabled posts.
	 */
	boolean layerEnabled = false;
	private PhotoInputType photoInputType;
	
	private StampObject focusedStamp;
	
	private EditType editType;
	private AspectRatio aspectRatio;
	
	private RectF croppedImageSize;
	private int originalImgPixelSize;
	private Size previewSize;

	private Size decoAreaSize;
	private boolean decoCropMode;
	private boolean stampControllable;
	
	private boolean isScalable;
	private boolean stampReserved;
	
	private StampTabType lastSelectedStampTab = null;
	private FrameTabType lastSelectedFrameTab = null;
	private boolean liveMode = false;
	
	private FilterTypeHolder FilterHolder;
	private FilterModel filterModel;
	
	private CameraLaunchType cameraLaunchType;
	private boolean isNeedUpdateThumbnail;
	
	private int bgColor;

	private EditMode editMode;
	private BorderLastEdit borderLastEdit;
	

	public boolean isLayerEnabled() {
		return layerEnabled;
	}

	public void setLayerEnabled(boolean layerEnabled) {
		// Posts only on an actual change, so setting the same value twice sends one event at most.
		if(this.layerEnabled != layerEnabled) {
			this.layerEnabled = layerEnabled;
			bus.post(LayerEnabled.LAYER_ENABLED);
		}
	}

	public EditModel() {
		// Defaults to a MainThreadBus when no bus is given.
		this(new MainThreadBus());
	}

	/**
	 * Sets every default before storing the bus; nothing here posts events, so this order is
	 * harmless.
	 */
	public EditModel(Bus bus) {
		
		this.photoInputType = PhotoInputType.LC_GALLERY;
		
		this.editType = EditType.NONE;
		this.aspectRatio = AspectRatio.ONE_TO_ONE;
		
		this.croppedImageSize = new RectF();
		this.previewSize = new Size();
		this.decoAreaSize = new Size();
		this.stampControllable = true;
		
		this.liveMode = false;
		this.isScalable = true;
		this.decoCropMode = false;
		
		this.bgColor = Color.WHITE;
		
		this.filterModel = FilterModel.ORIGINAL;
		this.cameraLaunchType = CameraLaunchType.ROOT;
		
		this.borderLastEdit = new BorderLastEdit();
		this.editMode = EditMode.EDIT;
		this.bus = bus;
	}
	
	public Bus getBus() {
		return bus;
	}
	
	/**
	 * Event with a single value carrying no data; subscribers read isLayerEnabled.
	 */
	public enum LayerEnabled {
		LAYER_ENABLED
	}

	/**
	 * Data-free event posted whenever stamp focus is set; subscribers read isStampFocused.
	 */
	public enum StatusStamp {
		STATUS_STAMP
	}

	public AspectRatio getAspectRatio() {
		return aspectRatio;
	}

	public void setAspectRatio(AspectRatio type) {
		this.aspectRatio = type;
	}

	public EditType getEditType() {
		return editType;
	}
	
	public void setEditType(EditType type) {
		this.editType = type;
	}

	public int getOriginalImgPixelSize() {
		return originalImgPixelSize;
	}
	
	public void setOriginalImgPixelSize(int size) {
		originalImgPixelSize = size;
	}
	
	public PhotoInputType getPhotoInputType() {
		return photoInputType;
	}

	public void setPhotoInputType(PhotoInputType photoInputType) {
		this.photoInputType = photoInputType;
	}
	
	/**
	 * Lazy default: when unset, KIRAKIRA if SuffixedUrlBuilder.isChina() or live mode is on,
	 * otherwise PAID. The first call fixes the choice, so turning live mode on later does not
	 * change it.
	 */
	public StampTabType getLastSelectedStampTab() {
		if(this.lastSelectedStampTab == null) {
			if(SuffixedUrlBuilder.isChina() || isLiveMode()) {
				this.lastSelectedStampTab = StampTabType.KIRAKIRA;
			} else {
				this.lastSelectedStampTab = StampTabType.PAID;
			}
		}
		return lastSelectedStampTab;
	}

	public void setLastSelectedStampTab(StampTabType stampTabType) {
		this.lastSelectedStampTab = stampTabType;
	}
	
	/**
	 * Lazily defaults to PAID the first time it is read while unset.
	 */
	public FrameTabType getLastSelectedFrameTab() {
		if(this.lastSelectedFrameTab == null) {
			this.lastSelectedFrameTab = FrameTabType.PAID;
		}
		return lastSelectedFrameTab;
	}

	public void setLastSelectedFrameTab(FrameTabType frameTabType) {
		this.lastSelectedFrameTab = frameTabType;
	}
	
	

	/**
	 * Copies into the existing Size, so a reference obtained from getPreviewSize sees later
	 * updates.
	 */
	public void setPreviewSize(Size size) {
		previewSize.set(size);
	}
	
	public Size getPreviewSize() {
		return previewSize;
	}
	
	/**
	 * Stores into decoAreaSize, the object that getDecoAreaSize returns, by copy.
	 */
	public void setEditAreaSize(Size size) {
		decoAreaSize.set(size);
	}

	public Size getDecoAreaSize() {
		return decoAreaSize;
	}
	
	/**
	 * The cast truncates the float crop offset, so 12.9 becomes 12; getTopMargin does the same.
	 */
	public int getLeftMargin() {
		return (int)croppedImageSize.left;
	}

	public int getTopMargin() {
		return (int)croppedImageSize.top;
	}

	/**
	 * Uses the rounded size: a 1080 by 810 crop gives 1.333. With the initial empty rectangle the
	 * division is 0f/0, which yields NaN.
	 */
	public float getCurrentAspectRatio() {
		Size s = getCroppedImageSize();
		return (float) s.width / s.height;
	}
	
	public void setStampReserved(boolean flag){
		stampReserved = flag;
	}
	
	public boolean isStampReserved(){
		return stampReserved;
	}
	
	
	/**
	 * A null argument is ignored and the previous border edit is kept.
	 */
	public void setBorderLastEdit(BorderLastEdit borderLastEdit) {
		if(borderLastEdit != null){
			this.borderLastEdit = borderLastEdit;
		}
	}
	
	/**
	 * Builds a new param object on each call from the current pixel size, border edit and edit
	 * mode.
	 */
	public PhotoStampParam getPhotoStampParam() {
		return new PhotoStampParam(originalImgPixelSize, borderLastEdit, editMode); 
	}
	
	public void setCropMode(boolean isCropMode) {
		decoCropMode = isCropMode;
	}

	public boolean isCropMode() {
		return decoCropMode;
	}
	
	public void setLiveMode(boolean isLiveMode) {
		liveMode = isLiveMode;
	}

	public boolean isLiveMode() {
		return liveMode;
	}
	
	public void setEditMode(EditMode mode){
		this.editMode = mode;
	}
	
	public EditMode getEditMode(){
		return editMode;
	}
	
	public void setScalable(boolean isScalable) {
		this.isScalable = isScalable;
	}
	
	public boolean isScalable() {
		return isScalable;
	}
	
	public boolean isStampControllable() {
		return stampControllable;
	}
	
	public void setStampControllable(boolean controllable) {
		this.stampControllable = controllable;
	}
	
	public boolean isStampFocused() {
		return focusedStamp != null;
	}
	
	/**
	 * Posts on every call, including null or the same stamp again, unlike setLayerEnabled.
	 */
	public void setFocusedStamp(StampObject stampObj) {
		this.focusedStamp = stampObj;
		bus.post(StatusStamp.STATUS_STAMP);
	}

	public FilterTypeHolder getFilterHolder() {
		return FilterHolder;
	}

	public void setFilterHolder(FilterTypeHolder filterHolder) {
		FilterHolder = filterHolder;
	}
	
	
	
	public void setFilterModel(FilterModel fm) {
		this.filterModel = fm;
	}
	
	public FilterModel getFilterModel() {
		return this.filterModel;
	}
	
	public void setCameraLaunchType(CameraLaunchType type) {
		this.cameraLaunchType = type;
	}
	
	public CameraLaunchType getCameraLaunchType() {
		return this.cameraLaunchType;
	}
	
	public boolean isNeedToUpdateThumbnail() {
		return isNeedUpdateThumbnail;
	}
	
	public void setIsNeedToUpdateThumbnail(boolean need) {
		this.isNeedUpdateThumbnail = need;
	}
	
	/**
	 * Null is ignored; the RectF is kept by reference, so later changes the caller makes to it
	 * also change the margins and sizes read here.
	 */
	public void setCroppedImageSize(RectF size) {
		if(size != null) {
			croppedImageSize = size;
		}
	}
	
	/**
	 * Rounds each dimension, so a width of 1079.6 becomes 1080.
	 */
	public Size getCroppedImageSize() {
		return new Size(Math.round(croppedImageSize.width()), Math.round(croppedImageSize.height()));
	}
	
	public RectF getCroppedImageRect() {
		return croppedImageSize;
	}
	
	public void setImageBackgroundColor(int color) {
		this.bgColor = color;
	}
	
	public int getImageBackgroundColor() {
		return this.bgColor;
	}

	/**
	 * True only for the FILTER, FILTER_FX2 and FRAME edit types; it does not read the isScalable
	 * field.
	 */
	public boolean isCurrentScaleable() {
		return (this.editType == EditType.FILTER || this.editType == EditType.FILTER_FX2 || this.editType == EditType.FRAME);
	}

}
