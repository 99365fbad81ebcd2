/*
 * Shows the photos and videos of one media set (a gallery bucket, or the collage selection in
 * preview mode) one page at a time, with top and bottom info bars over the pages. onCreateView
 * loads the set, hands it to a PhotoPagerAdapter, and keeps currentPosition and contentUri
 * pointing at the page shown. Page fragments register themselves through registerFragment into a
 * position map, which getCurrentFragment, neighbour hiding and the swipe check read. Button clicks
 * go to LineGalleryActivity for share, delete, info, collage selection and return. In
 * single-select mode the action button either returns the item's URI as the activity result or
 * loads its bitmap and opens EditActivity, and a nested detector turns a single-finger downward
 * drag into leaving the pager.
 */
package jp.quatenex.linecamera.android.gallery.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.interfaces.IFragmentSwipable;
import android.support.v4.interfaces.IFragmentSwipableContainer;
import android.support.v4.view.StoppableViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.android.commons.nstat.NstatFactory;
import jp.quatenex.cafe.android.lang.NaverCafeStringUtils;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.common.android.utils.util.ImageLoader;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.EditActivity;
import jp.quatenex.linecamera.android.activity.LineGalleryActivity;
import jp.quatenex.linecamera.android.activity.fragment.LoggingV4Fragment;
import jp.quatenex.linecamera.android.activity.param.CameraParam;
import jp.quatenex.linecamera.android.activity.param.EditParam;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.common.strategy.DeviceStrategy;
import jp.quatenex.linecamera.android.edit.model.PhotoInputType;
import jp.quatenex.linecamera.android.edit.util.EditImageCache;
import jp.quatenex.linecamera.android.gallery.adapter.PhotoPagerAdapter;
import jp.quatenex.linecamera.android.gallery.animation.GalleryPrivateCache;
import jp.quatenex.linecamera.android.gallery.attribute.Refreshable;
import jp.quatenex.linecamera.android.gallery.enums.GalleryType;
import jp.quatenex.linecamera.android.gallery.media.MediaItem;
import jp.quatenex.linecamera.android.gallery.media.MediaSet;
import jp.quatenex.linecamera.android.gallery.model.CollageGalleryModel;
import jp.quatenex.linecamera.android.gallery.model.GalleryModel;
import jp.quatenex.linecamera.android.gallery.model.GalleryPosition;
import jp.quatenex.linecamera.android.gallery.util.ImageUtil;
import jp.quatenex.linecamera.android.gallery.util.SwipeUtils;

public class PhotoPagerFragment extends LoggingV4Fragment implements IFragmentSwipableContainer, Refreshable {

	/**
	 * Click-area codes sent through NstatFactory.click for the action button in single-select mode
	 * and for the info button.
	 */
	private static final String NCLICK_AREA_CODE_SELECTBTN = "photoselect";
	private static final String NCLICK_AREA_CODE_INFOBTN = "photoinfo";

	private StoppableViewPager viewPager;
	private PhotoPagerAdapter imageAdapter;

	/**
	 * Index into mediaSet of the page shown; updateIndex re-derives it from contentUri whenever
	 * the set is reloaded.
	 */
	private int currentPosition;
	private boolean isDirectOpen;
	private boolean isFromCamera;

	private GalleryType galleryType;

	private long bucketId;
	private String bucketName;
	private View view;
	private MediaSet mediaSet;
	/**
	 * Whether both info bars should be shown; set from the arguments, then overridden by saved
	 * state, and flipped by toggleMode.
	 */
	private boolean isInfoBarVisible = false;
	private RelativeLayout infoBarTopLayout;
	private TextView infoBarTopIndexTextView;
	private TextView infoBarTopTotalCountTextView;
	private ImageButton closeButton;
	private ImageButton backButton;
	private ImageView btnInfo;
	private ImageView btnShare;
	private ImageView btnDel;
	private LinearLayout infoBarBottomLayout;

	private boolean showSelectButton = true;
	private ImageView infoBarSelect;
	private TextView infoBarDivider;
	private Animation alphaAnimation;
	private Animation showAlphaAnimation;
	/**
	 * True while the fade-out plays, so updateInfoBarVisibility does not restart it; cleared by
	 * the fade-out's end listener or by onAnimationEnd.
	 */
	private boolean isAnimationRunning = false;
	private static final long ANIM_DURATION = 500;
	private TextView btnAction;

