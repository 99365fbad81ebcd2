/*
 * Shows a looping preview of one video next to a horizontal list of share targets. The fragment
 * must be built by newInstance, because onCreateView reads a UriHolder from the arguments.
 * Playback starts in onResume and stops in onPause, where the video URI is also cleared. The
 * fragment observes ShareAppLoader for as long as its view exists and rebuilds the share list on
 * each notification. The adapter calls back into this fragment to get the URI to share.
 */
package jp.quatenex.linecamera.android.share.Fragment;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.Observable;
import java.util.Observer;

import jp.quatenex.common.android.utils.attribute.BackPressable;
import jp.quatenex.common.android.utils.nstat.NStatHelper;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.fragment.LoggingV4Fragment;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.gallery.fragment.PhotoPagerFragment;
import jp.quatenex.linecamera.android.gallery.fragment.VideoEndFragment;
import jp.quatenex.linecamera.android.gallery.media.MediaItem;
import jp.quatenex.linecamera.android.share.activity.ShareAdapter;
import jp.quatenex.linecamera.android.share.helper.ShareAppLoader;
import jp.quatenex.linecamera.android.share.model.ShareItem;
import jp.quatenex.linecamera.android.share.model.UriHolder;

public class VideoShareFragment extends LoggingV4Fragment implements Observer,
        BackPressable, ShareAdapter.VideoShareCallback {
    /**
     * Argument key under which newInstance stores the UriHolder and onCreateView reads it back.
     */
    private static final String KEY_URI = "key.VideoShareFragment.uri";
    private ShareAdapter shareAdapter;
    private VideoView videoView;
    private UriHolder uri;

    public static VideoShareFragment newInstance(MediaItem item) {

        Bundle bundle = new Bundle();

        UriHolder holder = new UriHolder(item.getUri(), Uri.fromFile(new File(item.mFilePath)));

        bundle.putParcelable(KEY_URI, holder);

        VideoShareFragment fragment = new VideoShareFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public static final String TAG = "VideoShare";
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle args = getArguments();

        // Arguments only come from newInstance, so a fragment created any other way fails here.
        if (args == null) {
            throw new InvalidParameterException("no arguments");
        }

        // Paired with deleteObserver in onDestroyView; until then, each notification from the
        // loader calls update, which rebuilds the adapter.
        ShareAppLoader.instance().addObserver(this);

        uri = args.getParcelable(KEY_URI);

        View layout = inflater.inflate(R.layout.video_share_fragment, container,
                false);

        videoView = (VideoView) layout.findViewById(R.id.video_view);

        // Loop playback
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                videoView.start();
            }
        });

        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener, which would restart playback.
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return true;
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        // Passing this fragment as the callback lets the adapter ask it for the URI and for
        // readiness when an item is shared.
        shareAdapter = ShareAdapter.newVideoInstance(getActivity(), this);
        shareAdapter.init();
        RecyclerView shareAppListView = (RecyclerView) layout.findViewById(R.id.share_app_list);
        shareAppListView.setLayoutManager(layoutManager);
        shareAppListView.setAdapter(shareAdapter);

        View backButton = layout.findViewById(R.id.share_title_left);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NStatHelper.sendEvent("vsh_mnu", "backbutton");
                getActivity().onBackPressed();
            }
        });

        ResType.IMAGE.apply(backButton, StyleGuide.SIMPLE_FG);

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes this fragment from the shared loader, so notifications no longer reach a
        // fragment whose view is gone.
        ShareAppLoader.instance().deleteObserver(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The URI is set again on every resume because stop() clears it on pause.
        videoView.setVideoURI(uri.uri);
        videoView.start();
    }

    /**
     * Stops playback and clears the URI, so no player stays active while the fragment is paused.
     */
    private void stop() {
        videoView.stopPlayback();
        videoView.setVideoURI(null);
    }

    @Override
    public void onPause() {
        super.onPause();

        stop();
    }

    @Override
    public boolean onBackPressed() {
        // Expects a PhotoPagerFragment tagged "PHOTO_END" in the activity; without one, the next
        // line throws a NullPointerException.
        PhotoPagerFragment photoPagerFragment =
                (PhotoPagerFragment) getActivity().getSupportFragmentManager().findFragmentByTag("PHOTO_END");
        
        Fragment fragment = (Fragment) photoPagerFragment.getCurrentFragment();
        // Only a video page has a hidden video view that needs showing again.
        if (fragment instanceof VideoEndFragment) {
            ((VideoEndFragment) fragment).showVideoView();
        }
        photoPagerFragment.enableButtons();
        
        return false;
    }

    @Override
    public void onShareItemClicked(ShareItem item) {
    }

    @Override
    public boolean isReadyForShare() {
        return true;
    }

    @Override
    public UriHolder getUri() {
        return uri;
    }

    /**
     * Called by ShareAppLoader on each notification; re-running init refreshes the share targets.
     */
    @Override
    public void update(Observable observable, Object data) {
        shareAdapter.init();
    }
}
