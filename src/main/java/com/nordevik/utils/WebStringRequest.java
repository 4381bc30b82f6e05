/*
 * A Volley string request that sends a fixed Origin header and an X-Requested-With: XMLHttpRequest
 * header; ReportUploader uses it for its POST.
 */
package com.nordevik.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class WebStringRequest extends StringRequest {
    public WebStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener){
        super(method, url, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Builds a new map, so these two are the only headers this class supplies.
        Map<String, String> params = new HashMap<>();
        params.put("Origin", "https://api.sdkhost.example/");
        params.put("X-Requested-With", "XMLHttpRequest");
        return params;
    }
}
