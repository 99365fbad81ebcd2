package jp.quatenex.linecamera.android.share.model;

/**
 * What is being shared: a photo or a video. Goes into fragment arguments as a Serializable.
 */
public enum ShareType {
	IMAGE, VIDEO
}
