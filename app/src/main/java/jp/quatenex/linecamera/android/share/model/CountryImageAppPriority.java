package jp.quatenex.linecamera.android.share.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static jp.quatenex.linecamera.android.share.model.FixedShareableSNS.*;

/**
 * Default order of the photo share targets for each country (ISO 3166 code, as
 * SuffixedUrlBuilder.getCountry() gives it). Countries not listed get DEFAULT.
 */
public enum CountryImageAppPriority {
	JAPAN(new String[] {"JP"}, TWITTER, INSTAGRAM, FACEBOOK, LINEPLAY, FBMESSENGER, WHATSAPP),
	KOREA(new String[] {"KR"}, KAKAOTALK, INSTAGRAM, FACEBOOK, TWITTER, FBMESSENGER),
	CHINA(new String[] {"CN"}, WECHAT, QQ, QZONE, SINA_WEIBO, TENCENT_WEIBO),
	RUSSIA(new String[] {"RU", "BY", "KZ", "UA"}, VK, INSTAGRAM, FACEBOOK, TWITTER, WHATSAPP),
	DEFAULT(new String[0], FACEBOOK, INSTAGRAM, TWITTER, WHATSAPP, FBMESSENGER, PATH);

	private final String[] countries;
	private final FixedShareableSNS[] priority;

	private CountryImageAppPriority(String[] countries, FixedShareableSNS... priority) {
		this.countries = countries;
		this.priority = priority;
	}

	/**
	 * A new list each call, in priority order; a null or unknown country gives DEFAULT's order.
	 */
	public static List<FixedShareableSNS> getPriorityList(String country) {
		CountryImageAppPriority found = DEFAULT;
		for (CountryImageAppPriority temp : values()) {
			if (Arrays.asList(temp.countries).contains(country)) {
				found = temp;
				break;
			}
		}
		return new ArrayList<FixedShareableSNS>(Arrays.asList(found.priority));
	}
}
