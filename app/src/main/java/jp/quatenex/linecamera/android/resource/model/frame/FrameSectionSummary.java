/*
 * Models a frame section as the shop lists it, with the frames it holds, the frame it folds to,
 * and the CDN URLs of its icon and thumbnail, all built from the section id. getFrames never
 * returns null, because the field starts as an empty list and setFrames turns null into a new one.
 * setFoldedFrame keeps representativeFrame and the section meta's folded item name in step.
 */
package jp.quatenex.linecamera.android.resource.model.frame;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.resource.model.AbstractSectionSummary;
import jp.quatenex.linecamera.android.resource.model.stamp.DownloadableRepresentativeStamp;

/**
 * A frame section as the shop lists it, with its frames once they are known.
 */
public class FrameSectionSummary extends AbstractSectionSummary {
	public List<DownloadableRepresentativeFrame> downloadableRepresentativeFrames = new ArrayList<DownloadableRepresentativeFrame>();
	public List<DownloadableRepresentativeStamp> downloadableRepresentativeStampsForShop = new ArrayList<DownloadableRepresentativeStamp>();
	/** The frame the section is shown by when folded. */
	public Frame representativeFrame;
	private List<Frame> frames = new ArrayList<Frame>();

	public FrameSectionSummary() {
	}

	public FrameSectionSummary(long id) {
		this.sectionId = id;
	}

	public FrameSectionSummary(Parcel in) {
		// Only the parent reads the parcel, so the fields declared here keep their initial values,
		// because initializers run after super(in).
		super(in);
	}

	@Override
	public ResourceType getResourceType() {
		return ResourceType.FRAME;
	}

	public List<Frame> getFrames() {
		return frames;
	}

	public void setFrames(List<Frame> frames) {
		this.frames = frames == null ? new ArrayList<Frame>() : frames;
	}

	/** Shows the section folded at this frame. */
	public void setFoldedFrame(Frame frame) {
		representativeFrame = frame;
		getSectionMeta().foldedItemName = frame == null ? null : frame.name;
	}

	public int getBackgroundColorInHomeCode() {
		return getBackgroundColorCode();
	}

	public String getHomeIconImageUrl() {
		return sectionUrl("home_icon.png");
	}

	@Override
	public String getRepresentativeThumbnailUrl() {
		return sectionUrl("thumb.png");
	}

	private String sectionUrl(String file) {
		// Built as CDN server + FRAME url path + "/" + sectionId + "/" + file. For section 12 and
		// "thumb.png" the URL ends in "/12/thumb.png".
		return new StringBuilder(jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper.getCDNServer())
				.append(ResourceType.FRAME.urlPath).append("/").append(sectionId).append("/").append(file).toString();
	}

	private static final long serialVersionUID = 1L;
}
