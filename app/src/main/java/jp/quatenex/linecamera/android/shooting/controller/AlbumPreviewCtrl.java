/*
 * Keeps the shooting screen's album button showing the newest photo or video, and opens the album
 * when it is tapped. On resume or a gallery status event, updatePreview runs LoadPreviewCommand on
 * the DB executor. That command queries the newest media row and posts its content URI to commit
 * on the main handler. onPictureAdded does the same with a scaled, rotated bitmap of a just-saved
 * picture and asks for animation. commit skips destroyed fragments and repeated URIs, and hides
 * the button when there is no URI. Otherwise it fills the button through updatePreviewThumbnail
 * and preloads a large copy into GalleryPrivateCache.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.PreloadTarget;
import com.bumptech.glide.request.target.Target;
import com.squareup.otto.Subscribe;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.utils.helper.EndAnimatorListener;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.HandyAsyncTaskEx;
import jp.quatenex.common.android.utils.helper.ThreadingPolicy;
import jp.quatenex.common.android.utils.util.BitmapEx;
import jp.quatenex.common.android.utils.widget.RotatableImageView;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.FragmentStatus;
import jp.quatenex.linecamera.android.common.helper.CustomToastHelper;
import jp.quatenex.linecamera.android.common.helper.GlideHelper;
import jp.quatenex.linecamera.android.common.model.SavedImageInfo;
import jp.quatenex.linecamera.android.common.skin.SkinHelper;
import jp.quatenex.linecamera.android.common.tooltip.SimpleTooltipCtrl;
import jp.quatenex.linecamera.android.common.util.MainHandler;
import jp.quatenex.linecamera.android.gallery.animation.GalleryPrivateCache;
import jp.quatenex.linecamera.android.gallery.media.ImageFacade;
import jp.quatenex.linecamera.android.gallery.model.GalleryModel;
import jp.quatenex.linecamera.android.shooting.model.Orientation;

/**
 * 촬영화면의 "사진보관함" 버튼 및 관련 로직을 수행함
 * 가장 최근 촬영/저장된 사진을 표시함
 * 
 */
public class AlbumPreviewCtrl extends BaseCtrl {
	protected static final LogObject LOG = new LogObject("AlbumPreviewCtrl");
	
	RotatableImageView previewThumbnail;
	/**
	 * One preload target is reused for every preload in commit, sized to GlideHelper.getMaxLength
	 * on both sides to match the override used there.
	 */
	private Target target = PreloadTarget.obtain(GlideHelper.getMaxLength(), GlideHelper.getMaxLength()); // preloadtarget (for glide)
	/**
	 * Guards commit against repeats: a second commit with the same URI, such as another gallery
	 * event while the newest photo is unchanged, does nothing. It starts null, so the first commit
	 * always runs.
	 */
	private String lastContentUri = null; // 마지막으로 업데이트 한 이미지 URI
	
	private final TakeCtrl tc;
	private Activity owner;
	/**
	 * Set as soon as a load is started, so a later resume does not start another one; gallery
	 * status events reload regardless of it.
	 */
	private boolean previewLoaded;

	public AlbumPreviewCtrl(TakeCtrl tc) {
		super(tc);
		this.tc = tc;
		this.owner = tc.owner;
		init();
	}

	/**
	 * 카메라 실행 타입에 따라 갤러리(미리보기) 기능이 비활성화 되었는지 체크
	 * 
	 * @return
	 */
	boolean isPreviewDisabled() {
		return tc.cp.getCameraLaunchType().isGalleryDisabled();
	}

	@Subscribe
	public void onStatus(FragmentStatus s) {
		if (s.isResume() && !previewLoaded) { // resume 시 아직 로드되지 않았으면 미리보기 로드
			updatePreview();
		}
	}
	
	/*============================================================
	 * Button Init&Callback 
	 *============================================================*/
	
