/*
 * Holds one frame as Gson reads it from the server, plus transient state the app attaches: colour
 * adjustment, section meta and background gradient colours. Nearly every image URL is built
 * through base and url from the CDN server, the frame resource path, sectionId and name. The
 * suffixes vary by aspect ratio, side, thumbnail flag or preview type. Parcelling writes the
 * serialized object and then the transient parts, because Java serialization drops transient
 * fields, so CREATOR must read them back in the same order.
 */
package jp.quatenex.linecamera.android.resource.model.frame;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.edit.model.AspectRatio;
import jp.quatenex.linecamera.android.edit.model.BHSTProperties;
import jp.quatenex.linecamera.android.edit.model.DetailProperties;
import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;
import jp.quatenex.linecamera.android.resource.model.AbstractMarketAwareSection;
import jp.quatenex.linecamera.android.resource.model.DownloadType;
import jp.quatenex.linecamera.android.resource.model.SectionMeta;
import jp.quatenex.linecamera.android.resource.model.attribute.DownloadableItem;

/**
 * One frame of a frame section (Gson-bound; the @Expose fields are what frame_section_detail
 * stores). Its image URLs are CDN/frame/{sectionId}/{name}{suffix}.
 */
public class Frame implements Serializable, Parcelable, DownloadableItem {
	/**
	 * name ends the image URLs built by url, and it alone decides equals and hashCode.
	 */
	@Expose public String name;
	@Expose public long sectionId;
	/**
	 * These initial values stand when the server JSON leaves a field out, since Gson builds the
	 * object through the no-argument constructor.
	 */
	@Expose public FrameType type = FrameType.BOTH;
	@Expose public FrameRenderingType renderingType = FrameRenderingType.STRETCH;
	@Expose public DownloadType downloadType = DownloadType.AUTO;
	@Expose public FrameRectMaskMargin rectMaskMargin = new FrameRectMaskMargin();
	@Expose public FrameStretchMargin stretchMargin = new FrameStretchMargin();
	/**
	 * An explicit JSON null can still leave this null, which getStickerList guards against.
	 */
	@Expose public List<FrameSticker> stickers = new ArrayList<FrameSticker>();
	/** Whether the colour adjustment (detail) button is offered for this frame. */
	@Expose public boolean detailControlEnabled = true;

	/** Brightness, hue, saturation and transparency the user set (frame_detail). */
	private transient DetailProperties bhstProperties;
	/**
	 * Transient fields are skipped by both Java serialization and Gson, so writeToParcel carries
	 * them separately.
	 */
	private transient SectionMeta sectionMeta;
	/**
	 * Colour ints copied by setBackgroundColorInfo; they stay 0 until it is called.
	 */
	private transient int backgroundColorStart;
	private transient int backgroundColorEnd;

	public Frame() {
	}

