/*
 * Fills a vertical LinearLayout with rows of share targets, each an icon above a label, that start
 * a share intent when tapped. The constructor first works out how many items fit in a row and the
 * side margin that centers them, then fills the layout. When the owner is LineGalleryActivity, the
 * targets are every activity that accepts the share intent; otherwise they come from the fixed
 * LINE item and ShareAppLoader. Full rows are added as they fill, the last row is padded with
 * blank items, and that last row gets extra bottom padding.
 */
package jp.quatenex.linecamera.android.share.controller;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.common.android.utils.util.DeviceUtils;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.LineGalleryActivity;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.share.helper.ShareAppLoader;
import jp.quatenex.linecamera.android.share.model.AppInfo;
import jp.quatenex.linecamera.android.share.model.ShareItem;
import jp.quatenex.linecamera.android.share.model.ShareType;
import jp.quatenex.linecamera.android.share.model.UriHolder;
import jp.quatenex.linecamera.android.share.util.ShareUtils;

public class ShareMoreController {

	private static final int DEFAULT_SUB_ITEM_COUNT = 3;
	
	private ArrayList<UriHolder> uriHolder;
	private final int subItemCount;
	private final int rowSideMargin;
	
	private final Activity owner;
	private LinearLayout iconLayout;
	private final ShareType shareType;

	public ShareMoreController(Activity owner, View rootView, ArrayList<UriHolder> uriHolder, ShareType shareType) {
		this.owner = owner;
		this.uriHolder = uriHolder;
		iconLayout = (LinearLayout)rootView.findViewById(R.id.photoend_share_icon_layout);
		this.shareType = shareType;

		//レイアウト系の計算
		int	padding = GraphicUtils.dipsToPixels(27);
		int	subItemSize = GraphicUtils.dipsToPixels(103);
		// At least three items per row. For example, if 27 and 103 dip come out as 81 and 309 px
		// on a 1080 px wide display, floor(999 / 309) = 3 items and the margin is (1080 − 927) / 2
		// = 76.
		subItemCount = Math.max((int) Math.floor((double)(DeviceUtils.getDisplayWidth() - padding) / subItemSize), DEFAULT_SUB_ITEM_COUNT);
		rowSideMargin = (DeviceUtils.getDisplayWidth() - subItemCount * subItemSize)/ 2;
		
		//初期処理(端末にインストールされているアプリを表示等)
		if(owner instanceof LineGalleryActivity){
			initAll();
		} else {
			init();
		}
	}
	
	
	private void init() {

        //初期化
		int count = 0;
		LinearLayout shareRow = inflateShareRow();
		
        ShareAppLoader.ShareApps apps = ShareAppLoader.instance().load(shareType);

		// Order shown: the LINE item first, then the loader's selected apps, then its deselected
		// ones.
		ArrayList<AppInfo>	appList = new ArrayList<AppInfo>();
		appList.add(ShareItem.LINE.getAppInfo());
		appList.addAll(apps.selectedList);
		appList.addAll(apps.deselectedList);
		for (final AppInfo appInfo : appList) {
			//カメラとのパッケージ名と同じ相手は除外
			if(!appInfo.packageName.equals("jp.quatenex.linecamera.android")){
				count++;
				//アイコン＋テキストのアイテムを1つ追加する
				View rowSubItem = inflateRowSubItem();
				
				//アイコンの設定
				ImageView imageView = (ImageView) rowSubItem.findViewById(R.id.photoend_share_item_image);
				int padding = GraphicUtils.dipsToPixels(6F);
				imageView.setPadding(padding, padding, padding, padding);
				if("jp.quatenex.line.android".equals(appInfo.packageName)){
					imageView.setImageResource(R.drawable.share_line_green_skin_flat);
				} else {
					imageView.setImageDrawable(ShareAppLoader.instance().getAppIconDrawable(appInfo.packageName));
				}
				ResType.IMAGE.apply(imageView, Option.DEEPCOPY, new StyleGuide[]{StyleGuide.SIMPLE_ALPHA});
				//テキストの設定
				TextView textView = (TextView)rowSubItem.findViewById(R.id.photoend_share_item_text);
				textView.setText(appInfo.label);
				//クリックイベントの設定
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final Intent intent = ShareUtils.makeShareIntent(shareType, uriHolder, appInfo.packageName);
						ShareUtils.startShareIntent(owner, shareType, intent);
					}
				});
				//アイテムの追加
				shareRow.addView(rowSubItem);

