/*
 * Each rendering type decides which image URLs of a Frame to fetch for a photo of a given
 * xRatio:yRatio, and returns them in a fixed order. Sticker images are listed separately by
 * getStickerUrlList. Stretch and attach frames pick one of three ratio images, and nine-patch
 * frames use the plain image. The pattern types add one pattern image per side, in LEFT, TOP,
 * RIGHT, BOTTOM enum order.
 */
package jp.quatenex.linecamera.android.resource.model.frame;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecamera.android.edit.model.AspectRatio;

/**
 * How FrameMaker builds a frame from its images. Each type names the images it needs.
 */
public enum FrameRenderingType {
	STRETCH {
		@Override
		List<String> getImageUrls(Frame frame, int xRatio, int yRatio, boolean isThumbnail) {
			// One URL, the image for the ratio the photo's shape selects.
			AspectRatio ratio = determineRatioForStretchRenderingType(xRatio, yRatio);
			List<String> list = new ArrayList<String>();
			list.add(isThumbnail ? frame.getThumbImageUrl(ratio) : frame.getImageUrl(ratio));
			return list;
		}
	},
	NINE_PATCH {
		@Override
		List<String> getImageUrls(Frame frame, int xRatio, int yRatio, boolean isThumbnail) {
			List<String> list = new ArrayList<String>();
			// One URL with no ratio suffix, since the ratio arguments are unused here.
			list.add(isThumbnail ? frame.getThumbImageUrl() : frame.getImageUrl());
			return list;
		}
	},
	ATTACH {
		@Override
		List<String> getImageUrls(Frame frame, int xRatio, int yRatio, boolean isThumbnail) {
			AspectRatio ratio = determineRatioForAttachRenderingType(xRatio, yRatio);
			List<String> list = new ArrayList<String>();
			list.add(isThumbnail ? frame.getThumbImageUrl(ratio) : frame.getImageUrl(ratio));
			// Five URLs: the ratio image first, then one attachable image per side in enum order.
			for (FrameImageDirectionType direction : FrameImageDirectionType.values()) {
				list.add(frame.getAttachableImageUrl(ratio, direction, isThumbnail));
			}
			return list;
		}
	},
	PATTERN_AND_MASKING {
		@Override
		List<String> getImageUrls(Frame frame, int xRatio, int yRatio, boolean isThumbnail) {
			// Ignores the ratio and returns four pattern images with no base image.
			return patternUrls(frame, isThumbnail);
		}
	},
	NINE_PATCH_AND_PATTERN {
		@Override
		List<String> getImageUrls(Frame frame, int xRatio, int yRatio, boolean isThumbnail) {
			List<String> list = new ArrayList<String>();
			list.add(isThumbnail ? frame.getThumbImageUrl() : frame.getImageUrl());
			// Five URLs: the plain base image first, then the four pattern images.
			list.addAll(patternUrls(frame, isThumbnail));
			return list;
		}
	};

	/**
	 * Package-private, so callers outside the package go through getFrameUrlList.
	 */
	abstract List<String> getImageUrls(Frame frame, int xRatio, int yRatio, boolean isThumbnail);

	/**
	 * The images the frame itself needs at this ratio (its stickers apart).
	 */
	public List<String> getFrameUrlList(Frame frame, int xRatio, int yRatio, boolean isThumbnail) {
		return getImageUrls(frame, xRatio, yRatio, isThumbnail);
	}

	public List<String> getStickerUrlList(Frame frame, boolean isThumbnail) {
		List<String> list = new ArrayList<String>();
		for (FrameSticker sticker : frame.getStickerList()) {
			// One URL per sticker name. The list is empty when the frame's stickers are null or
			// empty.
			list.add(frame.getSickerImageUrl(sticker.name, isThumbnail));
		}
		return list;
	}

	private static List<String> patternUrls(Frame frame, boolean isThumbnail) {
		List<String> list = new ArrayList<String>();
		for (FrameImageDirectionType direction : FrameImageDirectionType.values()) {
			list.add(frame.getPatternImageUrl(direction, isThumbnail));
		}
		return list;
	}

	/**
	 * Stretch frames have a square, a landscape and a portrait image.
	 */
	public static AspectRatio determineRatioForStretchRenderingType(float xRatio, float yRatio) {
		// Uses exact float comparison, with int ratios from getImageUrls widened to float. 4 by 3
		// gives FOUR_TO_THREE, 3 by 4 gives THREE_TO_FOUR, and only equal values give ONE_TO_ONE.
		if (xRatio == yRatio) {
			return AspectRatio.ONE_TO_ONE;
		}
		return xRatio > yRatio ? AspectRatio.FOUR_TO_THREE : AspectRatio.THREE_TO_FOUR;
	}

	/**
	 * Attach frames have the same three images.
	 */
	public static AspectRatio determineRatioForAttachRenderingType(float xRatio, float yRatio) {
		return determineRatioForStretchRenderingType(xRatio, yRatio);
	}
}