	/** A chosen frame travels in an intent ("selectedFrame"): its fields, its colour adjustment, meta and colours. */
	public static final Parcelable.Creator<Frame> CREATOR = new Parcelable.Creator<Frame>() {
		// Reads in the exact order writeToParcel wrote. The deserialized frame comes back with
		// empty transient fields, and the next four lines fill them in.
		public Frame createFromParcel(Parcel in) {
			Frame frame = (Frame) in.readSerializable();
			frame.bhstProperties = (DetailProperties) in.readSerializable();
			frame.sectionMeta = (SectionMeta) in.readSerializable();
			frame.backgroundColorStart = in.readInt();
			frame.backgroundColorEnd = in.readInt();
			return frame;
		}

		public Frame[] newArray(int size) {
			return new Frame[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Serializing this skips the transient fields, hence the four writes after it. Reordering
		// them breaks createFromParcel.
		dest.writeSerializable(this);
		dest.writeSerializable(bhstProperties);
		dest.writeSerializable(sectionMeta);
		dest.writeInt(backgroundColorStart);
		dest.writeInt(backgroundColorEnd);
	}

	public String getName() {
		return name;
	}

	public long getSectionId() {
		return sectionId;
	}

	public FrameType getFrameType() {
		return type;
	}

	public FrameRenderingType getRenderingType() {
		return renderingType;
	}

	public DownloadType getDownloadType() {
		return downloadType;
	}

	public FrameRectMaskMargin getRectMaskMargin() {
		return rectMaskMargin;
	}

	public FrameStretchMargin getStretchMargin() {
		return stretchMargin;
	}

	public List<FrameSticker> getStickerList() {
		// Returns the stored list itself, so a caller's changes reach the frame. A null list
		// yields a fresh empty list that is not kept.
		return stickers == null ? new ArrayList<FrameSticker>() : stickers;
	}

	public DetailProperties getBhstProperties() {
		// Created on first use, so callers never receive null.
		if (bhstProperties == null) {
			bhstProperties = new DetailProperties();
		}
		return bhstProperties;
	}

	/** Kept as the editor's DetailProperties, so the frame's adjustment is the one the editor changes. */
	public void setBhstProperties(BHSTProperties bhstProperties) {
		// Null and DetailProperties instances are kept as given. Any other BHSTProperties is
		// wrapped in a new DetailProperties built from it.
		this.bhstProperties = bhstProperties == null || bhstProperties instanceof DetailProperties
				? (DetailProperties) bhstProperties : new DetailProperties(bhstProperties);
	}

	public boolean getDetailControlEnabled() {
		return detailControlEnabled;
	}

	/** The meta of the frame's section; a new one when none was set. */
	public SectionMeta getSectionMeta() {
		if (sectionMeta == null) {
			// The new meta is stored, so later calls return the same object. It takes the
			// sectionId as it is now, with NOT_DOWNLOADED status and index -1.
			sectionMeta = new SectionMeta(sectionId);
		}
		return sectionMeta;
	}

	public void setSectionMeta(SectionMeta sectionMeta) {
		this.sectionMeta = sectionMeta;
	}

	/** Copies the section's gradient colours for the preview background. */
	public void setBackgroundColorInfo(AbstractMarketAwareSection section) {
		// Both colours are read once, at call time, and later changes to the section are not
		// followed.
		backgroundColorStart = section.getBackgroundColorCode();
		backgroundColorEnd = section.getEndBackgroundColorCode();
	}

	public int getBackgroundColorStart() {
		return backgroundColorStart;
	}

	public int getBackgroundColorEnd() {
		return backgroundColorEnd;
	}

	@Override
	public String getImageUrl() {
		return url(".png");
	}

	public String getThumbImageUrl() {
		return url("_thumb.png");
	}

	public String getImageUrl(AspectRatio ratio) {
		// For section 5, name n and a ratio suffix S, this gives {CDN}{FRAME.urlPath}/5/nS.png.
		return url(ratio.getSuffix() + ".png");
	}

	public String getThumbImageUrl(AspectRatio ratio) {
		return url(ratio.getSuffix() + "_thumb.png");
	}

	public String getAttachableImageUrl(AspectRatio ratio, FrameImageDirectionType direction, boolean isThumbnail) {
		// The suffix order is ratio, then side, then thumbnail flag. A left thumbnail therefore
		// ends in name + ratio suffix + _left_thumb.png.
		return url(ratio.getSuffix() + direction.suffix + (isThumbnail ? "_thumb.png" : ".png"));
	}

	public String getPatternImageUrl(FrameImageDirectionType direction, boolean isThumbnail) {
		return url("_pattern" + direction.suffix + (isThumbnail ? "_thumb.png" : ".png"));
	}

	public String getSickerImageUrl(String stickerName, boolean isThumbnail) {
		// Sticker images share the section folder but are named by the sticker, not the frame.
		return new StringBuilder(base()).append(stickerName).append(isThumbnail ? "_thumb.png" : ".png").toString();
	}

	public String getCombinedUrl(FrameCombinedType combinedType) {
		return url(combinedType.suffix + ".png");
	}

	/** The thumbnail the lists show: the small combined preview. */
	public String getEffectiveThumbUrl() {
		return getCombinedUrl(FrameCombinedType.VERTICAL_SMALL);
	}

	private String base() {
		// Rebuilt on every call, so the URL reflects sectionId as it is at call time, for example
		// after populate sets it.
		return new StringBuilder(ServerTypeHelper.getCDNServer()).append(ResourceType.FRAME.urlPath).append("/")
				.append(sectionId).append("/").toString();
	}

	private String url(String suffix) {
		return base() + name + suffix;
	}

	/** Frames are equal when their names are. */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Frame)) {
			return false;
		}
		Frame that = (Frame) o;
		// sectionId is ignored, so frames with one name in two sections compare equal. hashCode
		// matches by hashing name alone.
		return name == null ? that.name == null : name.equals(that.name);
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public String toString() {
		return "Frame " + sectionId + "/" + name;
	}

	private static final long serialVersionUID = 1L;
}
