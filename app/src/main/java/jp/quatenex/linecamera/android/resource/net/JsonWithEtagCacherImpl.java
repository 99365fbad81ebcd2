/*
 * Keeps the last JSON body of each URL as a file and its ETag in EtagPreference. getEtag and
 * getCached give an answer only while the body file exists. put writes to a temporary file,
 * renames it into place, and only then records the ETag. Every public method is synchronized on
 * the instance, so reads and writes through one instance do not interleave.
 */
package jp.quatenex.linecamera.android.resource.net;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import jp.quatenex.linecamera.android.resource.helper.FileHelper;

/**
 * Bodies are files under the app's cache folder, in topCacheDir, named by the URL's SHA-1; ETags
 * are kept in EtagPreference. An ETag counts only while its file exists.
 */
public class JsonWithEtagCacherImpl implements JsonWithEtagCacher {

	private final EtagPreference etagPreference;
	private String topCacheDir = "";

	public JsonWithEtagCacherImpl(EtagPreference etagPreference) {
		this.etagPreference = etagPreference;
	}

	public void setTopCacheDir(String topCacheDir) {
		this.topCacheDir = topCacheDir;
	}

	File getCacheFile(String url) {
		// The folder lies under the cache directory of the context that EtagPreference holds.
		File dir = new File(etagPreference.context.getCacheDir(), topCacheDir);
		return new File(dir, sha1(url));
	}

	static String sha1(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			byte[] hash = digest.digest(text.getBytes("UTF-8"));
			// The %040x padding keeps the name at 40 hex digits, because BigInteger drops leading
			// zeros of the hash.
			return String.format("%040x", new BigInteger(1, hash));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public synchronized String getEtag(String url) {
		if (!getCacheFile(url).isFile()) {
			return null;
		}
		return etagPreference.getEtag(url);
	}

	@Override
	public synchronized JsonWithEtag getCached(String url) throws IOException {
		File file = getCacheFile(url);
		if (!file.isFile()) {
			return null;
		}
		InputStream is = new FileInputStream(file);
		try {
			// The buffer is sized from the file length. If fewer bytes arrive, only the bytes read
			// are parsed.
			byte[] body = new byte[(int) file.length()];
			int read = 0;
			while (read < body.length) {
				int n = is.read(body, read, body.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			return new JsonWithEtag(new InputStreamReader(new ByteArrayInputStream(body, 0, read), "UTF-8"),
					etagPreference.getEtag(url), true);
		} finally {
			is.close();
		}
	}

	@Override
	public synchronized void put(String url, String etag, byte[] json) throws IOException {
		File file = getCacheFile(url);
		File dir = file.getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		// Without an ETag nothing can be revalidated later, so only the ETag entry is dropped.
		if (etag == null) {
			remove(url);
			return;
		}
		File temp = new File(dir, file.getName() + ".tmp");
		OutputStream os = new FileOutputStream(temp);
		try {
			os.write(json);
		} finally {
			os.close();
		}
		// A failed rename deletes the temporary file and leaves the stored ETag untouched.
		if (!temp.renameTo(file)) {
			FileHelper.deleteFiles(temp);
			throw new IOException("cannot write " + file);
		}
		etagPreference.putEtag(url, etag);
	}

	@Override
	public synchronized void remove(String url) {
		// Deletes the body file and then the ETag entry, so getEtag returns null afterwards in
		// either case.
		FileHelper.deleteFiles(getCacheFile(url));
		etagPreference.removeEtag(url);
	}
}