                //次のアイテムへ
				 if(count == subItemCount){
					 //レイアウトの追加
					 iconLayout.addView(shareRow);
					 //次のレイアウトを作成
					 shareRow = inflateShareRow();
					 count = 0;
				 }
			}
		}
		
		// A partial last row gets blank sub items, each with weight 1, so its icons keep the same
		// width as those in full rows.
		if(count != 0){
			//必要な数だけSpaceを入れる
			for(int emptyCount = count; emptyCount < subItemCount; emptyCount++ ){
				shareRow.addView(inflateRowSubItem());
			}
			iconLayout.addView(shareRow);
		}
		
		//最後の一つは下にSpaceを開ける
		iconLayout.getChildAt(iconLayout.getChildCount()-1).setPadding(rowSideMargin, 0, rowSideMargin, GraphicUtils.dipsToPixels(6F)) ;
	}

	/** 
	 * 端末にインストールしているすべてのアプリを対象とするバージョン
	 */
	private void initAll() {

		//初期化
		int count = 0;
		LinearLayout shareRow = inflateShareRow();
        // A null package gives a share intent that is not tied to one app, so the query returns
        // every activity that can handle it.
        Intent intent = ShareUtils.makeShareIntent(shareType, uriHolder, null);
		List<ResolveInfo> appList = owner.getPackageManager().queryIntentActivities(intent, 0);
		for(final ResolveInfo resolveInfo : appList){
			final String packageName =  resolveInfo.activityInfo.packageName;
			//カメラとのパッケージ名と同じ相手は除外
			if(!packageName.equals("jp.quatenex.linecamera.android")){
				count++;
				
				//アイコン＋テキストのアイテムを1つ追加する
				View rowSubItem = inflateRowSubItem();
				
				//アイコンの設定
				ImageView imageView = (ImageView) rowSubItem.findViewById(R.id.photoend_share_item_image);
				int padding = GraphicUtils.dipsToPixels(6F);
				imageView.setPadding(padding, padding, padding, padding);
				imageView.setImageDrawable(resolveInfo.loadIcon(owner.getPackageManager()));
				ResType.IMAGE.apply(imageView, Option.DEEPCOPY, new StyleGuide[]{StyleGuide.SIMPLE_ALPHA});		
				
				//テキストの設定
				TextView textView = (TextView)rowSubItem.findViewById(R.id.photoend_share_item_text);
				textView.setText(resolveInfo.loadLabel(owner.getPackageManager()));
				
				//クリックイベントの設定
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        Intent intent = ShareUtils.makeShareIntent(shareType, uriHolder, packageName);
                        // Names the exact activity that was listed, so the share goes to it rather
                        // than to another activity of the same package.
                        intent.setClassName(packageName, resolveInfo.activityInfo.name);
                        ShareUtils.startShareIntent(owner, shareType, intent);
					}
				});
				
				
				//アイテムの追加
				shareRow.addView(rowSubItem);
                
                //次のアイテムへ
				if(count == subItemCount){
					 iconLayout.addView(shareRow);
					 shareRow = inflateShareRow();
					 count = 0;
				}
			}
		}
		
		//必要な数だけSpaceを入れる
		if(count != 0){
			for(int emptyCount = count; emptyCount < subItemCount; emptyCount++ ){
				shareRow.addView(inflateRowSubItem());
			}
			iconLayout.addView(shareRow);
		}
		//最後の一つは下にスペースを開ける (no row when no app takes this share, e.g. several photos)
		if (iconLayout.getChildCount() > 0) {
			iconLayout.getChildAt(iconLayout.getChildCount()-1).setPadding(rowSideMargin, 0, rowSideMargin, GraphicUtils.dipsToPixels(6F)) ;
		}
	}
	
	private View inflateRowSubItem() {
		// Inflated against iconLayout for its layout params but not attached. Weight 1 splits the
		// row width evenly among its items.
		View rowSubItem = LayoutInflater.from(owner).inflate(R.layout.photoend_share_sub_item, iconLayout, false);
		((LinearLayout.LayoutParams) rowSubItem.getLayoutParams()).weight = 1;
		return rowSubItem;
	}
	
	private LinearLayout inflateShareRow() {
		// Each row is horizontal and padded by the centering margin on both sides.
		LinearLayout shareRow = new LinearLayout(owner);
		shareRow.setOrientation(LinearLayout.HORIZONTAL);
		shareRow.setPadding(rowSideMargin, 0, rowSideMargin, 0);
		return shareRow;
	}

}
