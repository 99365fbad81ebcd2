/*
 * Lists share targets, each with a package name, two statistics tags, an icon resource, an
 * optional version name and intent action, and two event ids. Class loading fills a
 * package-to-icon map from every constant and then calls refresh(), which replaces the image and
 * video lists with per-country priority lists. Lookups and package listings read those lists, so
 * their results depend on the last refresh. isSupportVersion compares an installed version name
 * against an entry's supported one.
 */
package jp.quatenex.linecamera.android.share.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.resource.net.SuffixedUrlBuilder;

/**
 * 公式のシェア処理を利用するSNSのリスト作成
 */
public enum FixedShareableSNS {
	
	VK("com.vkontakte.android", "stv", "vkbutton", R.drawable.share_vk_skin_flat),
	WECHAT("com.tencent.mm", "stc", "wechatbutton", R.drawable.share_wechat_skin_flat),
	QQ("com.tencent.mobileqq", "stc", "qqbutton", R.drawable.share_qqfriends_skin_flat),
	QZONE("com.qzone", "stc", "qzonebutton", R.drawable.share_qzone_skin_flat),
	SINA_WEIBO("com.sina.weibo", "stc", "weibobutton", R.drawable.share_sina_weibo_skin_flat),
	TENCENT_WEIBO("com.tencent.WBlog", "stc", "tencentweibobutton", R.drawable.share_tencent_weibo_skin_flat),
	
	/**
	 * This entry and INSTAGRAM are the only ones given nonzero event ids; every other entry stores
	 * 0 for both.
	 */
	FACEBOOK("com.facebook.katana", "stf", "facebookbutton", R.drawable.share_facebook_skin_flat,
			1844212761, 1844212767),
	FBMESSENGER("com.facebook.orca", "stf", "fbmessengerbutton", R.drawable.share_fbmessenger_skin_flat),
	
	PATH("com.path", "stp", "pathbutton", R.drawable.share_path_skin_flat),
	TWITTER("com.twitter.android", "stt", "twitterbutton", R.drawable.share_twitter_skin_flat),
	
	INSTAGRAM("com.instagram.android", "sti", "instagrambutton", R.drawable.share_instagram_skin_flat,
			1844212763, 1844212769),
	
	KAKAOTALK("com.kakao.talk", "stk", "kakaotalkbutton", R.drawable.share_kakao_skin_flat),
	WHATSAPP("com.whatsapp", "stw", "whatsappbutton", R.drawable.share_whatsapp_skin_flat),
	
	/**
	 * The only entry built with the eight-argument constructor: it carries a version name and an
	 * intent action, which ShareUtils.updateLinePlayIntent reads; all other entries keep both
	 * null.
	 */
	LINEPLAY("jp.quatenex.lineplay.android", "stn", "lineplaybutton", R.drawable.share_lineplay,
			"2.4.9.0.29", "jp.quatenex.lineplay.android.SEND", 0, 0)
	;

	public String packageName;
	public String supportVersionName;
	public String intentActionName;
	public String nstatArea;
	public String nstatItem;
	public int iconResourceId;
	public int tuneImageEventId;
	public int tuneVideoEventId;
	
	/**
	 * Covers every constant, not only those in the country lists; a duplicated package name would
	 * keep the later constant's icon.
	 */
	public static Map<String, Integer> iconResMap = new HashMap<String, Integer>();
	
	/**
	 * Reassigned by refresh(), not changed in place, so a reference a caller already holds keeps
	 * the old list.
	 */
	public static List<FixedShareableSNS> effectiveValues = new ArrayList<FixedShareableSNS>();
	public static List<FixedShareableSNS> effectiveVideoValues = new ArrayList<FixedShareableSNS>();
	
	static {
		for(FixedShareableSNS temp : values()) {
			iconResMap.put(temp.packageName, temp.iconResourceId);
		}
		
		refresh();
	}
	
	public static void refresh() {
		String country = SuffixedUrlBuilder.getCountry();
		effectiveValues = CountryImageAppPriority.getPriorityList(country);
		effectiveVideoValues = CountryVideoPriority.getPriorityList(country);
	}
	
