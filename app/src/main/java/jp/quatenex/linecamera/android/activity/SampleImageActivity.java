/*
 * Shows a full-screen pager of sample images that zooms in from, and back out to, a rectangle
 * supplied by the caller. A caller opens it through startActivity with a list of ImageInfo parcels
 * and a start index. onCreate loads the current thumbnail into the animView overlay, hides the
 * pager, and runs a scale-plus-translate animation from that item's beginRect to a rectangle where
 * the bitmap fits centred on the screen. When that animation ends the overlay is hidden and the
 * pager shown. The adapter's click listener or the back key then runs the reverse animation and
 * finishes after a short delay. currentImageInfo, reset on each page selection, chooses the
 * rectangles both animations use.
 */
package jp.quatenex.linecamera.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.image.SafeBitmap;
import jp.quatenex.common.android.utils.helper.ImageCacheHelper;
import jp.quatenex.common.android.utils.helper.ImageDownloaderListenerImpl;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.adapter.SampleImageViewPagerAdapter;
import jp.quatenex.linecamera.android.common.widget.touch.TouchImageView;
import jp.quatenex.linecamera.android.edit.model.Size;
import jp.quatenex.linecamera.android.edit.util.EditImageDownloader;

public class SampleImageActivity extends BaseActivity {
	/**
	 * The enter animation waits its start offset, then runs for its duration. The exit animation
	 * and the posted finish both take 200 ms, so finish is due as the exit animation ends.
	 */
	private static final int MILLIS_ENTER_START_OFFSET = 300;
	private static final int MILLIS_ENTER_DURATION = 400;
	private static final int MILLIS_EXIT_DURATION = 200;
	private static final int MILLIS_EXIT_FADE = 200;

	public static final String PARAM_IMAGE_INFOS = "imageInfos";
	public static final String PARAM_FIRST_IMAGE_INDEX = "firstImageIndex";

	private TouchImageView animView;
	private ViewPager viewPager;
	private SampleImageViewPagerAdapter sampleImageViewPagerAdapter;

	private ArrayList<ImageInfo> imageInfos;
	private ImageInfo currentImageInfo;
	/**
	 * exitAnimation runs only once this is true; exit requests made during the enter animation are
	 * dropped.
	 */
	private boolean endOfEnterAnimation = false;
	private boolean beginOfExitAnimation = false;
	private ImageDownloader imageDownloader;
	private ImageDownloaderListenerImpl imageDownloaderListener;

