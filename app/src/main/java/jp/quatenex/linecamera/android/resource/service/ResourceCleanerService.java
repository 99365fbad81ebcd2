package jp.quatenex.linecamera.android.resource.service;

import java.io.File;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.quatenex.linecamera.android.CameraApplication;
import jp.quatenex.linecamera.android.resource.helper.FileHelper;
import jp.quatenex.linecamera.android.resource.model.SectionMeta;

/**
 * Removes the folders of sections that are no longer recorded as downloaded (deleted, or whose
 * valid days are over). It does nothing while an edit screen is open, as that may use them.
 */
public class ResourceCleanerService {

	private static final ResourceCleanerService instance = new ResourceCleanerService();

	public static ResourceCleanerService instance() {
		return instance;
	}

	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private int editedCount;

	public synchronized void increaseEditedCount() {
		editedCount++;
	}

	public synchronized void decreaseEditedCount() {
		if (editedCount > 0) {
			editedCount--;
		}
	}

	synchronized boolean isEditing() {
		return editedCount > 0;
	}

	/** Cleans on a background thread. */
	public void run() {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				runSync();
			}
		});
	}

	public void runSync() {
		if (isEditing()) {
			return;
		}
		Date now = new Date();
		for (SectionDownloadRecorder recorder : SectionDownloadRecorder.values()) {
			File[] dirs = FileHelper.getSectionRootDir(CameraApplication.getContext(), recorder.urlPath).listFiles();
			if (dirs == null) {
				continue;
			}
			for (File dir : dirs) {
				long sectionId;
				try {
					sectionId = Long.parseLong(dir.getName());
				} catch (NumberFormatException e) {
					continue;
				}
				SectionMeta meta = recorder.getMeta(sectionId);
				if (meta == null || !meta.isDownloaded() || meta.isExpired(now)) {
					FileHelper.deleteFiles(dir);
				}
			}
		}
	}
}
