/*
 * A font download first fetches the detail JSON, reads it into FontDetail and checks the file
 * name. It then fetches the file into a cache temp folder with the whole 0 to 100 progress. The
 * file is renamed into the fonts folder and a database row is stored with the raw detail. If
 * storing the row fails, the saved file is deleted; cleanUp clears only the temp folder.
 */
package jp.quatenex.linecamera.android.resource.service;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import jp.quatenex.android.common.exception.InvalidStatusCodeException;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.resource.api.GsonHelper;
import jp.quatenex.linecamera.android.resource.exception.ServerErrorException;
import jp.quatenex.linecamera.android.resource.helper.FileHelper;
import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;
import jp.quatenex.linecamera.android.resource.model.ResultContainer;
import jp.quatenex.linecamera.android.resource.model.font.FontFormat;
import jp.quatenex.linecamera.android.resource.model.font.FontType;
import jp.quatenex.linecamera.android.resource.net.SuffixedUrlBuilder;

/**
 * Reads the font's detail from "/font/detail?fontId=", downloads its file from the CDN
 * ("font/{fontId}/{fileName}") into the downloaded fonts' folder and records it in the downloaded
 * fonts.
 */
public class FontDownloadServiceImpl extends AbstractDownloadService<Long> implements FontDownloadService {

	/**
	 * Gson fills these from the detail's result object by field name; missing fields stay null or
	 * 0.
	 */
	static class FontDetail {
		long fontId;
		String fileName;
		int fontFormat;
		int availableDays;
	}

	public FontDownloadServiceImpl(Context context) {
		super(context);
	}

	@Override
	long getId(Long item) {
		// The font id is the item itself.
		return item;
	}

	File getTempDir(long id) {
		return new File(context.getCacheDir(), "download/font/" + id);
	}

	JsonObject loadDetail(long fontId) throws Exception {
		String url = SuffixedUrlBuilder.getSuffixedUrlFromUrl(ServerTypeHelper.getApiServer() + "/font/detail?fontId="
				+ fontId);
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new InvalidStatusCodeException("failed to load " + url, status);
			}
			InputStreamReader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			try {
				ResultContainer<JsonObject> resultContainer = GsonHelper.buildDateParsableGson().fromJson(reader,
						new TypeToken<ResultContainer<JsonObject>>() {
						}.getType());
				// Errors reported by the server are raised here, before the result is read.
				ServerErrorException.checkError(resultContainer);
				return resultContainer.result;
			} finally {
				reader.close();
			}
		} finally {
			connection.disconnect();
		}
	}

	@Override
	void runDownload(Long item, long id) throws Exception {
		JsonObject json = loadDetail(id);
		FontDetail detail = new Gson().fromJson(json, FontDetail.class);
		checkCancelled(id);
		// Rejecting "/" and ".." keeps the name a single entry inside the temp folder and the CDN
		// path.
		if (detail.fileName == null || detail.fileName.contains("/") || detail.fileName.contains("..")) {
			throw new IllegalStateException("bad font file name " + detail.fileName);
		}
		File tempDir = getTempDir(id);
		FileHelper.deleteFiles(tempDir);
		File temp = new File(tempDir, detail.fileName);
		// A font has no later steps, so fetch reports the full 100.
		fetch(ServerTypeHelper.getCDNServer() + "font/" + id + "/" + detail.fileName, temp, id, 100);
		checkCancelled(id);
		// Saved as "{fontId}{extension}" in the downloaded fonts' folder.
		String savedName = id + FontFormat.getFontFormatFromValue(detail.fontFormat).extension;
		File saved = new File(FontType.DOWNLOADED.getDir(), savedName);
		moveInPlace(temp, saved);
		try {
			DBContainer.instance().downloadedFontDao.insertOrUpdate(id, savedName, detail.fontFormat,
					detail.availableDays, json.toString());
		} catch (RuntimeException e) {
			// Only runtime exceptions are caught here; the saved file is removed so no font file
			// stays without its row, and the rethrow leads to FAILED.
			FileHelper.deleteFiles(saved);
			throw e;
		}
		FileHelper.deleteFiles(tempDir);
	}

	@Override
	void cleanUp(long id) {
		// The fonts folder is not touched here; runDownload deletes the saved file itself when the
		// row cannot be stored.
		FileHelper.deleteFiles(getTempDir(id));
	}
}
