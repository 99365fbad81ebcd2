package jp.quatenex.linecamera.android.resource.service;

/**
 * Downloads fonts by id to the font folder and records them as downloaded.
 */
public interface FontDownloadService extends DownloadService<Long> {
}
