/*
 * Shows a row of share icons for one image or one video, as a RecyclerView adapter. init() fills a
 * list of ShareItems and must run before binding; each bound icon gets a click handler chosen by
 * the item's type. Image shares start a share intent at once with the stored URI. Video shares
 * first ask the VideoShareCallback whether the video is ready; if not, the item is flagged
 * pending, every icon is disabled on rebind, and the item goes to the callback. onClick(ShareItem)
 * then clears the flags and runs the APP or MORE action. The more button adds ShareMoreFragment to
 * the activity's container.
 */
package jp.quatenex.linecamera.android.share.activity;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.share.Fragment.ShareMoreFragment;
import jp.quatenex.linecamera.android.share.helper.ShareAppLoader;
import jp.quatenex.linecamera.android.share.model.AppInfo;
import jp.quatenex.linecamera.android.share.model.FixedShareableSNS;
import jp.quatenex.linecamera.android.share.model.ShareItem;
import jp.quatenex.linecamera.android.share.model.ShareType;
import jp.quatenex.linecamera.android.share.model.UriHolder;
import jp.quatenex.linecamera.android.share.util.ShareUtils;

public class ShareAdapter extends RecyclerView.Adapter<ShareAdapter.ViewHolder> {
	/**
	 * Passed to startActivityForResult when the settings icon opens ShareSendToEditActivity, so
	 * the owner activity can tell that result apart.
	 */
	public static final int REQUEST_CODE_SEND_TO_EDIT = 16;

	static public final LogObject LOG = new LogObject("ShareAdapter");
	
	/**
	 * Stays an empty immutable list until init() replaces it, so getItemCount is 0 before init.
	 */
	private List<ShareItem> shareItems = Collections.emptyList();
	
	final private FragmentActivity owner;
	private ShareMoreFragment shareMoreFragment;
	private UriHolder uri;
	private final VideoShareCallback callback;
    private final ShareType shareType;

    /**
     * One flag per position in shareItems, set by pendingClick and reset by clearPending; it is
     * null until init runs.
     */
    private boolean[] pendingArray;
	
	/**
	 * A null callback is replaced with VideoShareCallback.NULL so later calls need no null checks;
	 * NULL never reports ready and returns a null URI.
	 */
	private ShareAdapter(FragmentActivity owner, UriHolder uri, ShareType shareType, VideoShareCallback callback) {
		this.owner = owner;
		this.uri = uri;
        this.shareType = shareType;
        if(callback == null) {
            this.callback = VideoShareCallback.NULL;
        } else {
            this.callback = callback;
        }
	}

    /**
     * 画像共有
     * @param owner
     * @param uri
     * @return
     */
    public static ShareAdapter newImageInstance(FragmentActivity owner, Uri uri) {
        // Uses the IMAGE type with no callback, so getUri returns this stored holder.
        return new ShareAdapter(owner, new UriHolder(uri));
    }

    /**
     * 動画共有
     * @param owner
     * @param callback
     * @return
     */
    public static ShareAdapter newVideoInstance(FragmentActivity owner, VideoShareCallback callback) {
        // Stores no URI: getUri and onClickVideoApp read it from the callback at click time.
        return new ShareAdapter(owner, null, ShareType.VIDEO, callback);
    }

    /**
     * 画像共有
     * @param owner
     * @param uri
     */
    private ShareAdapter(FragmentActivity owner, UriHolder uri) {
        this(owner, uri, ShareType.IMAGE, null);
    }

