/*
 * Builds CDN image URLs for a resource section from the CDN base, the type's urlPath, the section
 * id and the image id. The base is joined to urlPath with no separator added, and a blank image id
 * yields an empty string.
 */
package jp.quatenex.linecamera.android.edit.util;

import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;
import jp.quatenex.linecamera.android.resource.model.AbstractSectionDetail;

public class ImageUrlRuleUtil {

	/**
	 * 썸네일과는 다른 룰이다. (썸네일과 다르게 접미사가 없음)
	 */
	public static String getSampleUrl(long sectionId, ResourceType resourceType, String sampleImageId) {
		if (StringUtils.isBlank(sampleImageId)) {
			return "";
		}

		StringBuilder sb = new StringBuilder(ServerTypeHelper.getCDNServer());
		sb.append(resourceType.urlPath).append("/")
				.append(sectionId)
				.append("/")
				.append(sampleImageId)
				.append(".jpg");
		return sb.toString();
	}

	/**
	 * @see AbstractSectionDetail.SampleImageType
	 */
	public static String getThmbnailSampleUrl(long sectionId, ResourceType resourceType, AbstractSectionDetail.SampleImageType type, String sampleImageId) {
		if (StringUtils.isBlank(sampleImageId)) {
			return "";
		}

		// Uses the same path as getSampleUrl but inserts "_" and type.value before ".jpg". For
		// section 12 and id "abc", the tail is "/12/abc_" + type.value + ".jpg" instead of
		// "/12/abc.jpg".
		StringBuilder sb = new StringBuilder(ServerTypeHelper.getCDNServer());
		sb.append(resourceType.urlPath).append("/")
				.append(sectionId)
				.append("/")
				.append(sampleImageId)
				.append("_")
				.append(type.value)
				.append(".jpg");
		return sb.toString();
	}

}
