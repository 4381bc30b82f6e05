/*
 * Builds report URLs and sends report bodies. Each URL is a fixed base plus a path, then a query
 * made of the public params from the reporter's current CrashReportParams, followed by any
 * statistics map, with every value URL-encoded. The same merged values can instead be copied into
 * a JSON body. postWithGzip compresses a UTF-8 body, posts it with JSON and gzip headers and a
 * fixed length, and reports whether the server answered 200. Encoding and posting failures come
 * back as an empty string or false rather than an exception.
 */
package com.qualafen.crashreporter.utils;

import android.content.Context;

import com.qualafen.crashreporter.CrashReporter;
import com.qualafen.crashreporter.bean.AnrStatistics;
import com.qualafen.crashreporter.bean.BlockStatistics;
import com.qualafen.crashreporter.bean.NativeCrashStatistics;
import com.qualafen.crashreporter.generic.CrashReportParams;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * Report addresses and uploads. Every report URL carries the public params (appId, pf, p, p1, v)
 * and the report's statistics.
 */
public class DeliverUtils {

    private static final String TAG = "DeliverUtils";

    private static final String BASE_URL = "https://crash.app.example/";
    private static final String PATH_CRASH = "crash";
    private static final String PATH_ANR = "anr";
    private static final String PATH_BLOCK = "block";
    public static final String PATH_BLOCK_RATE = "blockrate";
    public static final String PATH_STARTUP = "startup";

    public static String constructUrl(Context context, NativeCrashStatistics statistics, String appVersion) {
        // Statistics are added after the public params, so a statistics key equal to one of them
        // replaces its value but keeps its place in the query.
        Map<String, String> query = publicParams(appVersion);
        query.putAll(statistics.toMap());
        return buildUrl(PATH_CRASH, query);
    }

    public static String constructUrl(Context context, AnrStatistics statistics, String appVersion) {
        Map<String, String> query = publicParams(appVersion);
        query.putAll(statistics.toMap());
        return buildUrl(PATH_ANR, query);
    }

    public static String constructUrl(Context context, BlockStatistics statistics) {
        // A null version means the configured one is sent.
        Map<String, String> query = publicParams(null);
        query.putAll(statistics.toMap());
        return buildUrl(PATH_BLOCK, query);
    }

    /**
     * The URL of a report at that path with the public params only.
     */
    public static String constructUrl(Context context, String path) {
        // For posts such as the block rate, whose data travel in the body.
        return buildUrl(path, publicParams(null));
    }

    public static void addMirrorPublicParamsToBody(Context context, JSONObject body, AnrStatistics statistics) {
        Map<String, String> values = publicParams(null);
        values.putAll(statistics.toMap());
        // Mirrors the query values into the body, so the server also gets them inside the JSON.
        putAll(body, values);
    }

    public static void addMirrorPublicParamsToBody(Context context, JSONObject body, BlockStatistics statistics) {
        Map<String, String> values = publicParams(null);
        values.putAll(statistics.toMap());
        putAll(body, values);
    }

    /**
     * The form encoding of the crash report's msg= value.
     */
    public static String encoding(String text) {
        try {
            // Form encoding, e.g. "a b/c" becomes "a+b%2Fc"; a null text throws here and yields
            // "".
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Posts the body gzipped; true on HTTP 200.
     */
    public static boolean postWithGzip(String body, String url) {
        HttpURLConnection conn = null;
        OutputStream os = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The whole body is compressed in memory first, so its exact length is known for
            // fixed-length streaming.
            GZIPOutputStream gzip = new GZIPOutputStream(bytes);
            gzip.write(body.getBytes("UTF-8"));
            // Closing the gzip stream writes its trailer; taking the bytes before close would give
            // an incomplete stream.
            gzip.close();
            byte[] data = bytes.toByteArray();

            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // Connecting and reading each get 15 000 ms, so a stalled server can hold the calling
            // thread about 30 s plus send time.
            conn.setConnectTimeout(15 * 1000);
            conn.setReadTimeout(15 * 1000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Content-Encoding", "gzip");
            // Sends a Content-Length header instead of using chunked encoding.
            conn.setFixedLengthStreamingMode(data.length);
            os = conn.getOutputStream();
            os.write(data);
            os.flush();
            // Waits for the server's answer; only 200 counts as success, so e.g. 204 returns
            // false.
            int status = conn.getResponseCode();
            DebugLog.log(TAG, "post " + url + " -> " + status);
            return status == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            DebugLog.e(TAG, "post " + url + " failed: " + e);
            return false;
        } finally {
            try {
                if (os != null) os.close();
            } catch (Exception ignored) {
            }
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * appVersion overrides the configured version when given (a kept report keeps the version it
     * crashed in).
     */
    private static Map<String, String> publicParams(String appVersion) {
        Map<String, String> map = new LinkedHashMap<>();
        // Read at each call; when the reporter has no params yet, every key is still sent, with an
        // empty value.
        CrashReportParams params = CrashReporter.getInstance().getParams();
        map.put("appId", params == null ? "" : params.getAppId());
        map.put("pf", params == null ? "" : params.getPf());
        map.put("p", params == null ? "" : params.getP());
        map.put("p1", params == null ? "" : params.getP1());
        String v = appVersion;
        // An empty appVersion counts as absent, the same as null.
        if (v == null || v.length() == 0) v = params == null ? "" : params.getV();
        map.put("v", v);
        return map;
    }

    private static String buildUrl(String path, Map<String, String> query) {
        StringBuilder sb = new StringBuilder(BASE_URL).append(path);
        // The first pair follows '?' and each later one '&', giving e.g. anr?appId=x&pf=y&p=...
        char sep = '?';
        for (Map.Entry<String, String> entry : query.entrySet()) {
            sb.append(sep).append(entry.getKey()).append('=')
                    .append(encoding(entry.getValue() == null ? "" : entry.getValue()));
            sep = '&';
        }
        return sb.toString();
    }

    private static void putAll(JSONObject body, Map<String, String> values) {
        // A null body is left alone.
        if (body == null) return;
        for (Map.Entry<String, String> entry : values.entrySet()) {
            try {
                // A failing put is skipped, so the remaining keys still go in.
                body.put(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
            } catch (Exception ignored) {
            }
        }
    }
}