	/**
	 * Page position to page fragment, filled by registerFragment. It is emptied whenever mediaSet
	 * is reloaded or the view is destroyed, because positions then no longer match items; every
	 * access goes through the synchronized Locked methods.
	 */
	private HashMap<Integer, IFragmentSwipable> fragmentMap = new HashMap<Integer, IFragmentSwipable>();

	private boolean isHideExtranButton;
	private boolean isBackToList;
	/**
	 * URI of the item shown: the "uri" argument at first, then the item of each newly selected
	 * page.
	 */
	private String contentUri;
	private boolean isPreviewMode;
	private boolean isImageOnly;
	/**
	 * Carried into the EditParam when a photo is opened for editing in direct-open mode; initArgs
	 * replaces it with the "camera" argument.
	 */
	private CameraParam cameraParam = new CameraParam();
	private final VerticalSwipeDetector verticalSwipeDetector = new VerticalSwipeDetector();

	/**
	 * Reads the launch options from the fragment arguments; absent boolean keys give false, except
	 * "gallery.const.showSelect", which defaults to true.
	 */
	private void initArgs(Bundle args) {
		galleryType = (GalleryType) args.getSerializable("gallaryType");
		bucketId = args.getLong("bucketId");
		bucketName = args.getString("bucketName");
		contentUri = args.getString("uri");
		showSelectButton = args.getBoolean("gallery.const.showSelect", true);
		isDirectOpen = args.getBoolean("gallery.const.direct_open");
		isFromCamera = args.getBoolean("gallery.const.isFromCamera");
		isPreviewMode = args.getBoolean("gallery.key.preview");
		isHideExtranButton = args.getBoolean("gallery.const.hideExtraButton");
		isBackToList = args.getBoolean("gallery.const.backToList");
		isInfoBarVisible = args.getBoolean("gallery.const.info.visible");
		isImageOnly = args.getBoolean("gallery.const.isImageOnly");
		cameraParam = (CameraParam) args.getParcelable("camera");
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout must exist before initView and initViewPager look up their child views.
		view = inflater.inflate(R.layout.gallery_viewpager_fragment, container, false);

		initArgs(getArguments());

		// On recreation, saved state overrides four of the argument flags so the user keeps the
		// info-bar and open mode they had; note the info-bar default here is true, while the
		// argument default is false.
		if (savedInstanceState != null) {
			isInfoBarVisible = savedInstanceState.getBoolean("gallery.const.info.visible", true);
			isDirectOpen = savedInstanceState.getBoolean("gallery.const.direct_open", false);
			isFromCamera = savedInstanceState.getBoolean("gallery.const.isFromCamera", false);
			isImageOnly = savedInstanceState.getBoolean("gallery.const.isImageOnly", false);
		}

		// Preview mode pages through the collage selection instead of a folder.
		if (isPreviewMode) {
			mediaSet = CollageGalleryModel.getInstance().getAllMediaSet();
		} else {
			mediaSet = GalleryModel.getInstance().getMediaSet(bucketId, isImageOnly);
		}
		// Order matters: initView prepares the bars and btnAction, initViewPager creates
		// viewPager, updateIndex turns contentUri into currentPosition, and updateCurrentItem
		// needs both the pager and that index.
		initView();
		initViewPager();
		updateIndex();
		updateCurrentItem();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Leaves the pager when the gallery has finished loading and this set has become empty,
		// for example after its last item was removed while paused.
		closeIfEmpty();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The map is cleared before the adapter is emptied and detached, since its entries belong
		// to the pages being dropped.
		clearFragmentLocked();
		imageAdapter.setItems(new MediaSet());
		viewPager.setAdapter(null);
		viewPager.invalidate();
	}

	/**
	 * Re-reads the set from the same source as onCreateView and empties the fragment map, whose
	 * positions may no longer fit; callers must then fix the index and pager themselves.
	 */
	private void loadPhoto() {
		if (isPreviewMode) {
			mediaSet = CollageGalleryModel.getInstance().getAllMediaSet();
		} else {
			mediaSet = GalleryModel.getInstance().getMediaSet(bucketId, isImageOnly);
		}
		clearFragmentLocked();
	}

	/**
	 * With one or more selected items the button shows its label followed by the count, e.g. 3
	 * selected gives the label, a space and "3"; with zero it shows only the selected_photo_attach
	 * label.
	 */
	private void setBottomActionBtnForMultiSelect(int count) {
		if (count > 0) {
			int attachTextId = galleryType.isMultiSelect() ? R.string.selected_photo_attach : R.string.gallery_attach;
			String textAction = getResources().getString(attachTextId) + " " + count;
			btnAction.setText(textAction);
		} else {
			btnAction.setText(R.string.selected_photo_attach);
		}
	}

