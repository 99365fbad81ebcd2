/*
 * Opens gallery screens from a fragment, so each result is delivered to that fragment's
 * onActivityResult under the caller's request code. The multi-select path opens the collage
 * gallery with the frame count and the previously picked media, so the gallery can show the prior
 * selection. start opens the album gallery instead; if building or launching that intent throws,
 * it logs the error and shows a warning toast.
 */
package jp.quatenex.linecamera.android.common.helper;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.gallery.enums.GalleryType;
import jp.quatenex.linecamera.android.gallery.enums.StartMode;
import jp.quatenex.linecamera.android.gallery.media.MediaItem;
import jp.quatenex.linecamera.android.gallery.util.GalleryIntentBuilder;

public class CollageGalleryStarter {
    private static final LogObject LOG = new LogObject("CollageGalleryStarter");
    private Activity owner;
    private Fragment fragment;

    public CollageGalleryStarter(Fragment fragment) {
        // The activity is read once at construction, so the fragment should already be attached;
        // it serves as the intent's context and as the toast context.
        this.owner = fragment.getActivity();
        this.fragment = fragment;
    }

    public void startMultiSelectGallery(int requestCode, ArrayList<MediaItem> mediaList, int frameNum) {
        Intent galleryIntent = new GalleryIntentBuilder.Builder(owner, GalleryType.COLLAGE)
                .isStartWithAnimation(true)
                .startMode(StartMode.NONE)
                .isHideExtraButton(true)
                .collageCount(frameNum)
                .prevCollageItem(mediaList)
                .build();
        // Launched through the fragment, not the activity, so the result comes back to the
        // fragment.
        fragment.startActivityForResult(galleryIntent, requestCode);
    }

    public void start(int requestCode) {
        startLineCameraAlbumActivity(requestCode);
    }

    private void startLineCameraAlbumActivity(int requestCode) {
        try {
            Intent galleryIntent = new GalleryIntentBuilder.Builder(owner, GalleryType.ALBUM)
                    .isHideExtraButton(true)
                    .startMode(StartMode.NONE)
                    .build();
            fragment.startActivityForResult(galleryIntent, requestCode);
        } catch (Exception e) {
            LOG.warn(e);
            CustomToastHelper.showWarn(owner, R.string.failed_to_load_galley);
        }
    }
}
