/*
 * Shows the photos of one media bucket as a grid and handles what the user does with them. Taps
 * open a photo with a zoom animation, multi-select mode offers share, collage and delete, and a
 * popup changes the sort order. onCreateView reads the arguments, builds the views, creates the
 * adapter in initListView and only then calls loadPhoto, which needs that adapter to take the
 * MediaSet from the GalleryModel singleton. A scroll listener keeps a sticky date header in step
 * with the first visible row. The scroll position is saved on pause and restored once in
 * onActivityCreated, and a ZoomAnimationCtrl plus a bitmap in GalleryPrivateCache, both shared
 * with LineGalleryActivity, carry the photo between the open and close animations.
 */
package jp.quatenex.linecamera.android.gallery.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.andraskindler.quickscroll.QuickScroll;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.quatenex.android.commons.nstat.NstatFactory;
import jp.quatenex.common.android.utils.helper.EndAnimatorListener;
import jp.quatenex.common.android.utils.util.DeviceUtils;
import jp.quatenex.common.android.utils.util.GraphicUtils;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.EditActivity;
import jp.quatenex.linecamera.android.activity.LineGalleryActivity;
import jp.quatenex.linecamera.android.activity.fragment.LoggingV4Fragment;
import jp.quatenex.linecamera.android.activity.param.CameraParam;
import jp.quatenex.linecamera.android.activity.param.EditParam;
import jp.quatenex.linecamera.android.common.helper.AdmobPreloader;
import jp.quatenex.linecamera.android.common.helper.EventDisabler;
import jp.quatenex.linecamera.android.common.helper.GlideHelper;
import jp.quatenex.linecamera.android.common.helper.SimpleAnimationHelper;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.preference.GalleryPreference;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.util.BusHolder;
import jp.quatenex.linecamera.android.common.widget.PaddingAnimatableImageView;
import jp.quatenex.linecamera.android.edit.model.PhotoInputType;
import jp.quatenex.linecamera.android.edit.model.Size;
import jp.quatenex.linecamera.android.gallery.adapter.PhotoListAdapter;
import jp.quatenex.linecamera.android.gallery.animation.GalleryPrivateCache;
import jp.quatenex.linecamera.android.gallery.animation.ZoomAnimationCtrl;
import jp.quatenex.linecamera.android.gallery.attribute.Refreshable;
import jp.quatenex.linecamera.android.gallery.enums.GalleryType;
import jp.quatenex.linecamera.android.gallery.enums.SortType;
import jp.quatenex.linecamera.android.gallery.helper.ScrollPositionPreferencesHelper;
import jp.quatenex.linecamera.android.gallery.media.ImageFacade;
import jp.quatenex.linecamera.android.gallery.media.MediaItem;
import jp.quatenex.linecamera.android.gallery.media.MediaSet;
import jp.quatenex.linecamera.android.gallery.model.GalleryModel;
import jp.quatenex.linecamera.android.gallery.model.GalleryPosition;
import jp.quatenex.linecamera.android.gallery.util.DateUtils;
import jp.quatenex.linecamera.android.gallery.view.ActionItem;
import jp.quatenex.linecamera.android.gallery.view.HeaderViewHolder;
import jp.quatenex.linecamera.android.gallery.view.QuickAction;
import jp.quatenex.linecamera.android.share.Fragment.ShareMoreFragment;
import jp.quatenex.linecamera.android.share.model.ShareType;
import jp.quatenex.linecamera.android.share.model.UriHolder;

import junit.framework.Assert;

public class PhotoListFragment extends LoggingV4Fragment implements PhotoListAdapter.OnPhotoGridClickListener, Refreshable {
	private View view;
	private FrameLayout emptyLayout;
	private FrameLayout filterLayoutTop;
	
	private QuickAction quickAction;
	/**
	 * Area code passed to every NstatFactory.click call in this class; it is public, so other
	 * classes can read it.
	 */
	public static final String NCLICK_AREA_GALLERY = "agy";
	private static final String NCLICK_ITEM_PHOTO_SELECT = "photoselectinlist";
	
	private RecyclerView listview;
	private QuickScroll quickscroll;
	private PhotoListAdapter adapter;

	/**
	 * Reused by the scroll listener's posted runnables to turn a header date string into the
	 * relative date shown in the sticky header.
	 */
	private final Calendar calendar = Calendar.getInstance();
	
	private long bucketId;
	private GridLayoutManager layoutManager;
	private SortType sortType;
	
	private ImageButton selectMode;
	private View deleteTopLayout;
	private View deleteBottomLayout;
	private TextView deleteTitle;
	private ImageView shareButton;
	private ImageView collageButton;
	private ImageView deleteButton;
	private ImageView sortIcon;
	private ShareMoreFragment shareMoreFragment;
	/**
	 * Items picked in select mode. The same list instance is handed to the adapter and to the
	 * delete dialog, and onSaveInstanceState saves it when it is not empty.
	 */
	private ArrayList<MediaItem> selectedList = new ArrayList<MediaItem>();
	private GalleryType galleryType;
	private static final String KEY_SELECTED_ITEM = "PhotoListFragment.KEY_SELECTED_ITEM";

