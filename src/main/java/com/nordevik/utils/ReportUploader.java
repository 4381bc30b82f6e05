/*
 * Sends a report event to the server as a form POST. sendReport reads the stored user info at call
 * time, and Volley calls getParams when it builds the body. getParams packs uid, install time,
 * game id and the two type codes into a JSON string under "data", then adds device fields through
 * SdkUtils.fillDeviceMap. The success and error listeners are empty, so callers never see the
 * outcome.
 */
package com.nordevik.utils;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nordevik.common.UserInfoStore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ReportUploader {

    public static void sendReport(final Context context, final int stype, final int ltype) {
        // Read once here and captured by the request, so later changes to the stored user info do
        // not affect this report.
        String userInfo = UserInfoStore.getInstance(context).getDecrypted(UserInfoStore.userInfoKey);
        WebStringRequest stringRequest = new WebStringRequest(Request.Method.POST,
                "https://api.sdkhost.example/report?appv=1.0&counter=movie",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                String instime = "";
                String uid = "";
                // With no stored user info, or text that fails to parse, uid and instime are sent
                // as empty strings.
                if (!TextUtils.isEmpty(userInfo)) {
                    try {
                        JSONObject userObj = new JSONObject(userInfo);
                        uid = userObj.optString("id");
                        instime = userObj.optString("instime");

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Map<String, String> params = new HashMap<String, String>();
                try {
                    JSONObject json = new JSONObject();
                    json.put("uid", uid);

                    json.put("instime", instime);

                    json.put("gid", SdkUtils.readSdkConfig(context, "gameid"));
                    json.put("stype", stype);
                    json.put("ltype", ltype);

                    params.put("data", json.toString());

                    // Device fields go into the same map beside "data", so keys such as imei and
                    // oaid travel as separate form fields.
                    params = SdkUtils.fillDeviceMap(context, params);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return params;
            }
        };
        // The application context is passed so that, if this call creates the RequestManager
        // singleton, it keeps that context rather than the caller's.
        RequestManager.getInstance(context.getApplicationContext()).addRequest(stringRequest);
    }
}