	public void init() {
		init(false);
	}
	/**
	 * アイテムの初期化
	 */
	public void init(boolean visibleSaveButton) {
		HandyProfiler profiler = new HandyProfiler(LOG);
		try {
			// A fresh list on each call, so calling init again rebuilds the items instead of
			// appending to them.
			shareItems = new ArrayList<ShareItem>();
			if(visibleSaveButton) {
				shareItems.add(ShareItem.SAVE);
			}
			shareItems.add(ShareItem.LINE);
            ShareAppLoader.ShareApps shareApps = ShareAppLoader.instance().load(shareType);
			for(AppInfo app : shareApps.selectedList) {
				// Packages with no entry in iconResMap are stored with 0.
				Integer iconResId = FixedShareableSNS.iconResMap.get(app.packageName);
				shareItems.add(new ShareItem(app, iconResId == null ? 0 : iconResId));
			}
			shareItems.add(ShareItem.MORE);
            if(shareType == ShareType.IMAGE) {
                shareItems.add(ShareItem.SETTING);
            }
			// Sized after every add so each position has a flag; a rebuild also drops any earlier
			// pending state.
			pendingArray = new boolean[shareItems.size()];
			
			notifyDataSetChanged();
			
		} catch (Exception e) {
			// A failure is logged and leaves the list as far as it was filled, without the notify;
			// the profiler line still runs.
			LOG.error(e);
		}
		profiler.tockWithDebug("setDynamicShareToLayout");
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View root = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.share_item, parent, false);
		return new ViewHolder(root);
	}
	
	@Override
	public void onBindViewHolder(final ViewHolder holder, final int position) {
		final ShareItem shareItem = shareItems.get(position);
		// Holders are recycled and pendingClick may have hidden this icon, so the enabled state
		// and visibility are reset on every bind.
		holder.icon.setEnabled(true);
		holder.icon.setVisibility(View.VISIBLE);

		//アイコンの設定
		if(shareItem.isFixedIcon()) {
			holder.icon.setImageResource(shareItem.getDrawableId());
		} else {
			holder.icon.setImageDrawable(
					ShareAppLoader.instance().getAppIconDrawable(shareItem.getAppInfo().packageName));
		}
		//クリックイベントの設定
		switch (shareItem.getType()) {
			case APP:
				final AppInfo item = shareItem.getAppInfo();
				holder.icon.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
                        // For video, a click before the callback is ready only flags the item;
                        // once ready, it starts the video share directly. The return skips the
                        // image path and its event.
                        if(shareType == ShareType.VIDEO) {
                            if(!callback.isReadyForShare()) {
                                pendingClick(position, holder, shareItem);
                            } else {
                                onClickVideoApp(item);
                            }
                            return;
                        }
						ShareAppLoader.instance().sendEventIfNessary(shareType, item.packageName);
						final Intent intent = ShareUtils.makeShareIntent(shareType, getUri(),
								item.packageName);
						ShareUtils.startShareIntent(owner, shareType, intent);
					}
				});
				break;
            case SETTING:
                holder.icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        NStatHelper.sendEvent(ShareUtils.getAreaCodePrefix(shareType) + "mnu", "setting");
                        Intent intent = new Intent(owner, ShareSendToEditActivity.class);
                        owner.startActivityForResult(intent, REQUEST_CODE_SEND_TO_EDIT);
                    }
                });
                break;
			case SAVE:
				// When ready, the listener is set and the switch ends, so setEnabled and the skin
				// still apply. Otherwise control falls through into the MORE case.
				if(callback.isReadyForShare()) {
					// When ready, a save click still goes through pendingClick, so the callback
					// receives the SAVE item.
					holder.icon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							pendingClick(position, holder, shareItem);
						}
					});
					break;
				}
			case MORE:
				holder.icon.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
                        // Image clicks go straight to onClick; video clicks do so only once the
                        // callback is ready.
                        if(shareType == ShareType.VIDEO) {
                            if(!callback.isReadyForShare()) {
                                pendingClick(position, holder, shareItem);
                                return;
                            }
                        }
                        ShareAdapter.this.onClick(shareItem);
					}
				});
				break;
			default:
				break;
		}
		// A single pending flag at any position disables every icon bound after it.
		holder.icon.setEnabled(!isPending());
		
		//実行時リソースの適用
		ResType.IMAGE.apply(holder.icon, Option.DEFAULT, new StyleGuide[]{shareItem.getStyleGuide()});
	}

	public boolean isPending() {
		for(boolean pending : pendingArray) {
			if(pending) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The flag is set and a rebind is requested before this icon is hidden. The rebind's
	 * onBindViewHolder makes it visible again and disables all icons. The callback is notified
	 * last.
	 */
	private void pendingClick(int position, ViewHolder holder, ShareItem item) {
		pendingArray[position] = true;
		notifyDataSetChanged();

		holder.icon.setVisibility(View.INVISIBLE);
		callback.onShareItemClicked(item);
	}

	public void clearPending() {
		// Sized by getItemCount, so after init it matches shareItems again.
		pendingArray = new boolean[this.getItemCount()];
	}

	/**
	 * Types other than APP and MORE only clear the flags. APP always takes the video path,
	 * whatever shareType is.
	 */
	public void onClick(ShareItem item) {
		clearPending();
		switch (item.getType()) {
			case APP :
				onClickVideoApp(item.getAppInfo());
				break;
			case MORE :
				onClickMore();
				break;
		}
	}

    private UriHolder getUri() {
        // For video this can be null while the callback is VideoShareCallback.NULL.
        return shareType == ShareType.IMAGE ? uri : callback.getUri();
    }

	public void onClickVideoApp(AppInfo item) {
		ShareUtils.startVideoShareActivity(owner, callback.getUri(), item.packageName);
	}


	/** その他ボタンを押したとき */
	public void onClickMore() {
		FragmentManager fm = owner.getSupportFragmentManager();
		// The tag lookup keeps a second copy from being added while one is showing; in that case
		// the click does nothing.
		Fragment f = fm.findFragmentByTag("ShareMoreFragment");
		if(f == null) {
			NStatHelper.sendEvent(ShareUtils.getAreaCodePrefix(shareType) + "saa", "anotherappbutton");

			// The fragment is kept across clicks, but its URI is set again each time so it matches
			// the current getUri().
			if(shareMoreFragment == null) {
				shareMoreFragment = ShareMoreFragment.newInstance(shareType);
			}
			shareMoreFragment.setUriHolder(getUri());
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.share_fragment_container,
					shareMoreFragment, "ShareMoreFragment");
			ft.addToBackStack("ShareMoreFragment");
			// The back stack entry lets Back remove the fragment. commitAllowingStateLoss commits
			// even after the activity has saved its state, where commit() would throw.
			ft.commitAllowingStateLoss();
		}
	}
	
	@Override
	public int getItemCount() {
		return shareItems.size();
	}
	
	public static class ViewHolder extends RecyclerView.ViewHolder {

		ImageView icon;
		
		public ViewHolder(View itemView) {
			super(itemView);
			icon = (ImageView) itemView.findViewById(R.id.share_item_icon);
		}
		
	}

    public interface VideoShareCallback {
        /**
         * The no-op callback used when none is given.
         */
        public VideoShareCallback NULL = new VideoShareCallback() {
            @Override public void onShareItemClicked(ShareItem item) {
            }
            @Override
            public boolean isReadyForShare() {
                return false;
            }
            @Override
            public UriHolder getUri() {
                return null;
            }
        };
        public void onShareItemClicked(ShareItem item);
        public boolean isReadyForShare();
        public UriHolder getUri();
    }
}