	private FixedShareableSNS(String packageName, String nstatArea, String nstatItem, int iconResourceId) {
		this(packageName, nstatArea, nstatItem, iconResourceId, null, null, 0, 0);
	}
	
	private FixedShareableSNS(String packageName, String nstatArea, String nstatItem,
			int iconResourceId, int tuneImageEventId, int tuneVideoEventId) {
		this(packageName, nstatArea, nstatItem, iconResourceId, null, null,
				tuneImageEventId, tuneVideoEventId);
	}
	
	private FixedShareableSNS(String packageName, String nstatArea, String nstatItem,
			int iconResourceId, String supportVersionName, String intentActionName,
			int tuneImageEventId, int tuneVideoEventId) {
		this.packageName = packageName;
        this.supportVersionName = supportVersionName;
        this.intentActionName = intentActionName;
        this.nstatArea = nstatArea;
        this.nstatItem = nstatItem;
        this.iconResourceId = iconResourceId;
        this.tuneImageEventId = tuneImageEventId;
        this.tuneVideoEventId = tuneVideoEventId;
	}
	
	/**
	 * Splits both names on non-digit characters and compares the numbers left to right, and the
	 * first differing pair decides. Example: supported 2.4.9.0.29 against installed 2.5.0 gives
	 * [2,4,9,0,29] and [2,5,0]; at index 1, 4 < 5, so the result is true. If every shared position
	 * is equal, as with installed 2.4.9, the loop ends and the result is true. Identical strings
	 * skip the comparison and return true.
	 */
	public boolean isSupportVersion(final String installVersionName) {
        try {
            if(!supportVersionName.equals(installVersionName)) {
                String regex = "\\D";
                String[] supportNameSplit = supportVersionName.split(regex);
                String[] currentNameSplit = installVersionName.split(regex);
                int[] supportVersionNumber = new int[supportNameSplit.length];
                int[] currentVersionNumber = new int[currentNameSplit.length];

                for (int index = 0; index < supportNameSplit.length; index++) {
                    supportVersionNumber[index] = Integer.parseInt(supportNameSplit[index]);
                }
                for (int index = 0; index < currentNameSplit.length; index++) {
                    currentVersionNumber[index] = Integer.parseInt(currentNameSplit[index]);
                }
                
                int shortVersionLength = Math.min(supportNameSplit.length, currentNameSplit.length);

                for (int index = 0; index < shortVersionLength; index++) {
                    if (supportVersionNumber[index] > currentVersionNumber[index]) {
                        // Installed version is older than the supported one
                        return false;
                    } else if (supportVersionNumber[index] < currentVersionNumber[index]) {
                        // Installed version is newer than the supported one
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        	e.printStackTrace();
            return false;
        }
        return true;
    }
	
	/**
	 * Matches on package name only and ignores the label.
	 */
	public boolean isEquals(final AppInfo another) {
		return another.packageName.equals(packageName);
	}
	
    /**
     * IMAGE searches the image list and every other type searches the video list. Returns null
     * when the package is not in that list, even if it belongs to a constant, and appPackage must
     * not be null.
     */
    public static FixedShareableSNS getFixedShareableSNS(final ShareType shareType, final String appPackage) {
    	List<FixedShareableSNS> list;
    	
    	if (shareType == ShareType.IMAGE) {
    		list = effectiveValues;
    	} else {
    		list = effectiveVideoValues;
    	}
    	
    	for (FixedShareableSNS fixedShareableSNS : list) {
            if(appPackage.equals(fixedShareableSNS.packageName)) {
                return fixedShareableSNS;
            }
        }
        return null;
    }
    
    /**
     * Returns a new list in image-priority order, so callers may change it; only the image list is
     * read.
     */
    public static ArrayList<String> getListOfFixedShareableSNS() {
        ArrayList<String> packageNameArrayList = new ArrayList<String>();
        for (FixedShareableSNS fixedShareableSNS : effectiveValues) {
        	packageNameArrayList.add(fixedShareableSNS.packageName);
        }
        return packageNameArrayList;
    }
}