	/**
	 * onCreate calls imageInfos.get with the index, so it must lie within the list.
	 */
	public static void startActivity(Activity activity, ArrayList<ImageInfo> imageInfos, int firstImageIndex) {
		Intent intent = new Intent(activity, SampleImageActivity.class);
		intent.putParcelableArrayListExtra(PARAM_IMAGE_INFOS, imageInfos);
		intent.putExtra(PARAM_FIRST_IMAGE_INDEX, firstImageIndex);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.sample_image_enter_fade_in, R.anim.sample_image_enter_fade_out);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.sample_image);

		Intent intent = getIntent();

		// The same downloader loads thumbnails into animView and, in releaseBitmap, cancels that
		// load.
		final ImageDownloader imageDownloader = EditImageDownloader.getDownloader("noResourceBigImageDownloader");
		this.imageDownloader = imageDownloader;
		this.imageDownloaderListener = new ImageDownloaderListenerImpl(0, this) {
			@Override
			public void onLoadCompleted(ImageView view, boolean isImmediatelyBinding, SafeBitmap bitmap) {
				super.onLoadCompleted(view, isImmediatelyBinding, bitmap);
			}
		};

		animView = (TouchImageView) findViewById(R.id.post_animview);
		final TextView pageIndexTextView = (TextView) findViewById(R.id.pager_index_text);
		imageInfos = intent.getParcelableArrayListExtra(PARAM_IMAGE_INFOS);
		int firstImageIndex = intent.getIntExtra(PARAM_FIRST_IMAGE_INDEX, 0);

		viewPager = (ViewPager) findViewById(R.id.sample_view_pager);
		// The adapter's click callback closes the viewer through the exit animation.
		sampleImageViewPagerAdapter = new SampleImageViewPagerAdapter(this, viewPager, imageInfos, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitAnimation();
            }
		});
		ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener () {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int position) {
				// The label is one-based: position 0 of 5 pages reads "1 / 5".
				pageIndexTextView.setText(String.format("%d / %d", position + 1, sampleImageViewPagerAdapter.getCount()));

				currentImageInfo = imageInfos.get(position);
				// Loading each selected page's thumbnail into the hidden overlay means the exit
				// animation starts from the image the user is looking at.
				imageDownloader.download(currentImageInfo.thumbUrl, animView, imageDownloaderListener);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					sampleImageViewPagerAdapter.onScrollStateIdle();
				}
			}
		};
		this.viewPager.setAdapter(sampleImageViewPagerAdapter);
		// setCurrentItem runs before the listener is attached, so onPageSelected is called by hand
		// at 116. That sets the label, the thumbnail and currentImageInfo, which enterAnimation
		// reads straight after.
		this.viewPager.setCurrentItem(firstImageIndex);
		// The pager stays hidden until inAnimationListener reports the end of the enter animation.
		this.viewPager.setVisibility(View.GONE);

		this.viewPager.setOnPageChangeListener(onPageChangeListener);
		onPageChangeListener.onPageSelected(firstImageIndex);
		this.endOfEnterAnimation = false;

		enterAnimation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ImageCacheHelper.releaseBitmapInImageView(animView);
	}

	/**
	 * Treats the shorter display side as width and the longer as height in any rotation, then
	 * centres the fitted size. For example, a 1080x1920 display and an 800x600 bitmap fit to
	 * 1080x810, giving left 0, top 960-405=555, and Rect(0, 555, 1080, 1365).
	 */
	private Rect computeEndRect(Size bitmapSize) {
		Rect endRect;

		Display display = getWindowManager().getDefaultDisplay();
		int screenWidth = Math.min(display.getWidth(), display.getHeight());
		int screenHeight = Math.max(display.getWidth(), display.getHeight());
		final int[] centerInsideSize = getCenterInsideSize(bitmapSize.width, bitmapSize.height, screenWidth, screenHeight);
		int left = screenWidth / 2 - centerInsideSize[0] / 2;
		int top = screenHeight / 2 - centerInsideSize[1] / 2;
		endRect = new Rect(left, top, left + centerInsideSize[0], top + centerInsideSize[1]);
		return endRect;
	}

	/**
	 * Takes the smaller of the two ratios so both sides fit; the image may grow or shrink. For
	 * 800x600 in 1080x1920, min(1.35, 3.2)=1.35 gives 1080x810, truncated to int.
	 */
	private int[] getCenterInsideSize(int imageWidth, int imageHeight, int viewWidth, int viewHeight) {
		float widthScale = (float)viewWidth / (float)imageWidth;
		float heightScale = (float)viewHeight / (float)imageHeight;
		float scale = Math.min(widthScale, heightScale);

		int[] ret = new int[2];
		ret[0] = (int)((float)imageWidth * scale);
		ret[1] = (int)((float)imageHeight * scale);
		return ret;
	}

	private void enterAnimation() {
		animView.setVisibility(View.VISIBLE);
		viewPager.setVisibility(View.GONE);
		Animation animation = buildAnimation(currentImageInfo.beginRect, computeEndRect(currentImageInfo.bitmapSize), currentImageInfo.bitmapSize, MILLIS_ENTER_START_OFFSET, MILLIS_ENTER_DURATION, inAnimationListener, true);
		animView.startAnimation(animation);
	}

	/**
	 * When the enter zoom finishes, swaps the overlay for the pager and unlocks exitAnimation.
	 * clearAnimation drops the fill-after transform before the overlay is hidden.
	 */
	Animation.AnimationListener inAnimationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			endOfEnterAnimation = true;
			animView.clearAnimation();
			viewPager.setVisibility(View.VISIBLE);
			animView.setVisibility(View.INVISIBLE);
		}
	};

	private void exitAnimation() {
		if (endOfEnterAnimation || beginOfExitAnimation) {
			viewPager.setVisibility(View.INVISIBLE);
			animView.setVisibility(View.VISIBLE);
			beginOfExitAnimation = true;

			// The enter path in reverse: from the fitted screen rectangle back to the caller's
			// beginRect.
			Rect beginRect = computeEndRect(currentImageInfo.bitmapSize);
			Rect endRect = currentImageInfo.beginRect;
			Animation animation = buildAnimation(beginRect, endRect, currentImageInfo.bitmapSize, 0, MILLIS_EXIT_DURATION, null, true);
			// No listener is given to the exit animation; finish and the exit transition are
			// driven only by this delayed post.
			animView.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
					overridePendingTransition(R.anim.sample_image_exit_fade_in, R.anim.sample_image_exit_fade_out);
				}
			}, MILLIS_EXIT_FADE);

			animView.startAnimation(animation);
		}
	}

	/**
	 * Scales and moves the view together and returns null when either rectangle is null.
	 * ScaleAnimation's four-argument form pivots at (0,0), so translating to each rect's left/top
	 * places the top-left corner there.
	 */
	private Animation buildAnimation(Rect start, Rect stop, Size thumbBitmapSize, int startOffset, int duration, Animation.AnimationListener animationListener, boolean isPotrait) {
		AnimationSet animationSet = null;
		if (start != null && stop != null) {
			// false lets the scale and the translate each keep its own AccelerateInterpolator.
			animationSet = new AnimationSet(false);
			animationSet.setStartOffset(startOffset);

			float fromBitmapScaleFactorX = 1.0f;
			float fromBitmapScaleFactorY = 1.0f;
			float toBitmapScaleFactorX = (float)stop.width() / (float)start.width();
			float toBitmapScaleFactorY = (float)stop.height() / (float)start.height();
			// Both callers pass true. The factors are then taken against the bitmap's own size
			// rather than the start rect. For example, with start width 200, stop width 1080 and a
			// bitmap width of 800, X scales from 0.25 to 1.35.
			if (isPotrait) {
				fromBitmapScaleFactorX = (float)start.width() / (float)thumbBitmapSize.width;
				fromBitmapScaleFactorY = (float)start.height() / (float)thumbBitmapSize.height;
				toBitmapScaleFactorX = (float)stop.width() / (float)thumbBitmapSize.width;
				toBitmapScaleFactorY = (float)stop.height() / (float)thumbBitmapSize.height;
			}
			ScaleAnimation scaleAnimation = new ScaleAnimation(
					fromBitmapScaleFactorX,
					toBitmapScaleFactorX,
					fromBitmapScaleFactorY,
					toBitmapScaleFactorY);
			scaleAnimation.setDuration(duration);
			scaleAnimation.setInterpolator(new AccelerateInterpolator());
			animationSet.addAnimation(scaleAnimation);

			TranslateAnimation translateAnimation = new TranslateAnimation(
					TranslateAnimation.ABSOLUTE,
					start.left,
					TranslateAnimation.ABSOLUTE,
					stop.left,
					TranslateAnimation.ABSOLUTE,
					start.top,
					TranslateAnimation.ABSOLUTE,
					stop.top);
			translateAnimation.setDuration(duration);
			translateAnimation.setInterpolator(new AccelerateInterpolator());
			animationSet.addAnimation(translateAnimation);
			animationSet.setDuration(duration);
			// Keeps the final frame applied after the animation ends, until clearAnimation or
			// finish.
			animationSet.setFillAfter(true);

			if (animationListener != null) {
				animationSet.setAnimationListener(animationListener);
			}
		}
		return animationSet;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Cancels any thumbnail download still aimed at animView while the activity is stopped.
		releaseBitmap();
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Back runs the exit animation instead of finishing at once; while the enter animation is
		// still running, back does nothing.
		exitAnimation();
	}

	private void releaseBitmap() {
		this.imageDownloader.cancelDownload(animView);
	}

	/**
	 * Carries each image's thumbnail and original URLs, the caller's on-screen start rectangle and
	 * the bitmap size through the launching Intent.
	 */
	public static class ImageInfo implements Parcelable {
		public final Rect beginRect;
		public final Size bitmapSize;
		public final String thumbUrl;
		public final String origUrl;

		public ImageInfo(String thumbUrl, String origUrl, Rect beginRect, Size bitmapSize) {
			this.thumbUrl = thumbUrl;
			this.origUrl = origUrl;
			this.beginRect = beginRect;
			this.bitmapSize = bitmapSize;
		}

		/**
		 * Reads fields in the exact order writeToParcel writes them; changing one order requires
		 * changing the other.
		 */
		public ImageInfo(Parcel parcel) {
			this.thumbUrl = parcel.readString();
			this.origUrl = parcel.readString();
			this.beginRect = parcel.readParcelable(Rect.class.getClassLoader());
			this.bitmapSize = parcel.readParcelable(Size.class.getClassLoader());
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeString(thumbUrl);
			out.writeString(origUrl);
			out.writeParcelable(beginRect, flags);
			out.writeParcelable(bitmapSize, flags);
		}

		public static final Parcelable.Creator<ImageInfo> CREATOR = new Parcelable.Creator<ImageInfo>() {
			@Override
			public ImageInfo createFromParcel(Parcel parcel) {
				return new ImageInfo(parcel);
			}

			@Override
			public ImageInfo[] newArray(int size) {
				return new ImageInfo[size];
			}
		};
	}
}
