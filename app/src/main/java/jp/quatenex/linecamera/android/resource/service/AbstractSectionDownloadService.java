/*
 * A section download runs in a fixed order. It fetches the zip into a cache temp folder, which
 * fills progress up to 90, then unzips it and parses items.json into the recorder's item class. It
 * moves the images into the cacher and the rest into the section folder, then records the rows,
 * reports 100 and marks the overview bo dirty. The subclass's SectionDownloadRecorder supplies the
 * path segment, the item class and the database access.
 */
package jp.quatenex.linecamera.android.resource.service;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.ImageFileCacher;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.resource.api.GsonHelper;
import jp.quatenex.linecamera.android.resource.bo.AbleToSetDirty;
import jp.quatenex.linecamera.android.resource.helper.FileHelper;
import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;
import jp.quatenex.linecamera.android.resource.model.AbstractSectionDetail;

/**
 * Downloads a section's zip from the CDN ("{urlPath}/{sectionId}/package.zip"), unpacks it, moves
 * each image to where the editor looks for it (the file cacher of the section's download type,
 * under the image's CDN url), keeps its items.json in the section folder and records those items
 * as downloaded.
 */
abstract class AbstractSectionDownloadService<T extends AbstractSectionDetail> extends AbstractDownloadService<T> {

	static final String ZIP_NAME = "package.zip";
	static final String ITEMS_JSON = "items.json";

	private final SectionDownloadRecorder recorder;

	AbstractSectionDownloadService(Context context, SectionDownloadRecorder recorder) {
		super(context);
		this.recorder = recorder;
	}

	/** The overview bo that shows the section next. */
	abstract Class<?> getOverviewBoClass();

	@Override
	long getId(T item) {
		return item.getSectionId();
	}

	/**
	 * Keyed by path segment and id; for example, STAMP section 42 uses
	 * "{cache}/download/stamp/42".
	 */
	File getTempDir(long id) {
		return new File(context.getCacheDir(), "download/" + recorder.urlPath + "/" + id);
	}

	@Override
	void runDownload(T item, long id) throws Exception {
		File tempDir = getTempDir(id);
		// Clears leftovers of an earlier interrupted run, so the zip and the unpacked folder start
		// empty.
		FileHelper.deleteFiles(tempDir);
		File zip = new File(tempDir, ZIP_NAME);
		fetch(ServerTypeHelper.getCDNServer() + recorder.urlPath + "/" + id + "/" + ZIP_NAME, zip, id, 90);
		checkCancelled(id);
		File unpacked = new File(tempDir, "unpacked");
		unzip(zip, unpacked, id);
		File itemsJson = new File(unpacked, ITEMS_JSON);
		// Parsed before anything is moved, so a zip without a usable items.json fails while every
		// file is still in the temp folder.
		List<?> items = readItems(itemsJson);
		checkCancelled(id);
		// The images leave unpacked first, so the section folder receives only items.json and any
		// subfolders.
		moveImagesToCache(item, unpacked);
		moveInPlace(unpacked, FileHelper.getSectionDir(context, recorder.urlPath, id));
		// Recorded only after both moves have succeeded.
		recorder.recordDownloaded(id, item.availableDays, items);
		FileHelper.deleteFiles(tempDir);
		// The fetch stopped at 90; completion is reported only after recording.
		notifyProgress(id, 100);
		Object overviewBo = BeanContainerImpl.instance().getBean(getOverviewBoClass());
		// The bean is marked dirty only if it implements AbleToSetDirty; any other bean is left
		// alone.
		if (overviewBo instanceof AbleToSetDirty) {
			((AbleToSetDirty) overviewBo).setDirty(id);
		}
	}

	/** Each file of the zip is the image of the url "{CDN}{urlPath}/{sectionId}/{file name}". */
	void moveImagesToCache(T section, File unpacked) throws IOException {
		ResourceType type = section.getResourceType();
		ImageFileCacher cacher = type.getImageFileCacher(section.getDownloadType());
		String urlBase = ServerTypeHelper.getCDNServer() + type.urlPath + "/" + section.getSectionId() + "/";
		// Only top-level plain files are moved; files inside subfolders stay with unpacked and go
		// to the section folder.
		for (File file : unpacked.listFiles()) {
			if (file.isFile() && !ITEMS_JSON.equals(file.getName())) {
				moveInPlace(file, new File(cacher.getFilePathFromUrl(urlBase + file.getName())));
			}
		}
	}

	List<?> readItems(File itemsJson) throws IOException {
		if (!itemsJson.isFile()) {
			throw new IOException("no " + ITEMS_JSON + " in section zip");
		}
		InputStreamReader reader = new InputStreamReader(new FileInputStream(itemsJson), "UTF-8");
		try {
			List<?> items = GsonHelper.buildDateParsableGson().fromJson(reader,
					TypeToken.getParameterized(List.class, recorder.itemClass).getType());
			// Gson returns null for an empty file, and that becomes an empty list.
			return items == null ? new ArrayList<Object>() : items;
		} finally {
			reader.close();
		}
	}

	void unzip(File zip, File destDir, long id) throws IOException {
		// The trailing separator stops a sibling such as ".../unpacked2" from passing the prefix
		// test below.
		String destPath = destDir.getCanonicalPath() + File.separator;
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zip));
		try {
			ZipEntry entry;
			byte[] buf = new byte[8192];
			while ((entry = zis.getNextEntry()) != null) {
				checkCancelled(id);
				File out = new File(destDir, entry.getName());
				// A name such as "../x" resolves outside destDir and aborts the download.
				if (!out.getCanonicalPath().startsWith(destPath)) {
					throw new IOException("bad zip entry " + entry.getName());
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				OutputStream os = new FileOutputStream(out);
				try {
					int n;
					// read returns -1 at the end of the current entry, so each output file gets
					// only its own entry's bytes.
					while ((n = zis.read(buf)) >= 0) {
						os.write(buf, 0, n);
					}
				} finally {
					os.close();
				}
			}
		} finally {
			zis.close();
		}
	}

	@Override
	void cleanUp(long id) {
		// The temp folder is removed after every failed or cancelled run.
		FileHelper.deleteFiles(getTempDir(id));
		// Only a section that was not recorded before loses its folder and rows.
		if (recorder.getMeta(id) == null || !recorder.getMeta(id).isDownloaded()) {
			FileHelper.deleteFiles(FileHelper.getSectionDir(context, recorder.urlPath, id));
			recorder.recordNotDownloaded(id);
		}
	}
}
