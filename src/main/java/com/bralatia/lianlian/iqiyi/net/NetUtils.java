/*
 * Wraps the OkHttpFactory singleton with static helpers for JSON POSTs, form-data POSTs, file
 * uploads and GETs, and tags the NetCallback (functionName, isMtp, loadingDialog) before handing
 * each request over. JSON bodies come from addCommonFields, which turns the attribute map into
 * UTF-8 JSON bytes. The dialog variants show a ProgressDialog from getLoadingDialog and store it
 * on the callback. They then start the call and attach a cancel listener that cancels the returned
 * Call. The sync variants block the caller and return whatever OkHttpFactory yields for the
 * requested class.
 */
package com.bralatia.lianlian.iqiyi.net;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.bralatia.lianlian.iqiyi.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

/**
 * 网络请求工具类
 */
public class NetUtils {

    public static Call post(String functionName, @Nullable HashMap attr, NetCallback callback) {
        // The body is the attribute map as UTF-8 JSON, and a null map is sent as an empty JSON
        // object.
        byte[] data = addCommonFields(functionName, attr);
        callback.functionName = functionName;
        return post(functionName, data, callback);
    }

    /**
     * The URL itself is stored as functionName, and the map goes to OkHttpFactory as is rather
     * than as JSON.
     */
    public static Call postWithFormData(String requestUrl, @Nullable Map attr, NetCallback callback) {
        callback.functionName = requestUrl;
        return OkHttpFactory.getInstance().postAsyncWithFormData(requestUrl, attr, callback);
    }

    private static Call post(String functionName, byte[] data, NetCallback callback) {
        return OkHttpFactory.getInstance().postAsync(functionName, data, callback);
    }

    /**
     * 上传文件
     */
    public static void postFile(File file, NetCallback callback) {
        // Uploads always tag the callback with the fixed name op_upload_file, and no JSON body is
        // built.
        callback.functionName = "op_upload_file";
        OkHttpFactory.getInstance().postFile(file, callback);
    }

    /**
     * 上传文件，并显示可取消的加载框
     */
    public static void postFileWithDialog(Activity activity, String dialogText, String name, String showMsg, File file, NetCallback callback) {
        callback.functionName = "op_upload_file";
        // TextUtils.isEmpty also matches null, so a null text becomes "". getLoadingDialog returns
        // null for a null message, so this still lets it build a dialog.
        if (TextUtils.isEmpty(dialogText)) {
            dialogText = "";
        }
        ProgressDialog dialog = null;
        // A missing or finishing activity gets no dialog, but the upload still starts.
        if (activity != null && !activity.isFinishing()) {
            dialog = getLoadingDialog(activity, dialogText);
            callback.loadingDialog = dialog;
        }
        final Call call = OkHttpFactory.getInstance().postFile(file, callback);
        if (dialog != null) {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Calls already cancelled are skipped; otherwise the cancel runs on the OkHttp
                    // dispatcher's executor rather than on the thread delivering the dialog event.
                    if (!call.isCanceled()) {
                        OkHttpFactory.getInstance().netClient.dispatcher().executorService().execute(new Runnable() {
                            @Override
                            public void run() {
                                call.cancel();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * 同步请求，会阻塞当前线程
     */
    public static <T> T postSync(String functionName, @Nullable HashMap attr, Class<T> clazz) {
        // The body is the same as for post(), and this returns only when OkHttpFactory.postSync
        // does.
        byte[] data = addCommonFields(functionName, attr);
        return OkHttpFactory.getInstance().postSync(functionName, data, clazz);
    }

    public static void getCms(String url, NetCallback callback) {
        // GETs clear the callback's isMtp flag and leave functionName untouched.
        callback.isMtp = false;
        OkHttpFactory.getInstance().getAsync(url, callback);
    }

    public static void getCmsWithParams(String url, HashMap<String, String> params, NetCallback callback) {
        callback.isMtp = false;
        // Utils.format rebuilds the URL from params with the UTF-8 charset name before the GET.
        url = Utils.format(url, params, "UTF-8");
        OkHttpFactory.getInstance().getAsync(url, callback);
    }

    public static void getCmsWithDialog(Activity activity, String showDialogText, String requestUrl, NetCallback callback) {
        // Unlike postWithDialog, a missing or finishing activity means no request is sent at all.
        // A null showDialogText gives no dialog, but the GET still runs.
        if (activity != null && !activity.isFinishing()) {
            callback.loadingDialog = getLoadingDialog(activity, showDialogText);
            getCms(requestUrl, callback);
        }
    }

    public static <T> T getCmsSync(String url, Class<T> tClass) {
        return OkHttpFactory.getInstance().getSync(url, tClass);
    }

    public static void postWithDialog(Activity activity, String dialogText, String name, @Nullable HashMap attr, NetCallback callback) {
        callback.functionName = name;
        byte[] data = addCommonFields(name, attr);
        postWithDialog(activity, dialogText, name, data, callback);
    }

    private static void postWithDialog(Activity activity, String dialogText, String funName, byte[] data, NetCallback callback) {
        if (TextUtils.isEmpty(dialogText)) {
            dialogText = "";
        }
        ProgressDialog dialog = null;
        if (activity != null && !activity.isFinishing()) {
            dialog = getLoadingDialog(activity, dialogText);
            callback.loadingDialog = dialog;
        }
        final Call call = post(funName, data, callback);

        if (dialog != null) {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // This is the same back-press cancel path as postFileWithDialog.
                    if (!call.isCanceled()) {
                        OkHttpFactory.getInstance().netClient.dispatcher().executorService().execute(new Runnable() {
                            @Override
                            public void run() {
                                call.cancel();
                            }
                        });
                    }
                }
            });
        }
    }

    private static byte[] addCommonFields(String function, HashMap attr) {
        byte[] data = null;
        if (attr == null) {
            attr = new HashMap();
        }
        try {
            JSONObject jsonObject = new JSONObject(attr);
            data = jsonObject.toString().getBytes("utf-8");
        } catch (Exception e) {
            // A failure is only printed, so the caller gets null data.
            e.printStackTrace();
        }
        return data;
    }

    private static ProgressDialog getLoadingDialog(Context context, String message) {
        ProgressDialog progressDialog = null;
        // Returns null without showing anything when either message or context is null.
        if (message != null && context != null) {
            // setCancelable(false) below stops the default back and outside-touch dismissal. This
            // override therefore calls cancel() itself on back, which fires the OnCancelListener
            // set by the callers, while outside touches still do nothing.
            progressDialog = new ProgressDialog(context) {
                @Override
                public boolean onKeyDown(int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        cancel();
                    }
                    return super.onKeyDown(keyCode, event);
                }
            };
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        return progressDialog;
    }
}
