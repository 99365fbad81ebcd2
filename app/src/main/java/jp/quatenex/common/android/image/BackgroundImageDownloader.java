package jp.quatenex.common.android.image;

/** Downloads run in the background, held while the foreground downloads run. */
public interface BackgroundImageDownloader {
    void hold();

    void resume();
}
