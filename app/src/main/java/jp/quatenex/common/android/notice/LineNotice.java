/*
 * Fetches notice data by blocking HttpURLConnection GETs and parses the JSON replies with one
 * shared Gson. Each public method builds its URL on baseUrl(), which throws IOException when no
 * server is configured. get() returns the whole body as UTF-8 text or throws on any status but
 * 200. getUnifiedNotices catches the failure of each of its two requests separately. getNotices
 * passes failures on to its caller.
 */
package jp.quatenex.common.android.notice;

import android.net.Uri;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.quatenex.common.android.notice.appinfo.dto.AppInfoData;
import jp.quatenex.common.android.notice.board.model.BoardNewCount;
import jp.quatenex.common.android.notice.commons.LogObject;
import jp.quatenex.common.android.notice.notification.model.Notice;
import jp.quatenex.common.android.notice.notification.model.UnifiedNotices;

/**
 * Requests to the notice server (blocking: call them off the main thread).
 */
public class LineNotice {

    static final LogObject LOG = new LogObject("LineNotice");
    /**
     * Applied to both the connect and the read timeout of every GET.
     */
    static final int TIMEOUT_MS = 10000;

    /**
     * A single Gson serves all requests; Gson instances can be shared across threads.
     */
    private static final Gson GSON = new Gson();

    /**
     * Mirrors a reply object holding a notices array. Gson fills the field by name and leaves it
     * null when the key is absent.
     */
    private static class NoticeList {
        Notice[] notices;
    }

    /**
     * The board's new count since sinceMs and the app info. A part that fails leaves its result
     * flag false; the other part still arrives.
     */
    public static UnifiedNotices getUnifiedNotices(String boardCategory, long sinceMs, boolean enabledLog) {
        UnifiedNotices notices = new UnifiedNotices();
        try {
            // appendQueryParameter encodes both values; for example, sinceMs 1500 is sent as
            // since=1500.
            notices.newCount = GSON.fromJson(get(Uri.parse(baseUrl() + "/board/newcount").buildUpon()
                    .appendQueryParameter("category", boardCategory)
                    .appendQueryParameter("since", String.valueOf(sinceMs)).build().toString(), enabledLog), BoardNewCount.class);
            // An empty or "null" body makes fromJson return null. That leaves the flag false
            // without any exception.
            notices.newCountResult = notices.newCount != null;
        } catch (Exception e) {
            LOG.warn("new count request failed", e);
        }
        // A separate try, so a failed count request does not stop the app info request.
        try {
            notices.appInfo = GSON.fromJson(get(baseUrl() + "/appinfo", enabledLog), AppInfoData.class);
            notices.appInfoResult = notices.appInfo != null;
        } catch (Exception e) {
            LOG.warn("app info request failed", e);
        }
        return notices;
    }

    /**
     * The notices the server holds for the configured language.
     */
    public static List<Notice> getNotices(boolean enabledLog) throws IOException {
        String url = Uri.parse(baseUrl() + "/notices").buildUpon()
                .appendQueryParameter("lang", LineNoticeConfig.getLanguage()).build().toString();
        NoticeList list = GSON.fromJson(get(url, enabledLog), NoticeList.class);
        // A null result, from an empty body, or a missing notices key gives an empty list rather
        // than null.
        if (list == null || list.notices == null) {
            return new ArrayList<Notice>();
        }
        // Copied into an ArrayList because Arrays.asList alone is fixed-size; the caller can then
        // add or remove notices.
        return new ArrayList<Notice>(Arrays.asList(list.notices));
    }

    /**
     * The page of a board (category "notice", "help", ...).
     */
    public static String getBoardUrl(String category) throws IOException {
        // The category is percent-encoded as one path segment, so a slash in it can't add a path
        // level. The URL is only built here, never fetched.
        return Uri.parse(baseUrl() + "/board/" + Uri.encode(category)).buildUpon()
                .appendQueryParameter("lang", LineNoticeConfig.getLanguage()).build().toString();
    }

    private static String baseUrl() throws IOException {
        String base = LineNoticeConfig.getServerUrl();
        // getServerUrl gives null for an unset or empty property. This turns that case into the
        // IOException every request method relies on.
        if (base == null) {
            throw new IOException("no notice server set (" + LineNoticeConfig.SERVER_PROPERTY + ")");
        }
        return base;
    }

    static String get(String url, boolean enabledLog) throws IOException {
        if (enabledLog) {
            LOG.debug("GET " + url);
        }
        // openConnection only prepares the request; it is sent at getResponseCode.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        try {
            int code = conn.getResponseCode();
            // Any status other than 200, including other 2xx codes, is treated as an error.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + url);
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                // The bytes are decoded only after the whole body is read, so a multi-byte
                // character split across two buffer reads stays intact.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            // Runs on success, on an error status and on a read failure alike.
            conn.disconnect();
        }
    }
}
