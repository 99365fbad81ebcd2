/*
 * Describes one entry of a share list: either an app target with its AppInfo and an optional fixed
 * icon, or a SAVE, MORE or SETTING action with a built-in icon. Each entry is paired with a
 * StyleGuide for drawing. Shared instances for the LINE package and the three actions are created
 * once as constants.
 */
package jp.quatenex.linecamera.android.share.model;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;

public class ShareItem {
	public static final ShareItem LINE = new ShareItem(
			new AppInfo(IgnoredPackageTable.LINE.packageName, "LINE"),
			R.drawable.share_line_skin_flat);
	
	public static final ShareItem SAVE = new ShareItem(Type.SAVE);
	public static final ShareItem MORE = new ShareItem(Type.MORE);
	public static final ShareItem SETTING = new ShareItem(Type.SETTING);

	private final AppInfo appInfo;
	private final Type type;
	private final int drawableId;
	private StyleGuide styleGuide = StyleGuide.SIMPLE_ALPHA;
	
	public ShareItem(AppInfo appInfo, int drawableId) {
		this.type = Type.APP;
		this.appInfo = appInfo;
		this.drawableId = drawableId;
		
		// Apps with a fixed icon get FG02_01, except the LINEPLAY package, which keeps
		// SIMPLE_ALPHA just as apps with drawableId 0 do.
		if (drawableId != 0 && !FixedShareableSNS.LINEPLAY.packageName.equals(appInfo.packageName)) {
			this.styleGuide = StyleGuide.FG02_01;
		}
	}
	
	/**
	 * appInfo is always null here. Passing APP yields drawableId 0 and the default SIMPLE_ALPHA,
	 * and the default branch assigns the final field so it is set on every path.
	 */
	public ShareItem(Type type) {
		this.type = type;
		switch (type) {
		case APP:
			this.drawableId = 0;
			break;
		case SAVE:
			this.styleGuide = StyleGuide.P1_01;
			this.drawableId = R.drawable.share_download_skin_flat;
			break;
		case MORE:
			this.styleGuide = StyleGuide.FG02_01;
			this.drawableId = R.drawable.share_more_skin_flat;
			break;
		case SETTING:
			this.styleGuide = StyleGuide.FG02_01;
			this.drawableId = R.drawable.share_setting_icon_skin_flat;
			break;
		default:
			this.drawableId = 0;
		}
		this.appInfo = null;
	}

	public boolean isApp() {
		return type == Type.APP;
	}
	
	public boolean isFixedIcon() {
		return drawableId != 0;
	}
	
	public StyleGuide getStyleGuide() {
		return styleGuide;
	}
	
	public AppInfo getAppInfo() {
		return appInfo;
	}
	
	public Type getType() {
		return type;
	}

	public int getDrawableId() {
		return drawableId;
	}

	public enum Type {
		APP, SAVE, MORE, SETTING
	}
}
