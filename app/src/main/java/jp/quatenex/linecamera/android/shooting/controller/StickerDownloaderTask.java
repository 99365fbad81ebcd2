/*
 * Downloads one sticker's zip archive and installs its contents as a file-system transaction.
 * beginTransaction clears the sticker directory and makes a temp directory beside it, download
 * saves the archive there, and unzip extracts it and deletes the archive. endTransaction then
 * renames the temp directory into place, after which the status becomes READY. On cancellation the
 * temp directory is deleted and the status is left alone. Any other exception goes through
 * rollback, which deletes the temp directory and marks the status FAILED_OR_UPDATED.
 */
package jp.quatenex.linecamera.android.shooting.controller;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Random;

import jp.quatenex.android.common.exception.InvalidStatusCodeException;
import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.common.android.image.AndroidHttpClient;
import jp.quatenex.common.android.image.CancelableFlushedInputStream;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.utils.exception.CancelledException;
import jp.quatenex.linecamera.android.common.util.SecureUtil;
import jp.quatenex.linecamera.android.resource.helper.FileHelper;
import jp.quatenex.linecamera.android.shooting.helper.CancelableRunnable;
import jp.quatenex.linecamera.android.shooting.model.Sticker;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.io.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.unzip.UnzipUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class StickerDownloaderTask extends CancelableRunnable {
	static final int BUF_SIZE = 8 * 1024;

	static final String TEMPORAL_ZIP_FILE = "temp.zip";
	Sticker sticker;
	StickerStatus status;
	File tempZipDir;
	File tempZipFile;

	public StickerDownloaderTask(Sticker s, StickerStatus status) {
		sticker = s;
		this.status = status;
	}

	@Override
	protected void runSafely() throws Exception {
		downloadCurrentSticker();
	}

	private void downloadCurrentSticker() {
		HandyProfiler profiler = new HandyProfiler(StickerOverviewBo.LOG);
		try {
			beginTransaction();
			download();
			unzip();
			endTransaction();
			status.setReadyStatus(StickerStatus.ReadyStatus.READY);
		} catch (CancelledException e) {
			FileHelper.deleteFiles(tempZipDir);
		} catch (Exception e) {
			StickerOverviewBo.LOG.warn(e);
			rollback();
		} finally {
			if (AppConfig.isDebug()) {
				profiler.tockWithDebug("=== ZipDownloader.run end ===");
			}
		}

	}

	private void rollback() {
		FileHelper.deleteFiles(tempZipDir);
		status.setReadyStatus(StickerStatus.ReadyStatus.FAILED_OR_UPDATED);
	}

	private void endTransaction() {
		StickerOverviewBo.LOG.debug("=== endTransaction ===");
		File destDir = StickerHelper.getStickerDir(sticker.stickerId);
		File[] files = tempZipDir.listFiles();
		// Only the temp directory's top-level files are renamed. A name like a.png becomes a, in
		// the same directory.
		for (File file : files) {
			if (file.getName().endsWith(".png")) {
				String path = file.getAbsolutePath();
				path = path.substring(0, path.length() - ".png".length());
				file.renameTo(new File(path));
			}
		}
		// Renaming the whole temp directory onto the sticker directory is the commit step. A false
		// result throws, so the caller rolls back.
		if (!tempZipDir.renameTo(destDir)) {
			throw new RuntimeException("commit failed");
		}
	}

	@SuppressWarnings("unchecked")
	private void unzip() throws Exception {
		checkCancelled();

		HandyProfiler profiler = new HandyProfiler(StickerOverviewBo.LOG);

		File zipPath = tempZipFile;
		ZipInputStream is = null;
		OutputStream os = null;
		try {
			ZipFile zipFile = new ZipFile(zipPath);

			// A password is set only when the archive is encrypted and the sticker type asks for
			// one. It is built from a decoded constant, the modified date and the sticker id, with
			// the last two joined by an underscore.
			if (zipFile.isEncrypted() && sticker.stickerType.isZipPassword()) {
				zipFile.setPassword(SecureUtil.decode("c3a530c05ac6b891d5165b98036f516d") + sticker.modifiedDate + '_' + sticker.stickerId);
			}

			List<FileHeader> fileHeaderList = zipFile.getFileHeaders();
			// The trailing separator keeps the prefix test below from matching a sibling directory
			// whose name only begins the same way.
			String tempZipDirPath = tempZipDir.getCanonicalPath() + File.separator;
			for (int i = 0; i < fileHeaderList.size(); i++) {
				checkCancelled();

				FileHeader fileHeader = fileHeaderList.get(i);
				if (fileHeader != null) {
					File outFile = new File(tempZipDir, fileHeader.getFileName());
					// entries must stay inside the temp dir
					if (!outFile.getCanonicalPath().startsWith(tempZipDirPath)) {
						throw new IOException("invalid zip entry");
					}
					if (!fileHeader.isDirectory()) {
						File parentDir = outFile.getParentFile();
						if (!parentDir.exists()) {
							parentDir.mkdirs();
						}
						is = zipFile.getInputStream(fileHeader);
						os = new FileOutputStream(outFile);
						byte[] buff = new byte[BUF_SIZE];
						for (int readLen; ((readLen = is.read(buff)) != -1); ) {
							// Checked once per 8192-byte chunk, so a cancel can stop a long entry
							// partway through the copy.
							checkCancelled();

							os.write(buff, 0, readLen);
						}
						closeFileHandlers(is, os);

						UnzipUtil.applyFileAttributes(fileHeader, outFile);

					} else {
						outFile.mkdirs();
					}
				}
			}
		} finally {
			try {
				closeFileHandlers(is, os);
			} catch (IOException closeEx) {
				StickerOverviewBo.LOG.warn(closeEx);
			}
			if (AppConfig.isDebug()) {
				profiler.tockWithDebug("ZipDownloader.unzip");
			}
			// The archive is deleted whether or not extraction succeeded. The extracted files stay
			// behind for commit or rollback.
			zipPath.delete();
		}
	}

	private void closeFileHandlers(ZipInputStream is, OutputStream os) throws IOException {
		if (os != null) {
			os.close();
		}
		if (is != null) {
			is.close();
		}
	}

	private void beginTransaction() {
		StickerOverviewBo.LOG.debug("=== beginTransaction ===");
		File destDir = StickerHelper.getStickerDir(sticker.stickerId);
		// Any copy installed earlier is deleted first, so a failed download leaves no sticker
		// files in the destination.
		FileHelper.deleteFiles(destDir);
		// The temp name is the destination path plus a dot and a random number, such as
		// <dest>.12345. This places it beside the destination so the final rename stays within the
		// same parent directory.
		String tempPath = destDir.getAbsolutePath() + "." + Math.abs(new Random().nextInt());
		if (AppConfig.isDebug()) {
			StickerOverviewBo.LOG.info("=== make tempPath " + tempPath);
		}
		tempZipDir = new File(tempPath);
		tempZipFile = new File(tempZipDir, TEMPORAL_ZIP_FILE);
		tempZipDir.mkdirs();
	}

	private void download() throws IOException {
		HttpGet getRequest = new HttpGet(sticker.getDownloadUrl());
		// An empty Accept-Encoding asks the server to send the body without content coding, so the
		// saved bytes are the zip itself.
		getRequest.addHeader("Accept-Encoding", "");
		AndroidHttpClient client = AndroidHttpClient.newInstance(HandyHttpClientImpl.userAgent);
		HandyProfiler profiler = new HandyProfiler(StickerOverviewBo.LOG);
		try {
			HttpResponse response = client.execute(getRequest);
			int statusCode = response.getStatusLine().getStatusCode();
			// Any status other than 200 throws, and downloadCurrentSticker handles that through
			// rollback.
			if (statusCode != 200) {
				throw new InvalidStatusCodeException("failed to download", statusCode);
			}
			HttpEntity entity = response.getEntity();
			downloadToFile(tempZipFile, entity);
		} finally {
			// Aborting the request releases the connection even when the body was not fully read.
			getRequest.abort();
			client.close();
			if (AppConfig.isDebug()) {
				profiler.tockWithDebug("ZipDownloader.download");
			}
		}
	}

	/**
	 * @param zipPath  파일경로
	 * @param entity	HTTP결과
	 * @throws java.io.IOException	IO오류
	 */
	private void downloadToFile(File zipPath, HttpEntity entity) throws IOException {
		InputStream inputStream = null;
		BufferedInputStream in = null;
		FileOutputStream fos = null;
		try {
			inputStream = entity.getContent();
			in = new BufferedInputStream(new CancelableFlushedInputStream(inputStream, this));
			fos = new FileOutputStream(zipPath);
			int count;
			byte[] buffer = new byte[BUF_SIZE];
			while ((count = in.read(buffer, 0, buffer.length)) != -1) {
				fos.write(buffer, 0, count);
			}
			// A cancel that arrives after the last byte is still honoured before the archive is
			// used.
			checkCancelled();
		} finally {
			cleanUp(entity, inputStream, in, fos);
		}
	}

	/**
	 * Failures closing the file and buffered streams are only logged. Failures closing the raw
	 * stream or consuming the entity propagate to the caller.
	 */
	private void cleanUp(HttpEntity entity, InputStream inputStream, BufferedInputStream in, FileOutputStream fos) throws IOException {
		if (fos != null) {
			try {
				fos.close();
			} catch (IOException closeEx) {
				StickerOverviewBo.LOG.warn(closeEx);
			}
		}
		if (in != null) {
			try {
				in.close();
			} catch (IOException closeEx) {
				StickerOverviewBo.LOG.warn(closeEx);
			}
		}
		if (inputStream != null) {
			inputStream.close();
		}
		entity.consumeContent();
	}

}