	/**
	 * 버튼 한번만 클릭하도록
	 */
	private void disableButtons() {
		closeButton.setClickable(false);
		backButton.setClickable(false);
		btnInfo.setClickable(false);
		btnShare.setClickable(false);
		btnDel.setClickable(false);
	}

	/**
	 * Reverses disableButtons; the delete dialog's dismiss listener calls it. Neither method
	 * touches btnAction or infoBarSelect.
	 */
	public void enableButtons() {
		closeButton.setClickable(true);
		backButton.setClickable(true);
		btnInfo.setClickable(true);
		btnShare.setClickable(true);
		btnDel.setClickable(true);
	}

	/**
	 * Builds a new adapter over the current mediaSet, with a 2 dp gap between pages; refresh calls
	 * this again, replacing both the adapter and the page listener.
	 */
	private void initViewPager() {
		viewPager = (StoppableViewPager) view.findViewById(R.id.view_pager);
		viewPager.setPageMargin(ImageUtil.dipsToPixels(2.0f));
		imageAdapter = new PhotoPagerAdapter(getChildFragmentManager(), mediaSet, this, galleryType);

		viewPager.setAdapter(imageAdapter);
		viewPager.setContainer(this);
		viewPager.setOnPageChangeListener(new StoppableViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Skips callbacks for the page already shown, and positions past the end of a set
				// that has shrunk.
				if (currentPosition != position) {
					if (mediaSet.size() <= position) {
						return;
					}

					SwipeUtils.record();

					MediaItem item = mediaSet.getItem(position);

					currentPosition = position;
					contentUri = item.mContentUri;

					updateEditButton(item);
					// Pages on either side are told they are hidden, so one that was playing stops
					// once it leaves the screen.
					triggerOnHiddenToNeighbors();
					updateInfoBars();
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// As soon as a drag begins, a video page being left is hidden, before
				// onPageSelected reports the new page.
				if (state == StoppableViewPager.SCROLL_STATE_DRAGGING) {
					IFragmentSwipable fragment = getCurrentFragment();
					if (fragment != null && fragment.getType() == IFragmentSwipable.Type.VIDEO) {
						fragment.onHidden();
					}
				}
			}
		});
	}

	/**
	 * Videos get no action button; a null item leaves its visibility unchanged.
	 */
	private void updateEditButton(MediaItem item) {
		if (item != null) {
			btnAction.setVisibility(item.isVideo() ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * No URI gives index 0; a URI found in the set gives its index; a URI no longer present keeps
	 * the old index clamped to the set. Example: old index 5 in a set that now has 4 items becomes
	 * 3.
	 */
	private void updateIndex() {
		if (StringUtils.isEmpty(contentUri)) {
			currentPosition = 0;
		} else {
			int position = mediaSet.indexOfItemByUri(contentUri);
			if (position >= 0) {
				currentPosition = position;
			} else {
				if (currentPosition < 1) {
					currentPosition = 0;
				} else if (currentPosition >= mediaSet.size()) {
					currentPosition = mediaSet.size() -1;
				}
			}
		}

		// updateEditButton ignores a null item.
		updateEditButton(mediaSet.getItem(currentPosition));
	}

	/**
	 * Any onPageSelected for this position is skipped, because currentPosition already matches it,
	 * so the bars are refreshed here directly.
	 */
	private void updateCurrentItem() {
		viewPager.setCurrentItem(currentPosition);
		updateInfoBars();
	}

	/**
	 * Passes the end of an opening animation to the shown page, makes the bars visible and fades
	 * them in; nothing happens if no page is registered at currentPosition yet.
	 */
	public void onAnimationEnd() {
		if (getCurrentFragment() != null) {
			getCurrentFragment().onAnimationEnd();
			toggleMode(true);
			infoBarTopLayout.clearAnimation();
			infoBarBottomLayout.clearAnimation();
			isAnimationRunning = false;
			infoBarTopLayout.startAnimation(showAlphaAnimation);
			infoBarBottomLayout.startAnimation(showAlphaAnimation);
		}
	}

	/**
	 * Returns null when no page is registered at currentPosition; onBackPressed caches the result
	 * under contentUri.
	 */
	public Bitmap getDrawingCache() {
		IFragmentSwipable fragment = getCurrentFragment();

		return fragment == null ? null : fragment.getBitmapFromImageView();
	}

	private void initView() {

		closeButton = (ImageButton) view.findViewById(R.id.close_button);
		backButton = (ImageButton) view.findViewById(R.id.gallery_all_photos);
		infoBarTopLayout = (RelativeLayout) view.findViewById(R.id.infobar_top_layout);
		infoBarTopIndexTextView = (TextView) view.findViewById(R.id.infobar_top_index_textview);
		infoBarDivider = (TextView) view.findViewById(R.id.infobar_divider);
		infoBarTopTotalCountTextView = (TextView) view.findViewById(R.id.infobar_top_total_count_textview);
		infoBarSelect = (ImageView) view.findViewById(R.id.infobar_top_select);

		infoBarBottomLayout = (LinearLayout) view.findViewById(R.id.infobar_bottom_layout);
		btnInfo = (ImageView) view.findViewById(R.id.btn_info);
		btnShare = (ImageView) view.findViewById(R.id.btn_share);
		btnDel = (ImageView) view.findViewById(R.id.btn_del);

		btnAction = (TextView) view.findViewById(R.id.btn_action);
		
		// The bars start hidden unless visibility was requested or the pager was opened from the
		// camera.
		if (!isInfoBarVisible && !isFromCamera) {
			infoBarTopLayout.setVisibility(View.GONE);
			infoBarBottomLayout.setVisibility(View.GONE);
		}

		FrameLayout emptyListLayout = (FrameLayout) view.findViewById(R.id.empty_view);

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeGallery();
			}
		});

		// In back-to-list mode the back button removes this fragment and opens the folder view.
		// Otherwise it reports the position and URI to the activity before the activity's own back
		// handling.
		if (isBackToList) {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		} else {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((LineGalleryActivity) getActivity()).onReturnedFromEndFragment(currentPosition, contentUri);
					getActivity().onBackPressed();
				}
			});
		}

		infoBarSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickSelectImage();
			}
		});

		btnAction.setText(R.string.gallery_select);
		btnAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickAttach();
			}
		});

		// When extra buttons are hidden, the share button gets no listener at all.
		if (isHideExtranButton) {
			btnShare.setVisibility(View.GONE);
		} else {
			btnShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					MediaItem item = mediaSet.getItem(currentPosition);
					if(item != null) {
						disableButtons();

						// For a video the player is stopped and hidden in a posted task that runs
						// after showShareFragment; the cast expects video pages to be
						// VideoEndFragment.
						if (item.isVideo()) {
							final VideoEndFragment videoEndFragment = (VideoEndFragment) getCurrentFragment();
							v.post(new Runnable() {
								@Override
								public void run() {
									videoEndFragment.onHidden();
									videoEndFragment.hideVideoView();
								}
							});
						}
						((LineGalleryActivity) getActivity()).showShareFragment(item);
					}
				}
			});
		}

		btnDel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Guards against an empty set or a stale index; the flag passed on is true only
				// when the first item is being deleted.
				if (currentPosition >= 0 && mediaSet.size() > currentPosition) {
					disableButtons();

					ArrayList<MediaItem> deleteList = new ArrayList<MediaItem>();
					deleteList.add(mediaSet.getItem(currentPosition));

					boolean isExit = currentPosition == 0 ? true : false;

					NStatHelper.sendEvent("agy", "photodelete");

					((LineGalleryActivity) getActivity()).showDeleteDialog(deleteList, isExit, new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							enableButtons();
						}
					});
				}
			}
		});

		btnInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NstatFactory.click("agy", NCLICK_AREA_CODE_INFOBTN);
				((LineGalleryActivity) getActivity()).openPhotoInfo(mediaSet.getItem(currentPosition));
			}
		});

		ResType.IMAGE.apply(StyleGuide.FG02_10, Option.DEFAULT, emptyListLayout.findViewById(R.id.empty_image));
		ResType.IMAGE.apply(StyleGuide.FG02_01, Option.DEEPCOPY, btnInfo, btnShare, btnDel);
		ResType.BG.apply(StyleGuide.OK_BTN, Option.RIPPLE_DEEPCOPY, btnAction);
		ResType.BG.apply(infoBarSelect, Option.DEFAULT, StyleGuide.ALBUM_CHECKBOX_BG);
		ResType.IMAGE.apply(infoBarSelect, Option.DEFAULT, StyleGuide.ALBUM_CHECKBOX);
		ResType.IMAGE.apply(closeButton, Option.DEFAULT, StyleGuide.FG02_01);
		ResType.IMAGE.apply(backButton, Option.DEFAULT, StyleGuide.FG02_01);

		// Multi-select shows the checkbox as showSelectButton says, hides share, delete and close,
		// and puts the selection count on the action button. showInfoBtnOnly is always true inside
		// this branch.
		if (galleryType.isMultiSelect()) {
			setBottomActionBtnForMultiSelect(CollageGalleryModel.getInstance().selectedCount());
			infoBarSelect.setVisibility(View.VISIBLE);
			infoBarSelect.setVisibility(showSelectButton ? View.VISIBLE : View.GONE);

			boolean showInfoBtnOnly = galleryType.isMultiSelect();
			btnShare.setVisibility(showInfoBtnOnly ? View.GONE : View.VISIBLE);
			btnDel.setVisibility(showInfoBtnOnly ? View.GONE : View.VISIBLE);
			closeButton.setVisibility(View.GONE);
		} else {
			infoBarSelect.setVisibility(View.GONE);
			infoBarSelect.setVisibility(View.GONE);
		}
		
		// The fade-out runs from opaque to transparent; its end listener sets both bars GONE,
		// because an alpha animation alone does not change visibility. showAlphaAnimation is the
		// matching fade-in that onAnimationEnd uses.
		alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation.setDuration(ANIM_DURATION);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				infoBarTopLayout.setVisibility(View.GONE);
				infoBarBottomLayout.setVisibility(View.GONE);
				isAnimationRunning = false;
			}
		});
		showAlphaAnimation = new AlphaAnimation(0.0f, 1.0f);
		showAlphaAnimation.setDuration(ANIM_DURATION);
	}

	/**
	 * In back-to-list mode this fragment is removed and the all-folder view opened. Otherwise the
	 * shown page's bitmap is cached under contentUri and the activity is told the position.
	 */
	public void onBackPressed() {
		if (isBackToList) {
			getActivity().getSupportFragmentManager().beginTransaction().remove(PhotoPagerFragment.this).commit();
			((LineGalleryActivity) getActivity()).openAllFolder();
		} else {
			GalleryPrivateCache.put(contentUri, getDrawingCache());
			((LineGalleryActivity) getActivity()).onReturnedFromEndFragment(currentPosition, contentUri);
		}
	}

	/**
	 * Only the four flags that onCreateView reads back are saved; the shown item is found again
	 * from the "uri" argument.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("gallery.const.info.visible", isInfoBarVisible);
		outState.putBoolean("gallery.const.direct_open", isDirectOpen);
		outState.putBoolean("gallery.const.isFromCamera", isFromCamera);
		outState.putBoolean("gallery.const.isImageOnly", isImageOnly);
	}

	/**
	 * Hands the activity the bucket and, when an item is shown, its id; an empty set gives a
	 * position without an item id.
	 */
	private void closeGallery() {
		MediaItem item = mediaSet.getItem(currentPosition);
		GalleryPosition position;
		if (item != null) {
			position = new GalleryPosition(bucketId, bucketName, item.mId);
		} else {
			position = new GalleryPosition(bucketId, bucketName);
		}
		((LineGalleryActivity) getActivity()).cancel(position);
	}
	
	/**
	 * The first fragment registered for a position is kept, and later ones are ignored until
	 * clearFragmentLocked runs.
	 */
	private synchronized void registerFragmentLocked(int position, IFragmentSwipable fragment) {
		if (!fragmentMap.containsKey(position)) {
			fragmentMap.put(Integer.valueOf(position), fragment);
		}
	}

	@Override
	public void registerFragment(int position, IFragmentSwipable fragment) {
		registerFragmentLocked(position, fragment);
	}

	@Override
	public IFragmentSwipable getCurrentFragment() {
		return getFragmentLocked(currentPosition);
	}

	/**
	 * Both toggles allow the animated hide; showing is always immediate.
	 */
	@Override
	public void toggleMode() {
		isInfoBarVisible = !isInfoBarVisible;
		updateInfoBarVisibility(true);
	}

	@Override
	public void toggleMode(boolean visible) {
		isInfoBarVisible = visible;
		updateInfoBarVisibility(true);
	}

	/**
	 * Showing makes the top bar visible, and the bottom bar too unless the set is empty or the
	 * item has no content URI. Hiding acts only while the bottom bar is not yet GONE: it fades
	 * both bars out if allowed and no fade is running, and otherwise hides them at once.
	 * updateInfoBars passes false, so its hides are immediate.
	 */
	private void updateInfoBarVisibility(boolean withAnimationIfNeeded) {
		if (isInfoBarVisible) {
			infoBarTopLayout.setVisibility(View.VISIBLE);
			if ((mediaSet.size() > 0) && (mediaSet.getItem(currentPosition).mContentUri != null)) {
				infoBarBottomLayout.setVisibility(View.VISIBLE);
			} else {
				infoBarBottomLayout.setVisibility(View.GONE);
			}
		} else if (infoBarBottomLayout.getVisibility() != View.GONE) {
			infoBarTopLayout.clearAnimation();
			infoBarBottomLayout.clearAnimation();
			if (!isAnimationRunning && withAnimationIfNeeded) {
				isAnimationRunning = true;
				infoBarTopLayout.startAnimation(alphaAnimation);
				infoBarBottomLayout.startAnimation(alphaAnimation);
			} else {
				infoBarTopLayout.setVisibility(View.GONE);
				infoBarBottomLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The index is 1-based, e.g. position 0 of 12 items shows "1 / 12". updateInfoBars passes
	 * mediaSet.size() as totalCount, so both branches show the same total.
	 */
	private void updateTopInfoBar(int totalCount) {
		if (galleryType.isMultiSelect()) {
			infoBarTopIndexTextView.setText(String.valueOf(currentPosition + 1));
			infoBarDivider.setText("/");
			infoBarTopTotalCountTextView.setText(String.valueOf(totalCount));
		} else {
			infoBarTopIndexTextView.setText(String.valueOf(currentPosition + 1));

			infoBarDivider.setText("/");
			infoBarTopTotalCountTextView.setText(String.valueOf(mediaSet.size()));
		}
	}

	/**
	 * In multi-select the checkbox shows whether the current item is in the collage selection;
	 * this step is skipped for an empty set.
	 */
	private void updateInfoBars() {
		updateTopInfoBar(mediaSet.size());
		updateInfoBarVisibility(false);
		
		if (galleryType.isMultiSelect()) {
			MediaSet selectedMediaSet = CollageGalleryModel.getInstance().getAllMediaSet();
			if (mediaSet.size() > 0) {
				MediaItem item = mediaSet.getItem(currentPosition);
				if (selectedMediaSet.lookupContainsItem(item)) {
					infoBarSelect.setSelected(true);
				} else {
					infoBarSelect.setSelected(false);
				}
			}
		}
	}
	
	/**
	 * Neighbours outside the adapter's range, or not registered, are skipped.
	 */
	private void triggerOnHiddenToNeighbors() {
		int prev = currentPosition - 1;
		int next = currentPosition + 1;
		
		if (prev >= 0) {
			IFragmentSwipable f = getFragmentLocked(prev);
			if (f != null) {
				f.onHidden();
			}
		}
		
		if (next < imageAdapter.getCount()) {
			IFragmentSwipable f = getFragmentLocked(next);
			if (f != null) {
				f.onHidden();
			}
		}
	}

	/**
	 * Returns null for a position with no registered page, including pages not created yet.
	 */
	private synchronized IFragmentSwipable getFragmentLocked(int position) {
		return fragmentMap.containsKey(position) ? fragmentMap.get(position) : null;
	}

	/**
	 * Deselecting always succeeds, but selecting is refused with a warning once 9 items are
	 * selected. The activity gets the item with true for removal and false for addition, then the
	 * count on the action button is re-read.
	 */
	private void clickSelectImage() {
		MediaItem item = mediaSet.getItem(currentPosition);

		ImageView selector =  (ImageView) view.findViewById(R.id.infobar_top_select);
		if (selector.isSelected()) {
			startCheckBoxSelectAnimation(selector, false);
			selector.setSelected(false);
			((LineGalleryActivity) getActivity()).onCollageSelectedItem(item, true);
		} else {
			int numItems = CollageGalleryModel.getInstance().selectedCount();
			if (numItems >= 9) {
				CustomToastHelper.showWarn(getActivity(), String.format(getResources()
								.getString(R.string.gallery_alert_exceed_max_selectable_count), String
								.valueOf(9)));
				return;
			}
			startCheckBoxSelectAnimation(selector, true);
			selector.setSelected(true);
			((LineGalleryActivity) getActivity()).onCollageSelectedItem(item, false);
		}

		int numItems = CollageGalleryModel.getInstance().selectedCount();
		setBottomActionBtnForMultiSelect(numItems);
	}
	
	/**
	 * Only in multi-select mode: logs the click and plays the check or uncheck animation on the
	 * checkbox.
	 */
	private void startCheckBoxSelectAnimation(View v, boolean enabled) {
		if (galleryType.isMultiSelect()) {
			NstatFactory.click("agy", "clgphotoaddinend");

			Animation anim = AnimationUtils.loadAnimation(getActivity(), enabled ? R.anim.gallery_multi_select_check_box_enable : R.anim.gallery_multi_select_check_box_disable);
			v.startAnimation(anim);
		}
	}

	private synchronized void clearFragmentLocked() {
		if (fragmentMap != null) {
			fragmentMap.clear();
		}
	}

	/**
	 * In multi-select, when getCurrentCount is 0 and fewer than 9 items are selected, the shown
	 * item is added first. That way attaching from an empty selection attaches the photo on
	 * screen. Single-select goes to sendResult.
	 */
	public void clickAttach() {
		String itemCode = galleryType.isMultiSelect() ? "clgphotoselect" : NCLICK_AREA_CODE_SELECTBTN;
		NstatFactory.click("agy", itemCode);

		if (galleryType.isMultiSelect()) {

			if (CollageGalleryModel.getInstance().getCurrentCount() == 0) {
				if (CollageGalleryModel.getInstance().selectedCount() < 9) {
					MediaItem item = mediaSet.getItem(currentPosition);
					CollageGalleryModel.getInstance().addItem(item);
				}
			}

			((LineGalleryActivity) getActivity()).onClickCollageAttach();
		} else {
			sendResult();
		}
	}

	/**
	 * Without direct open, the item's URI becomes the activity result and the activity finishes.
	 * With direct open, the bitmap is loaded in the background with 640 and the device crop
	 * maximum, pushed to EditImageCache, and then the edit screen opens; out-of-range indexes
	 * return at once.
	 */
	private void sendResult() {

		if (mediaSet.size() <= currentPosition) {
			return;
		}
		
		MediaItem item = mediaSet.getItem(currentPosition);
		disableButtons();

		if (item != null && !NaverCafeStringUtils.isEmpty(item.mContentUri)) {
			if (!isDirectOpen) {
				Intent data = new Intent();
				data.setData(Uri.parse(item.mContentUri));
				getActivity().setResult(Activity.RESULT_OK, data);
				getActivity().finish();
			} else {
				final Uri uri = Uri.parse(item.mContentUri);
				SimpleProgressAsyncTask simpleProgressAsyncTask = new SimpleProgressAsyncTask(getActivity(), new HandyAsyncCommandEx() {
					@Override
					public boolean executeExceptionSafely() throws Exception {
						ContentResolver contentResolver = getActivity().getContentResolver();
						Bitmap bitmap = ImageLoader.loadBitmap(contentResolver, uri, 640, DeviceStrategy.getCropSourceMax(getActivity()));
						EditImageCache.push(bitmap);
						return true;
					}

					@Override
					public void onResult(boolean result, Exception exception) {

						// The task may finish after this fragment is detached; with no activity,
						// nothing is started.
						if (getActivity() == null) {
							return;
						}
						
						// Inside the gallery activity the edit screen starts for a result with
						// request code 9001 and carries cameraParam; other hosts use
						// EditActivity's static starter without it.
						if (getActivity() instanceof LineGalleryActivity) {
							LineGalleryActivity owner = (LineGalleryActivity)getActivity();
							EditParam editParam = new EditParam(cameraParam);
							editParam.inputImageUri = uri;
							editParam.photoInputType = PhotoInputType.LC_GALLERY;
							Intent intent = new Intent(owner, EditActivity.class);
							intent.putExtra("edit", editParam);
							owner.startActivityForResult(intent, 9001);
							
						} else {
							EditActivity.startActivity(getActivity(), uri, PhotoInputType.LC_GALLERY);
						}
					}
				});
				// The progress task cannot be cancelled, so loading always runs to onResult.
				simpleProgressAsyncTask.setCancelable(false);
				simpleProgressAsyncTask.executeOnMultiThreaded();
			}
		}
	}

	@Override
	public Object getContent(int position) {
		// Out-of-range positions give an empty string instead of failing.
		return position < mediaSet.size() ? mediaSet.getItem(position).mContentUri : "";
	}

	@Override
	public boolean isFromCamera() {
		return isFromCamera;
	}

	/**
	 * Reloads the set and re-resolves the index. If the activity is paused, the pager is rebuilt
	 * in place. If it is running and its tag is "PHOTO_SHARE", nothing more happens; otherwise
	 * this fragment is removed or popped and a new photo-end view opens at the resolved item. An
	 * empty set goes to the folder list, but only in back-to-list mode.
	 */
	@Override
	public void refresh() {
		loadPhoto();
		updateIndex();

		if (((LineGalleryActivity) getActivity()).isPaused()) {
			initViewPager();
			updateCurrentItem();
		} else {
			if ("PHOTO_SHARE".equals(((LineGalleryActivity)getActivity()).getTag())) {
				return;
			}

			if (isBackToList) {
				getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
			} else {
				getActivity().getSupportFragmentManager().popBackStack();
			}

			if (mediaSet.size() == 0) {
				if (isBackToList) {
					((LineGalleryActivity) getActivity()).openFolderList();
				}
			} else {
				((LineGalleryActivity) getActivity()).openPhotoEnd(bucketId, bucketName, mediaSet.getItem(currentPosition), isBackToList, true);
			}
		}
	}

	private void closeIfEmpty() {
		// The isLoaded check keeps an empty set, seen before gallery loading finishes, from
		// closing the pager.
		if (GalleryModel.getInstance().isLoaded() && mediaSet.size() == 0) {
			getFragmentManager().popBackStack();
		}
	}
	
	/**
	 * Forwards a touch event to the vertical swipe detector; the detector's return value is
	 * discarded, so the event is not consumed here.
	 */
	public void dispatchTouchEvent(MotionEvent ev) {
		verticalSwipeDetector.onTouch(view, ev);
	}
	
	/**
	 * False when no page is registered at currentPosition, so the gesture cannot start or finish.
	 */
	public boolean canSwipeUp() {
		IFragmentSwipable fs = getFragmentLocked(currentPosition);
		return fs != null && fs.canSwipeUp();
	}
	
	/**
	 * A single-finger drag that moves down by more than 50 and sideways by no more than 120, while
	 * the page allows it, leaves the pager the same way the close or back button does. Any upward
	 * move or larger sideways move cancels tracking until the next down.
	 */
	private class VerticalSwipeDetector implements View.OnTouchListener {
		
		private static final int SWIPE_MIN_DISTANCE = 50;
	    private static final int SWIPE_MAX_OFF_PATH = 120;
	    
		/**
		 * Touch start of the gesture being tracked; null means no gesture is active.
		 */
		private PointF startPoint;
		
		public void onActionPointerDown(MotionEvent event) {
			// Tracking starts only if the page allows the swipe at touch-down.
			if (canSwipeUp()) {
				startPoint = new PointF(event.getX(), event.getY());
			}
		}
		
		public void onActionMove(MotionEvent event) {
			if (startPoint == null) {
				return;
			}
			
			if (event.getPointerCount() != 1) {
				return;
			}
			
			if (Math.abs(startPoint.x - event.getX()) > SWIPE_MAX_OFF_PATH) {
				startPoint = null; // cancel
				return;
			}
			
			if (event.getY() < startPoint.y) {
				startPoint = null; // reverse direction
				return;
			}

			// Example: start at (100, 200) and move to (130, 260); the sideways move of 30 is
			// within 120, and the downward move of 60 exceeds 50, so the pager is left. canSwipeUp
			// is checked again because the page may have changed during the drag.
			if (event.getY() - startPoint.y > SWIPE_MIN_DISTANCE && canSwipeUp()) {
				if (isBackToList) {
					closeGallery();
				} else {
					((LineGalleryActivity) getActivity()).onReturnedFromEndFragment(currentPosition, contentUri);
					getActivity().onBackPressed();
				}
				
				// Reset so one drag can trigger leaving only once.
				startPoint = null;
				return;
			}
			
		}
		
		public void onActionPointerUp(MotionEvent event) {
			startPoint = null;
		}
		
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			// Masking strips the pointer-index bits, so the pointer down and up actions match
			// their cases.
			final int action = event.getAction() & MotionEvent.ACTION_MASK;
			
			// Events with more than one pointer are not handled and return false; any tracked
			// start point is left as it is.
			if (event.getPointerCount() != 1) {
				return false;
			}

			switch (action) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					onActionPointerDown(event);
					break;
					
				case MotionEvent.ACTION_MOVE:
					onActionMove(event);
					break;
					
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					onActionPointerUp(event);
					break;
					
				default:
					break;
			}
			
			// Every single-pointer event returns true.
			return true;
		}
	}
}
