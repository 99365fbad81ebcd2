/*
 * Shows one video page of a pager whose parent fragment, when it implements
 * IFragmentSwipableContainer, supplies the video's content string by page position and registers
 * this fragment under that position. Glide loads the video URI as a bitmap into the thumbnail.
 * play swaps the thumbnail and the play button for the TouchVideoView, and stop, called on
 * completion, onPause and onHidden, brings them back. Taps on the thumbnail or the video ask the
 * container to toggle its mode, while canSwipeUp and getBitmapFromImageView answer the container's
 * queries about this page.
 */
package jp.quatenex.linecamera.android.gallery.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.interfaces.IFragmentSwipable;
import android.support.v4.interfaces.IFragmentSwipableContainer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.helper.GlideHelper;
import jp.quatenex.linecamera.android.gallery.widget.TouchVideoView;

/**
 * One video of the pager: its first frame with a play button; the play button plays it in
 * place. A tap shows or hides the pager's bars. Leaving the page (onHidden) stops the video.
 */
public class VideoEndFragment extends Fragment implements IFragmentSwipable {

    /**
     * newInstance writes this key, and onCreateView reads it back as the page index used with the
     * container.
     */
    private static final String KEY_POSITION = "gallery.const.pagePosition";

    private int position;
    private TouchVideoView videoView;
    private ImageView thumbnail;
    private ImageView playButton;
    private Uri videoUri;

    /**
     * position must be the index the container uses in getContent, or the page shows another
     * item's content.
     */
    public static VideoEndFragment newInstance(int position) {
        VideoEndFragment fragment = new VideoEndFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Null when there is no parent fragment or it is not a container; every caller checks for
     * that, so the page still shows but toggles nothing and loads no content.
     */
    private IFragmentSwipableContainer getContainer() {
        Fragment parent = getParentFragment();
        return parent instanceof IFragmentSwipableContainer ? (IFragmentSwipableContainer) parent : null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gallery_end_video_fragment, container, false);
        position = getArguments().getInt(KEY_POSITION);
        videoView = (TouchVideoView) view.findViewById(R.id.end_video);
        thumbnail = (ImageView) view.findViewById(R.id.end_video_thumbnail);
        playButton = (ImageView) view.findViewById(R.id.end_video_play);

        // The video reports taps through its own single-tap callback, while the thumbnail uses a
        // plain click listener; both lead to the same toggleMode call.
        TouchVideoView.OnSingleTapConfirmedListener toggle = new TouchVideoView.OnSingleTapConfirmedListener() {
            @Override
            public void onSingleTapConfirmed() {
                IFragmentSwipableContainer swipableContainer = getContainer();
                if (swipableContainer != null) {
                    swipableContainer.toggleMode();
                }
            }
        };
        videoView.setOnSingleTapConfirmedListener(toggle);
        thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IFragmentSwipableContainer swipableContainer = getContainer();
                if (swipableContainer != null) {
                    swipableContainer.toggleMode();
                }
            }
        });
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });
        // At the end of playback, stop brings back the thumbnail and the play button.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        });

        // With no container, videoUri stays null, so play does nothing and the thumbnail stays
        // empty.
        IFragmentSwipableContainer swipableContainer = getContainer();
        if (swipableContainer != null) {
            swipableContainer.registerFragment(position, this);
            Object content = swipableContainer.getContent(position);
            // Null or empty content leaves videoUri null for the same reason; any other object is
            // turned into a URI through toString.
            if (content != null && !"".equals(content)) {
                videoUri = Uri.parse(content.toString());
                // override caps both sides at GlideHelper.getMaxLength and fitCenter keeps the
                // aspect ratio inside that box.
                Glide.with(this).load(videoUri).asBitmap()
                        .override(GlideHelper.getMaxLength(), GlideHelper.getMaxLength())
                        .fitCenter()
                        .into(thumbnail);
            }
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping here means playback does not continue once the fragment is paused, and the page
        // comes back showing the thumbnail.
        stop();
    }

    private void play() {
        if (videoUri == null) {
            return;
        }
        // INVISIBLE keeps the thumbnail's space in the layout, while the play button is removed
        // with GONE.
        thumbnail.setVisibility(View.INVISIBLE);
        playButton.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        // The URI is set again on every play because stop calls stopPlayback, so each play starts
        // from the beginning.
        videoView.setVideoURI(videoUri);
        videoView.start();
    }

    private void stop() {
        // videoView, thumbnail and playButton are all set together in onCreateView, so this one
        // check covers all three before the view exists.
        if (videoView == null) {
            return;
        }
        videoView.stopPlayback();
        thumbnail.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
    }

    /** Hidden while the share screen lies over the page. */
    public void hideVideoView() {
        // Only visibility changes here; playback goes on if the video was playing. Before
        // onCreateView, both this method and showVideoView do nothing.
        if (videoView != null) {
            videoView.setVisibility(View.INVISIBLE);
        }
    }

    public void showVideoView() {
        if (videoView != null) {
            videoView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Type getType() {
        return Type.VIDEO;
    }

    /** Not while the video plays. */
    @Override
    public boolean canSwipeUp() {
        // Swiping up is allowed before the view exists and whenever the video is not playing.
        return videoView == null || !videoView.isPlaying();
    }

    @Override
    public Bitmap getBitmapFromImageView() {
        // Null until Glide has set a BitmapDrawable, and also when the thumbnail holds any other
        // kind of drawable.
        Drawable drawable = thumbnail == null ? null : thumbnail.getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    @Override
    public void onAnimationEnd() {
    }

    @Override
    public void onHidden() {
        stop();
    }
}
