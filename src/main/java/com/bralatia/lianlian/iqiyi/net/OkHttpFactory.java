/*
 * Builds and runs HTTP requests for the app on one shared OkHttp client. Asynchronous forms (JSON,
 * url-encoded form, multipart file, GET) enqueue the call and return it. The callback, often a
 * NetCallback, runs on OkHttp's threads. The synchronous forms run through execute, which blocks,
 * parses the body with Gson, and turns every failure into null. JSON and upload requests go to
 * Path.NORMAL_ACTIVE_URL plus a function name; form and GET requests take a full url.
 */
package com.bralatia.lianlian.iqiyi.net;

import com.bralatia.lianlian.iqiyi.Path;
import com.bralatia.lianlian.iqiyi.Util;
import com.bralatia.lianlian.iqiyi.utils.LLog;
import com.google.gson.Gson;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The one OkHttp client of the app's API (Path.NORMAL_ACTIVE_URL) and its request forms.
 */
public class OkHttpFactory {
    private static final String TAG = "OkHttpFactory";
    /**
     * Shared by every JSON body, so parsing happens once.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static OkHttpFactory instance;

    /**
     * Public so other code, such as MonitorHelper, can reuse this client and its connection pool
     * and timeouts.
     */
    public OkHttpClient netClient;
    private final Gson gson = new Gson();

    private OkHttpFactory() {
        // A 60 s write timeout leaves room for slow file uploads through postFile; reads fail
        // after 30 s of silence.
        netClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Synchronized lazy creation, so concurrent first callers still share one client.
     */
    public static synchronized OkHttpFactory getInstance() {
        if (instance == null) {
            instance = new OkHttpFactory();
        }
        return instance;
    }

    /**
     * A null payload is sent as an empty JSON-typed body instead of throwing.
     */
    private static RequestBody jsonBody(byte[] json) {
        return RequestBody.create(JSON, json == null ? new byte[0] : json);
    }

    /** POSTs the JSON to the API function. */
    public Call postAsync(String functionName, byte[] json, Callback callback) {
        Request request = new Request.Builder().url(Path.NORMAL_ACTIVE_URL + functionName).post(jsonBody(json)).build();
        Call call = netClient.newCall(request);
        // The Call is returned so the caller can cancel it; results go only to the callback.
        call.enqueue(callback);
        return call;
    }

    /** POSTs the map as a url-encoded form to the url; null values are sent empty. */
    public Call postAsyncWithFormData(String url, Map attr, Callback callback) {
        FormBody.Builder form = new FormBody.Builder();
        if (attr != null) {
            // The Map is raw, so keys and values are stringified; a null value becomes "" and the
            // pair is still sent.
            for (Object entry : attr.entrySet()) {
                Map.Entry e = (Map.Entry) entry;
                form.add(String.valueOf(e.getKey()), e.getValue() == null ? "" : String.valueOf(e.getValue()));
            }
        }
        Call call = netClient.newCall(new Request.Builder().url(url).post(form.build()).build());
        call.enqueue(callback);
        return call;
    }

    /** Uploads the file as the multipart part "file" to the op_upload_file function. */
    public Call postFile(File file, Callback callback) {
        // The part's content type comes from Util.getMimeType for the file; the file is streamed
        // from disk when the request is written.
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse(Util.getMimeType(file)), file))
                .build();
        Call call = netClient.newCall(new Request.Builder().url(Path.NORMAL_ACTIVE_URL + "op_upload_file").post(body).build());
        call.enqueue(callback);
        return call;
    }

    /** POSTs the JSON and parses the answer into clazz; null on any failure. Blocks. */
    public <T> T postSync(String functionName, byte[] data, Class<T> clazz) {
        // Runs on the calling thread, so it must not be called on Android's main thread, where
        // network access throws.
        return execute(new Request.Builder().url(Path.NORMAL_ACTIVE_URL + functionName).post(jsonBody(data)).build(), clazz);
    }

    /** GETs the url and parses the answer into clazz; null on any failure. Blocks. */
    public <T> T getSync(String url, Class<T> clazz) {
        return execute(new Request.Builder().url(url).get().build(), clazz);
    }

    public Call getAsync(String url, Callback callback) {
        Call call = netClient.newCall(new Request.Builder().url(url).get().build());
        call.enqueue(callback);
        return call;
    }

    /**
     * Returns null for a non-2xx status, a missing body, a network error or a Gson parse error
     * alike, so callers cannot tell them apart; the finally block closes every response that was
     * received.
     */
    private <T> T execute(Request request, Class<T> clazz) {
        Response response = null;
        try {
            response = netClient.newCall(request).execute();
            if (!response.isSuccessful() || response.body() == null) {
                LLog.e(TAG, request.url() + " -> " + response.code());
                return null;
            }
            return gson.fromJson(response.body().string(), clazz);
        } catch (Exception e) {
            LLog.e(TAG, request.url() + " failed: " + e);
            return null;
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }
}