	private HeaderViewHolder filterWrapper;
	/**
	 * A header key equal to this string is shown with the gallery_not_available text instead of a
	 * relative date.
	 */
	private static final String NOT_AVAILABLE_DATE = "1970.01.01"; 

	/**
	 * Time in epoch milliseconds before which isTouchBlocked rejects taps; BLOCK_DURATION (ms) is
	 * added to the time of each accepted tap.
	 */
	private long blockTime;
	private final int BLOCK_DURATION = 300;

	/**
	 * A value of -1 means no saved scroll position, so setListScrollPositionIfFirstTime does not
	 * scroll.
	 */
	private int topPosition = -1;
	private int topOffset;
	private boolean isTopPositionUpdated;
	private ScrollPositionPreferencesHelper scrollPositionPreferencesHelper;
	private ZoomAnimationCtrl zoomAnimationCtrl;
	private EventDisabler eventDisabler;
	private PaddingAnimatableImageView animationView;

	private Size thumbSize;
	
	private boolean admobEnabled;
	private boolean isHideExtraButton;
	private boolean isFromCamera;
	
	private MediaSet mediaSet;
	private String bucketName;
	private boolean isImageOnly;
	private static final int DEFAULT_COUNT_IN_ROW = 3;	
	/**
	 * Number of grid columns. initListView sets it, and the span lookup and the item decoration
	 * both read it.
	 */
	int itemCountInRow;
	
	private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		// Time of the last header refresh. onScrolled refreshes the header only when 400 ms or
		// more have passed since then, which limits work during a fast fling.
		private long lastUpdateItem = 0;
		
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
			final int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
			