	private void init() {
		// The thumb size is stored in PreviewHelper before any load, because onPictureAdded scales
		// new pictures to it.
		PreviewHelper.setThumbSize(owner.getResources().getDimensionPixelSize(R.dimen.album_preview_thumb_size));
		previewThumbnail = tc.topMainMenu.previewThumbnail;
		previewThumbnail.setVisibility(View.GONE); // 최근 사진이 있는지 비동기 체크함(이미지 없을 경우들 동안 보이면 안됨)
		previewThumbnail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickPreviewThumbnail(v);
			}
		});
		
		if (isPreviewDisabled()) {
			// A disabled button stays clickable but dimmed, so a tap can still explain itself
			// through the tooltip in onClickPreviewThumbnail.
			previewThumbnail.setAlpha(0.3f);
		}
	}
	
	
	private void onClickPreviewThumbnail(View v) { // gallery open
		// Taps are ignored while video recording is running.
		if (!tc.videoModel.isRecordStarted()) {
			if (isPreviewDisabled()) { // 버튼 비활성화일 때
				tc.simpleTooltipCtrl.show(new SimpleTooltipCtrl.Param.Builder()
				.icon(R.drawable.take_bottom_image_disable)
				.text(R.string.tooltip_camera_gallery_disabled)
				.position(tc.vm.getPopupType().opened() ? tc.bottomPopup.popup : tc.bottomMainMenu.bottomMenu) // 팝업이 열려 있는지에 따라 툴팁 위치 변경
				.offsetInDp(15)
				.build());
			}
			else {
				tc.sendEvent("camerarollphoto");
				try {
					// The take button is disabled before the album opens. Any exception in these
					// steps is logged and shown as a warning toast instead of propagating.
					tc.takeMain.setBtnEnabled(false);
					tc.topSettingsPopup.ctrl.close(); // 설정 팝업 닫기
					tc.cameraCtrl.cancelTimer(); // 촬영 타이머 취소
					tc.cameraCtrl.overlayCtrl.hideAlbumStater(); // 앨범 스타터 화살표 지우기
					tc.startAlbumActivity();
				} catch (Exception e) {
					LOG.warn(e);
					CustomToastHelper.showWarn(owner, R.string.album_select_error);
				}				
			}
		}
	}


	@Subscribe
	public void onOrientationChanged(Orientation o){
		previewThumbnail.setOrientation(o.degree, true);
	}
	

	@SuppressWarnings("deprecation")
	private void commit(final String contentUri, final Bitmap finalBitmap, final boolean animated) {
		// Reached only through MainHandler posts, so it runs on the main thread. It does nothing
		// once the fragment is destroyed, so no view or Glide work starts after teardown.
		if (!tc.tm.getFragmentStatus().isDestroyed() && (lastContentUri == null || !lastContentUri.equals(contentUri))) {
			lastContentUri = contentUri;

			if (StringUtils.isEmpty(contentUri)) {
				previewThumbnail.setVisibility(View.GONE);
			} else {
				previewThumbnail.setVisibility(View.VISIBLE);
				updatePreviewThumbnail(contentUri, finalBitmap, animated);
				final HandyProfiler profiler = new HandyProfiler(LOG);
				LOG.debug("preload begin " + contentUri);
				// The preload decodes at most the max length on each side, bypasses Glide's memory
				// and disk caches, and loads into the shared preload target. Both listener methods
				// return false, so Glide's default handling continues.
				Glide.with(owner).load(contentUri).asBitmap().override(GlideHelper.getMaxLength(), GlideHelper.getMaxLength()).fitCenter()
						.skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).listener(new RequestListener<String, Bitmap>() {
							@Override
							public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
								return false;
							}
							@Override // 미리 로드한 비트맵의 복사본을 갤러리 private cache에 저장
							public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache,
									boolean isFirstResource) {

								// Bitmap.copy needs a config, and getConfig can return null for
								// some pixel formats, so ARGB_8888 is used in that case. The copy
								// is keyed by the model string, which is the content URI.
								Bitmap.Config config = resource.getConfig();
								if (config == null) {
									config = Bitmap.Config.ARGB_8888;
								}
								GalleryPrivateCache.put(model.toString(), resource.copy(config, false));
								profiler.tockWithDebug("preload completed " + contentUri);
								return false;
							}
						}).into(target);
			}
		}

	}

	
	/**
	 * 가장 최근 사진을 비동기로 조회하여 thumbnail 업데이트
	 */
	public void updatePreview() {
		// The flag is set before the query finishes, so an empty or failing query still counts as
		// loaded.
		previewLoaded = true;
		final HandyAsyncTaskEx loadingTask = new HandyAsyncTaskEx(new LoadPreviewCommand());
		loadingTask.executeOnExecutor(ThreadingPolicy.DB_IO_EXECUTOR);
	}
	
	
	@Subscribe
	public void onStatus(GalleryModel.GalleryStatus status) {
		updatePreview();
	}
	
	
	/**
	 * Gallery 촬영 업데이트.
	 */
	public void onPictureAdded(final SavedImageInfo info) {
		if (AppConfig.isDebug()) {
			LOG.debug("== AlbumPreviewControllerImpl.onPictureAdded " + info);
		}
		final HandyAsyncTaskEx loadingTask = new HandyAsyncTaskEx(new HandyAsyncCommandEx() {
			@Override
			public boolean executeExceptionSafely() throws Exception {
				Bitmap bitmap;
				// Uses the in-memory bitmap when the save supplied one, and otherwise decodes from
				// the file path; both paths scale to PreviewHelper.thumbSize.
				if (info.bitmap != null) {
					bitmap = BitmapEx.scaleGracefully(info.bitmap, PreviewHelper.thumbSize, false, true);
				} else {
					bitmap = BitmapEx.scaleGracefully(info.path, PreviewHelper.thumbSize, true);
				}
				// The bitmap is rotated before centering, so centering works on the upright image.
				bitmap = PreviewHelper.getCenteredBitmap(BitmapEx.rotate(bitmap, info.orientation, true));
				
				final Bitmap finalBitmap = bitmap;
				MainHandler.handler.post(new Runnable() {
					@Override
					public void run() {
						// A missing URI reaches commit as null, which hides the button. Passing
						// animated as true gives the grow effect for a newly saved picture.
						commit(info.uri == null ? null : info.uri.toString(), finalBitmap, true);
					}
				});

				return true;
			}

			@Override
			public void onResult(boolean result, Exception e) {
			}
		});
		loadingTask.executeOnExecutor(ThreadingPolicy.DB_IO_EXECUTOR);
	}

	
	private final class LoadPreviewCommand implements HandyAsyncCommandEx {

		private static final String VIDEO = "video/";
		
		private Cursor getCursor() {
			HandyProfiler profiler = new HandyProfiler(LOG);
			Cursor cursor = owner.getContentResolver().query(ImageFacade.getContentUri(), null,
					ImageFacade.getMediaSelection(), null,
					MediaStore.Images.ImageColumns.DATE_TAKEN + " desc limit 1");
			if (AppConfig.isDebug()) {
				LOG.info("getAlbumQuery count " + cursor.getCount());
				profiler.tockWithDebug("LoadPreviewCommand.getCursor");
			}
			return cursor;
		}

		@Override
		public boolean executeExceptionSafely() {
			Cursor cursor = getCursor();
			try {
				// When there is no media at all, commit(null) hides the button. The finally block
				// still closes the cursor on this early return.
				if (!cursor.moveToFirst()) {
					MainHandler.handler.post(new Runnable() {
						@Override
						public void run() {
							commit(null, null, false);
						}
					});
					return true;
				}

				long id = cursor.getLong(cursor.getColumnIndex(Media._ID));
				
				String mimeType = cursor.getString(cursor.getColumnIndex(Media.MIME_TYPE));
				final String contentUri;
				// A video MIME type selects the video content base. A null or any other type is
				// treated as an image.
				if (null != mimeType && mimeType.startsWith(VIDEO)) {
					contentUri = ImageFacade.BASE_CONTENT_STRING_VIDEOS + id;
				}
				else {
					contentUri = ImageFacade.BASE_CONTENT_STRING_IMAGES + id;
				}

				MainHandler.handler.post(new Runnable() { @Override public void run() {
					commit(contentUri, null, false);
				} });
			} finally {
				cursor.close();
			}
			return true;
		}

		@Override
		public void onResult(boolean result, Exception e) {
		}
	}

	
	/**
	 * Draws the thumbnail. An empty URI gets the skin background color and a given bitmap is set
	 * directly. Otherwise Glide loads a center-cropped image into the view, and the method returns
	 * before any animation runs.
	 */
	private void updatePreviewThumbnail(final String contentUri, Bitmap bitmap, boolean animated) {
		if (StringUtils.isEmpty(contentUri)) {
			previewThumbnail.setImageDrawable(new ColorDrawable(SkinHelper.getColorFromAttr(R.attr.color_bg01_05)));
		} else {
			if (bitmap == null) {
				Glide.with(owner).load(contentUri).asBitmap().centerCrop().listener(new RequestListener<String, Bitmap>() {
					@Override
					public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) { return false; }
					@Override
					public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
						// Raises the thumbnail above the button once Glide's image is ready.
						previewThumbnail.bringToFront();
						return false;
					}
				}).into(previewThumbnail);
				return;
			} else {
				previewThumbnail.setImageBitmap(bitmap);
			}
		}

		if (animated) {	// 사진이 추가되었음을 표현하기 위해 썸네일이 커졌다가 원래 크기로 돌아오는 효과를 준다.
			previewThumbnail.bringToFront();	// 최근 사진을 버튼위에 보여줌.
			// Both axes scale 0 → 1.1 → 1.0 over 250 ms.
			ObjectAnimator ani = ObjectAnimator.ofPropertyValuesHolder(previewThumbnail, PropertyValuesHolder.ofFloat("scaleX", 0, 1.1f, 1.0f), PropertyValuesHolder.ofFloat("scaleY", 0, 1.1f, 1.0f));
			ani.setDuration(250);
			ani.start();
			ani.addListener(new EndAnimatorListener() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// When the animation ends, the save progress view is raised back above the
					// thumbnail that was just brought to front.
					tc.topMainMenu.saveProgress.bringToFront();
				}
			});
		}

	}

}