			// With ads enabled and position 0 at the top of the list, the sticky header is hidden
			// rather than updated.
			if (admobEnabled && firstVisibleItem == 0 && filterLayoutTop != null) {
				filterLayoutTop.setVisibility(View.GONE);
			} else {
				if (System.currentTimeMillis() - lastUpdateItem >= 400) {
					updateFilterArea(firstVisibleItem);
				}
			}
		}
		
		// Posts to the list so the lookup runs after the pending layout pass. It then finds the
		// header line at or above firstVisibleItem and shows that header's date and photo count in
		// filterLayoutTop.
		private void updateFilterArea(final int firstVisibleItem) {
			if (mediaSet == null || adapter == null) {
				return;
			}

			listview.post(new Runnable() {
				@Override
				public void run() {
					HashMap<Integer,String> headerLineInfo = adapter.getHeaderDateInfo();
					if (headerLineInfo == null || mediaSet == null || mediaSet.mHeaderInfo == null) {
						return;
					}

					// An empty set hides the header and returns before lastUpdateItem is set, so
					// the next scroll event is not throttled.
					if (mediaSet.size() == 0) {
						filterLayoutTop.setVisibility(View.GONE);
					} else {
						int position = getHeaderPosition(headerLineInfo, firstVisibleItem);
						String date = headerLineInfo.get(position);
						// A date that is not in mediaSet.mHeaderInfo leaves the header as it was;
						// lastUpdateItem is still refreshed below.
						if (mediaSet.mHeaderInfo.containsKey(date)) {
							try {
								filterLayoutTop.setVisibility(View.VISIBLE);
								calendar.setTime(DateUtils.parseStringToDate(date));

								if (date.equals(NOT_AVAILABLE_DATE)) {
									filterWrapper.date.setText(R.string.gallery_not_available);
									filterWrapper.date.invalidate();
								} else {
									filterWrapper.date.setText(DateUtils.getRelativeDateString(calendar));
								}
								
								// The count is looked up by the date's millisecond value. A
								// missing entry unboxes null and throws, and the catch below
								// swallows that and leaves the old count text.
								long time = DateUtils.parseStringToDate(date).getTime();		
								int count = adapter.getHeaderCountInfo().get(time);										
								
								filterWrapper.count.setText(String.format(getContext().getString(R.string.selected_photo), count));
							} catch (Exception ignore) {
								ignore.printStackTrace();
							}
						}
						
						lastUpdateItem = System.currentTimeMillis();
					}
				}
			});
		}
		
		// Walks downward from position to 1 and returns the first key present in the map, or 0 if
		// none is found. Example: with headers at 0, 5 and 12, position 9 gives 5 and position 3
		// gives 0.
		private int getHeaderPosition(HashMap<Integer, String> headerLineInfo, int position) {
			while (position > 0) {
				if (headerLineInfo.containsKey(position)) {
					return position;
				}
				position--;
			}
			return 0;
		}
		
		@Override
		public void onScrollStateChanged(RecyclerView view, int scrollState) {
			super.onScrollStateChanged(view, scrollState);
			if (scrollState == RecyclerView.SCROLL_STATE_IDLE && view != null) {
				updateFilterArea(layoutManager.findFirstVisibleItemPosition());
			}
		}
	}; 
	
	/**
	 * Reads the launch arguments under their literal keys. For the all-photos bucket, the passed
	 * name is replaced by the gallery_camera string.
	 */
	private void initArgs(Bundle args) {
		galleryType = (GalleryType)args.getSerializable("gallaryType");
		isFromCamera = args.getBoolean("gallery.const.isFromCamera", false); 
		isImageOnly = args.getBoolean("gallery.const.isImageOnly");
		bucketId = args.getLong("bucketId");
		bucketName = args.getString("bucketName");
		sortType = (SortType)args.getSerializable("sortType");
		admobEnabled = args.getBoolean("gallery.const.admobEnabled", false);
		isHideExtraButton = args.getBoolean("gallery.const.hideExtraButton");
		if (bucketId == ImageFacade.ENTIRE_PHOTOS_BUCKET_ID) { 
			bucketName = getActivity().getResources().getString(R.string.gallery_camera);
		}
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Order matters: initListView creates the adapter and listview, and loadPhoto then fills
		// them with items. The selection restore that follows needs mediaSet loaded.
		view = inflater.inflate(R.layout.gallery_fragment_folder, container, false);
		initArgs(getArguments());
		initView();
		initListView();
		initTitle();
		loadPhoto();
		// A saved selection is restored only when every saved item is still in the set.
		// setSelectMode(true, false) then shows the bars without animation and keeps the restored
		// list instead of clearing it.
		boolean restored = savedInstanceState != null && savedInstanceState.containsKey(KEY_SELECTED_ITEM); 
		if (restored) {
			ArrayList<MediaItem> selectedList = savedInstanceState.getParcelableArrayList(KEY_SELECTED_ITEM);
			if (mediaSet.containsAll(selectedList)) {
				this.selectedList.addAll(selectedList);
				setSelectMode(true, false);
			}
		}
		
		// Registers for Otto events such as onStatus; onDestroyView unregisters.
		BusHolder.gBus.register(this);
		return view;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When opened from the camera, positions are saved under a separate helper key, and no
		// saved position is restored.
		if (isFromCamera) {
			scrollPositionPreferencesHelper = ScrollPositionPreferencesHelper.PHOTO_LIST_FROM_CAMERA;
		} else{
			scrollPositionPreferencesHelper = ScrollPositionPreferencesHelper.PHOTO_LIST;
			Pair<Integer, Integer> positionPair = scrollPositionPreferencesHelper.getTopPositionAndOffset(getActivity(), String.valueOf(bucketId));
			topPosition = positionPair.first;
			topOffset = positionPair.second;				
			setListScrollPositionIfFirstTime();
		}
		// The controller comes from the activity, so the photo pager and this list share one zoom
		// state (position, content URI, animating flag).
		zoomAnimationCtrl = ((LineGalleryActivity) getActivity()).getZoomAnimationCtrl();
		eventDisabler = new EventDisabler(getActivity());
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing view makes isInited false, so refresh does nothing until the view is created
		// again.
		view = null;
		BusHolder.gBus.unregister(this);
		AdmobPreloader.GALLERY.consume();
	}
	
	private boolean isInited() {
		return view != null;
	}
	
	/**
	 * Builds the on-screen window rectangle of each visible thumbnail, keyed by its position
	 * without headers, for the close animation. Child index is i minus the first visible position;
	 * for example, first=4 and i=6 gives child 2.
	 */
	private Map<Integer, Rect> calcRectMap(int visibleFirstPos, int visibleLastPos) {
		Map<Integer, Rect> rectMap = new HashMap<>();
		int loc[] = new int[2];
		for (int i = visibleFirstPos; i <= visibleLastPos; i++) { 
			if (adapter.getItemViewType(i) == PhotoListAdapter.VIEW_TYPE_GENERAL) {
				View view = listview.getChildAt(i - visibleFirstPos);
				view.getLocationInWindow(loc);
				int pos = adapter.getExceptHeaderPosition(i);
				rectMap.put(pos, new Rect(loc[0], loc[1], loc[0] + view.getWidth(), loc[1] + view.getHeight()));
			}
		}
		return rectMap;
	}
	
	/**
	 * Zooms the open photo back to its grid cell. It does nothing when the controller position is
	 * -1 or when no bitmap is cached for the controller's content URI.
	 */
	public void startCloseAnimation() {
		if (zoomAnimationCtrl.position == -1) {
			return;
		}
		
		final Bitmap resource = GalleryPrivateCache.getBitmap(zoomAnimationCtrl.contentUri);
		if (resource != null) {
			animationView.setImageBitmap(resource);
			animationView.clear();
			animationView.setVisibility(View.VISIBLE);

			final int visibleFirstPos = ((GridLayoutManager)listview.getLayoutManager()).findFirstVisibleItemPosition();
			final int visibleLastPos = ((GridLayoutManager)listview.getLayoutManager()).findLastVisibleItemPosition();
			final Map<Integer, Rect> rectMap = calcRectMap(visibleFirstPos, visibleLastPos);
			final int positionIncludingHeader = adapter.getPositionIncludingHeader(zoomAnimationCtrl.position);
			// True when the target cell is outside the visible range. The posted runnable then
			// scrolls the grid so that cell sits headerHeight (46 dp) below the top before the
			// return rectangle is computed.
			final boolean itemInvisible = (positionIncludingHeader < visibleFirstPos || visibleLastPos < positionIncludingHeader);
			
			// Runs after the current layout pass, so the scroll and rectangle calculations see
			// laid-out children.
			listview.post(new Runnable() {
				
				@Override
				public void run() {
					zoomAnimationCtrl.setIsAnimating(true);
					
					if (itemInvisible) {
						int headerHeight = GraphicUtils.dipsToPixels(46);
						((GridLayoutManager)listview.getLayoutManager()).scrollToPositionWithOffset(positionIncludingHeader, headerHeight);
					}
					zoomAnimationCtrl.computeReturnThumbRect(itemInvisible, rectMap, zoomAnimationCtrl.position, adapter.getPositionByGroup(zoomAnimationCtrl.position));
					final Size adjustedImageSize = zoomAnimationCtrl.adjustImageSizeByScreen(resource.getWidth(), resource.getHeight());
					thumbSize = new Size(resource.getWidth(), resource.getHeight());
					zoomAnimationCtrl.buildZoomOutAnimator(animationView, adjustedImageSize, 0, 250, true, new AnimatorListenerAdapter() {
						@Override
						public void onAnimationStart(Animator animation) {
							eventDisabler.activate();
						}
						
						@Override
						public void onAnimationEnd(Animator animation) {
							// At the end, touch input is re-enabled, the overlay is hidden and the
							// shared controller is reset. The collage gallery also redraws the
							// adapter.
							eventDisabler.deactivate();
							zoomAnimationCtrl.setIsAnimating(false);
							animationView.setVisibility(View.GONE);
							animationView.clearAnimation();
							zoomAnimationCtrl.reset();
							
							if (galleryType == GalleryType.COLLAGE) {
								adapter.notifyDataSetChanged();
							}
						}
					}).start();
				}
			});
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll position each time the fragment pauses, so reopening the same bucket
		// returns to it.
		saveCurrentScrollPosition();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// An empty selection is not saved, so onCreateView sees no key and does not enter select
		// mode.
		if (!selectedList.isEmpty()) {
			outState.putParcelableArrayList(KEY_SELECTED_ITEM, selectedList);
		}
	}
	
	/**
	 * Replaces the adapter's items with the model's set for this bucket. For an empty set the
	 * empty view appears only once the model reports it has loaded, and the list is hidden either
	 * way. For a non-empty set the sticky header starts hidden until the scroll listener shows it.
	 */
	private void loadPhoto() {
		mediaSet = GalleryModel.getInstance().getMediaSet(bucketId, isImageOnly);
		adapter.setOnPhotoGridClickListener(this);
		adapter.setItems(mediaSet);
		if (mediaSet.size() == 0) {
			if (GalleryModel.getInstance().isLoaded()) {
				emptyLayout.setVisibility(View.VISIBLE);
			}
			listview.setVisibility(View.GONE);
		} else {
			emptyLayout.setVisibility(View.GONE);
			listview.setVisibility(View.VISIBLE);
			filterLayoutTop.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Share is disabled whenever the selection holds a video. Collage is enabled only when enable
	 * is true, there are at most 9 items and none is a video; 10 selected photos leave collage
	 * disabled.
	 */
	private void setEnableButtons(boolean enable) {
		shareButton.setEnabled(!hasVideoItem() && enable);
		deleteButton.setEnabled(enable);
		if (enable) {
			collageButton.setEnabled(selectedList.size() > 9 || hasVideoItem() ? false : true);
		} else {
			collageButton.setEnabled(false);
		}
	}

	private boolean hasVideoItem() {
		for (MediaItem mediaItem : selectedList) {
			if (mediaItem.isVideo()) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Accepts the first tap and blocks further taps for BLOCK_DURATION ms. Blocked taps do not
	 * extend the window: a tap at t passes, one at t+100 is rejected, and one at t+300 passes.
	 */
	private boolean isTouchBlocked() {
		long time = System.currentTimeMillis();
		if (time < blockTime) {
			return true;
		}
		blockTime = time + BLOCK_DURATION;
		return false;
	}
	
	private void initView() {
		emptyLayout = (FrameLayout)view.findViewById(R.id.empty_view);
		ImageView emptyImage = (ImageView)emptyLayout.findViewById(R.id.empty_image);
		TextView emptyText = (TextView)emptyLayout.findViewById(R.id.empty_text);
		ImageButton albumButton = (ImageButton)view.findViewById(R.id.gallery_all_photos);
		selectMode = (ImageButton)view.findViewById(R.id.delete_mode_button);
		ImageButton closeButton = (ImageButton)view.findViewById(R.id.close_button);

		emptyText.setText(R.string.gallery_no_photos);

		albumButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				quickAction.dismiss();
				getActivity().onBackPressed();
			}
		});
		
		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((LineGalleryActivity)getActivity()).cancel(new GalleryPosition(bucketId, bucketName));
			}
		});
		
		ResType.IMAGE.apply(emptyImage, Option.DEFAULT, new StyleGuide[]{StyleGuide.FG02_10});
		ResType.IMAGE.apply(albumButton, Option.DEFAULT, new StyleGuide[]{StyleGuide.FG02_01});
		ResType.IMAGE.apply(closeButton, StyleGuide.FG02_01);
		
		// The zoom overlay lives in the activity's layout, above the fragment, and starts hidden.
		animationView = (PaddingAnimatableImageView)getActivity().findViewById(R.id.gallery_animationView);
		animationView.setVisibility(View.GONE);
		
		// The share, collage, delete and title fields are only looked up in the else branch, so
		// they stay null when the extra buttons are hidden.
		if (isHideExtraButton) {
			selectMode.setVisibility(View.INVISIBLE);
		} else {
			selectMode.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					NstatFactory.click(NCLICK_AREA_GALLERY, "multiselect");
					if (!v.isSelected()) {
						setSelectMode(true);
					}
				}
			});
			
			deleteTopLayout = view.findViewById(R.id.gallery_pager_top_delete_layout);
			deleteTitle = (TextView)deleteTopLayout.findViewById(R.id.pager_delete_title);
			deleteBottomLayout = view.findViewById(R.id.gallery_pager_bottom_delete_layout);	
			ImageView deleteLayoutClose = (ImageView) deleteTopLayout.findViewById(R.id.delete_top_close_button);
			shareButton = (ImageView) deleteBottomLayout.findViewById(R.id.pager_bottom_share_button);
			shareButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (isTouchBlocked()) return;
					FragmentManager fm = getActivity().getSupportFragmentManager();
					// A ShareMoreFragment already present under this tag stops a second one from
					// being added.
					if (fm.findFragmentByTag("ShareMoreFragment") != null) return;
					
					ArrayList<UriHolder> uriArrayList = new ArrayList<UriHolder>();
					for (MediaItem item : selectedList) {
						uriArrayList.add(new UriHolder(item.getUri()));
					}
					if (uriArrayList.size() == 0) return;
					NstatFactory.click(NCLICK_AREA_GALLERY, "multiselectshare");
					// One ShareMoreFragment instance is reused across taps; only its URI list is
					// replaced each time.
					if (shareMoreFragment == null) {
						shareMoreFragment = ShareMoreFragment.newInstance(ShareType.IMAGE);
					}
					shareMoreFragment.setUriHolder(uriArrayList);
					FragmentTransaction ft = fm.beginTransaction();
					ft.add(R.id.fragment_container, shareMoreFragment, "ShareMoreFragment");	
					ft.addToBackStack("ShareMoreFragment");
					// The transaction is committed even if the activity has already saved its
					// state; in that case it can be missing after a restore.
					ft.commitAllowingStateLoss();
				}
			}); 
			
			collageButton = (ImageView) deleteBottomLayout.findViewById(R.id.pager_bottom_collage_button);
			collageButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (isTouchBlocked()) return;
					ArrayList<Uri> uriArrayList = new ArrayList<Uri>();
					for (MediaItem item : selectedList) {
						uriArrayList.add(Uri.parse(item.mContentUri));
					}
					if (uriArrayList.size() == 0) return;
					NstatFactory.click(NCLICK_AREA_GALLERY, "multiselectcollage");
					
					// Opens the editor in collage mode with the selected content URIs, then closes
					// the gallery through the activity, passing the current bucket.
					EditParam editParam = new EditParam(new CameraParam());
					editParam.photoInputType = PhotoInputType.COLLAGE; 
					editParam.editMode = EditMode.COLLAGE;
					editParam.collageUriList = uriArrayList;
					
					Intent intent = new Intent(getActivity(), EditActivity.class);
					intent.putExtra("edit", editParam);
					getActivity().startActivity(intent); 
					
					((LineGalleryActivity)getActivity()).cancel(new GalleryPosition(bucketId, bucketName), true);
				}
			});
			
			deleteButton = (ImageView) deleteBottomLayout.findViewById(R.id.pager_bottom_delete_button);
			deleteButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (isTouchBlocked()) return;
					NstatFactory.click(NCLICK_AREA_GALLERY, "multiselectdelete");
					// The delete button stays disabled while the dialog is open; the dismiss
					// listener re-enables the buttons. The second argument tells the dialog
					// whether the set's first item is selected.
					v.setEnabled(false);
					((LineGalleryActivity)getActivity()).showDeleteDialog(selectedList,
							selectedList.contains(mediaSet.getItem(0)),							
							new DialogInterface.OnDismissListener() {
								
								@Override
								public void onDismiss(DialogInterface dialog) {
									setEnableButtons(true);
								}
							});
				}
			});

			deleteLayoutClose.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					NstatFactory.click(NCLICK_AREA_GALLERY, "multiselectcancel");
					setSelectMode(false);
				}
			});

			ResType.IMAGE.apply(deleteLayoutClose, Option.DEFAULT, new StyleGuide[]{StyleGuide.FG02_01});
			ResType.IMAGE.apply(selectMode, Option.DEFAULT, new StyleGuide[]{StyleGuide.FG02_01});
			ResType.IMAGE.apply(deleteButton, Option.DEFAULT, new StyleGuide[]{StyleGuide.FG02_01});
			ResType.IMAGE.apply(shareButton, Option.DEFAULT, new StyleGuide[]{StyleGuide.FG02_01});
			ResType.IMAGE.apply(collageButton, Option.DEFAULT, new StyleGuide[]{StyleGuide.FG02_01});
		}
	}
	
	/**
	 * The select-mode button's selected state is the select-mode flag; before initView has run
	 * this returns false.
	 */
	public boolean isSelectMode() {
		return selectMode == null ? false : selectMode.isSelected();
	}
	
	public void setSelectMode(boolean enable) {
		setSelectMode(enable, true);
	}
	
	/**
	 * The ABOVE rule is cleared first, so the list fills the screen. It is added back once the
	 * bottom bar is shown, after the slide animation when byUser is true. A user action clears the
	 * selection and animates the bars; a restore keeps the selection and shows the bars at once.
	 * Turning select mode off always clears the selection.
	 */
	public void setSelectMode(boolean enable, boolean byUser) {
		final RelativeLayout.LayoutParams listViewLayoutParam = (RelativeLayout.LayoutParams)listview.getLayoutParams();
		listViewLayoutParam.addRule(RelativeLayout.ABOVE, 0);
		
		if (enable) {
			updateSelectUI();
			selectMode.setSelected(true);
			
			if (byUser) {
				selectedList.clear();
				SimpleAnimationHelper.slideShowFromTop(deleteTopLayout, true);
				
				SimpleAnimationHelper.slideShowFromBottom(deleteBottomLayout, true, new EndAnimatorListener() { 
					
					@Override
					public void onAnimationEnd(Animator animation) {
						listViewLayoutParam.addRule(RelativeLayout.ABOVE, R.id.gallery_pager_bottom_delete_layout);
					}
				});
			} else {
				listViewLayoutParam.addRule(RelativeLayout.ABOVE, R.id.gallery_pager_bottom_delete_layout);
				deleteTopLayout.setVisibility(View.VISIBLE);
				deleteBottomLayout.setVisibility(View.VISIBLE);
			}
			
			adapter.setDeleteMode(true);
			adapter.setSelectedList(selectedList);
		} else {
			selectedList.clear();
			selectMode.setSelected(false);
			if (byUser) {
				SimpleAnimationHelper.slideShowFromTop(deleteTopLayout, false);
				SimpleAnimationHelper.slideShowFromBottom(deleteBottomLayout, false);
			} else {
				deleteTopLayout.setVisibility(View.GONE);
				deleteBottomLayout.setVisibility(View.GONE);
			}
			
			adapter.setDeleteMode(false);
		}
		
		adapter.notifyDataSetChanged();
	}

	private void initListView() {
		itemCountInRow = DEFAULT_COUNT_IN_ROW;
		if (DeviceUtils.getDisplayWidth() > GraphicUtils.dipsToPixels(360)) {
			// Adds one column per full 200 dp of width beyond 360 dp. Example at density 1: width
			// 800 px gives (800-360)/200 = 2, so 5 columns; width 540 gives 0, so 3 columns.
			itemCountInRow += (DeviceUtils.getDisplayWidth() - GraphicUtils.dipsToPixels(360)) / GraphicUtils.dipsToPixels(200); 
		}
		
		layoutManager = new GridLayoutManager(getContext(), itemCountInRow);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// thumbnails take one span, every other row type takes the whole row
				return adapter.getItemViewType(position) != PhotoListAdapter.VIEW_TYPE_GENERAL ? itemCountInRow : 1;
			}
		});
		// The adapter starts with an empty MediaSet; loadPhoto supplies the real items later.
		adapter = new PhotoListAdapter(getActivity(), new MediaSet(), galleryType, itemCountInRow, admobEnabled);
		adapter.setOnPhotoGridClickListener(this);
		
		listview = (RecyclerView)view.findViewById(R.id.listView);
		listview.setLayoutManager(layoutManager);
		listview.setAdapter(adapter);
		
		quickscroll = (QuickScroll) view.findViewById(R.id.quickscroll);
		quickscroll.init(listview);
		updateScrollHeight();
		listview.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				super.getItemOffsets(outRect, view, parent, state);
				// Puts a 1 dp gap on each inner side of a cell and 2 dp below every item. The
				// leftmost column has no left gap and the rightmost no right gap; full-width rows
				// start at span 0 and end at itemCountInRow, so they get neither.
				final int space = GraphicUtils.dipsToPixels(1);
				GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();
				boolean isLeftSide = lp.getSpanIndex() == 0;
				boolean isRightSide = lp.getSpanIndex() == itemCountInRow - 1 || lp.getSpanIndex() + lp.getSpanSize() == itemCountInRow;
				outRect.set(isLeftSide ? 0 : space, 0, isRightSide ? 0 : space, space * 2);
			}
		});
		listview.addOnScrollListener(scrollListener);
			
		filterLayoutTop = (FrameLayout)view.findViewById(R.id.filter_top_layout);
		filterWrapper = new HeaderViewHolder(filterLayoutTop);
	}

	/**
	 * Sets the fast-scroller's top margin: the ad height when ads are enabled, otherwise 40 dp for
	 * a sorted list and 0 for SortType.NONE. changeSortType calls it again after each change.
	 */
	private void updateScrollHeight() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) quickscroll.getLayoutParams();
		if (admobEnabled) {
			params.topMargin = (int) getContext().getResources().getDimension(R.dimen.admob_height);
		} else {
			if (sortType != SortType.NONE) {
				params.topMargin = GraphicUtils.dipsToPixels(40); 
			} else {
				params.topMargin = 0;
			}
		}
	}

	/**
	 * Sets the folder title and builds the sort popup. The item marked selected comes from
	 * GalleryPreference, and the local sortType used for that hides the field of the same name.
	 */
	private void initTitle() {
		TextView folderTabText = (TextView)view.findViewById(R.id.folder_tab_text);
		folderTabText.setText(bucketName);
		
		LinearLayout folderTab = (LinearLayout)view.findViewById(R.id.folder_tab);
		folderTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sortIcon.setSelected(true);
				quickAction.show(v);
			}
		});
		
		sortIcon = (ImageView)view.findViewById(R.id.sort_icon);
		ResType.IMAGE.apply(sortIcon, StyleGuide.FG02_01);
		
		ActionItem addedDateItem = new ActionItem(SortType.ADDED, getResources().getText(R.string.gallery_sort_by_added_date).toString(), null);
		ActionItem takenDateItem = new ActionItem(SortType.TAKEN, getResources().getText(R.string.gallery_sort_by_taken_date).toString(), null);
		ActionItem noneItem = new ActionItem(SortType.NONE, getResources().getText(R.string.gallery_sort_by_none).toString(), null);
		final SortType sortType = GalleryPreference.getSortType();
		switch (sortType) {
		case NONE: 
			noneItem.setSelected(true);
			break;
		case ADDED: 
			addedDateItem.setSelected(true);
			break;
		case TAKEN: 
			takenDateItem.setSelected(true);
			break;
		default:
			// Any SortType other than the three menu entries fails an assertion here.
			Assert.fail("Unsupported SortType");
			break;
		}
		quickAction = new QuickAction(getActivity(), 1);		
		quickAction.addActionItem(noneItem);
		quickAction.addActionItem(addedDateItem);
		quickAction.addActionItem(takenDateItem);
		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
			
			@Override
			public void onDismiss() {	   
				sortIcon.setSelected(false);
			}
		});
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, SortType actionId) {
				// Picking the current sort type does nothing; any other choice re-sorts the list.
				if (actionId != PhotoListFragment.this.sortType) { 
					changeSortType(actionId);
					sortIcon.setSelected(false);
				}
			}
		});
	}

	/**
	 * Stores the choice in preferences, re-sorts this bucket in the model, reloads the grid and
	 * adjusts the fast-scroller margin.
	 */
	private void changeSortType(SortType sortType) {
		this.sortType = sortType;
		GalleryPreference.setSortType(sortType);
		GalleryModel.getInstance().changeSortType(sortType, bucketId);
		loadPhoto();
		updateScrollHeight();
	}
	
	private AtomicBoolean touchChecker = new AtomicBoolean(false);
	
	@Override
	public void onClickPhoto(View v, int position) {
		if (!touchChecker.get()) {
			touchChecker.set(true);
			// Positions at or beyond the set size are ignored.
			if (mediaSet.size() > position) {
				NstatFactory.click(NCLICK_AREA_GALLERY, NCLICK_ITEM_PHOTO_SELECT);
				touchChecker.set(false);
				startOpenAnimation(v, position);
			}
			touchChecker.set(false);
		}
	}
   
	/**
	 * Records the tapped cell in the shared controller and loads its bitmap at thumbnail size into
	 * the overlay. Once the bitmap is ready, a copy is cached under its URI string, the activity
	 * is told to show the photo, and the zoom-in animation runs. When that animation ends, the
	 * overlay is hidden and GalleryPrivateCache is cleared.
	 */
	private void startOpenAnimation(View v, int position) {
		final MediaItem item = mediaSet.getItem(position);
		zoomAnimationCtrl.set(item.mFilePath, item.mRotation, v, position);
		
		Glide.with(getActivity()).load(item.getUri()).asBitmap()
				.override(GlideHelper.getThumbLength(), GlideHelper.getThumbLength())
				.listener(new RequestListener<Uri, Bitmap>() {
					@Override
					public boolean onException(Exception e, Uri model, Target<Bitmap> target, boolean isFirstResource) {
						if (e != null) e.printStackTrace();
						// Returning false lets Glide's target handle the failure as usual; no
						// animation starts.
						return false;
					}

					@Override
					public boolean onResourceReady(final Bitmap resource, Uri model, final Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
						// Returning true when the activity is gone or finishing tells Glide the
						// result was handled, so the bitmap is not placed into the overlay.
						if (isActivityInvalid()) {
							return true;
						}

						zoomAnimationCtrl.setIsAnimating(true);
						Bitmap.Config config = resource.getConfig();
						// Bitmap.copy needs a config; a bitmap that reports none is copied as
						// ARGB_8888.
						if (config == null) {
							config = Bitmap.Config.ARGB_8888;
						}
						GalleryPrivateCache.put(model.toString(), resource.copy(config, false));

						((LineGalleryActivity) getActivity()).openPhotoEnd(bucketId, bucketName, item);
						
						animationView.post(new Runnable() {

							@Override
							public void run() {
								final Size adjustedImageSize = zoomAnimationCtrl.adjustImageSizeByScreen(resource.getWidth(), resource.getHeight());
								zoomAnimationCtrl.buildZoomInAnimator(animationView, adjustedImageSize, 0, 250, true, new AnimatorListenerAdapter() {
									@Override
									public void onAnimationStart(Animator animation) {
										animationView.setVisibility(View.VISIBLE);
										eventDisabler.activate();
									}

									@Override
									public void onAnimationEnd(Animator animation) {
										eventDisabler.deactivate();
										zoomAnimationCtrl.setIsAnimating(false);
										if (isActivityInvalid()) {
											return;
										}
										
										((LineGalleryActivity)getActivity()).openEndAnimationFinished();
										
										animationView.setVisibility(View.GONE);
										animationView.setImageBitmap(null);
										animationView.clearAnimation();
										GalleryPrivateCache.clear();
									}
								}).start();
							}
						});
						// Returning false lets Glide also set the bitmap into animationView, which
						// the zoom animation then moves.
						return false;
					}
					
					private boolean isActivityInvalid() {
						return getActivity() == null || getActivity().isFinishing();
					}
				}).into(animationView);
	}
	
	@Override
	public void onClickExtend(View v, int position) {
		// A tap on an extended cell opens the photo in the same way as a normal tap.
		onClickPhoto(v, position);
	}
	
	/**
	 * In select mode this adds or removes the item and refreshes the title and buttons. Otherwise
	 * it passes the choice to the activity's collage selection.
	 */
	@Override
	public void onSelectPhoto(int position, boolean isRemove) {
		MediaItem item = mediaSet.getItem(position);
		if (selectMode.isSelected()) {
			if (isRemove) {
				selectedList.remove(item);
			} else {
				selectedList.add(item);
			}
			updateSelectUI();
		} else {
			((LineGalleryActivity)getActivity()).onCollageSelectedItem(item, isRemove);
		}
	}

	private void updateSelectUI() {
		// The buttons are enabled only when at least one item is selected; the title shows the
		// count.
		setEnableButtons(selectedList.size() == 0 ? false : true);
		String title = String.format(getContext().getString(R.string.gallery_photos_selected_title), selectedList.size());
		deleteTitle.setText(title);
	}
	
	/**
	 * Applies the saved scroll position once per fragment instance. A saved position of -1 leaves
	 * the list at the top.
	 */
	private void setListScrollPositionIfFirstTime() {
		if (!isTopPositionUpdated) {
			if (topPosition != -1) {
				layoutManager.scrollToPositionWithOffset(topPosition, topOffset);
			}
			isTopPositionUpdated = true;
		}
	}

	private void saveCurrentScrollPosition() {
		// Saves the first visible adapter position and the pixel top of the first child (0 if
		// there is none), keyed by the bucket id as a string.
		int topPosition = layoutManager.findFirstVisibleItemPosition(); 
		View v = listview.getChildAt(0);		
		int offset = (v != null) ? v.getTop() : 0;
		scrollPositionPreferencesHelper.setTopPositionAndOffset(getActivity(), String.valueOf(bucketId), topPosition, offset);
	}
	
	
	@Override
	public void refresh() {
		// Does nothing before onCreateView or after onDestroyView. After reloading, it leaves
		// select mode if any selected item is no longer in the set.
		if (isInited()) {			
			loadPhoto();
			if (isSelectMode() && !mediaSet.containsAll(selectedList)) {
				setSelectMode(false);
			}
		}
	}
	
	

	@Subscribe
	public void onStatus(AdmobPreloader type) {
		// Reacts only to the GALLERY preloader, and only when ads are enabled; it then redraws the
		// row at position 0.
		if (!admobEnabled || type != AdmobPreloader.GALLERY) {
			return;
		}

		adapter.notifyItemChanged(0);
	}
}
