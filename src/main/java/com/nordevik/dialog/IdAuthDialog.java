/*
 * Dialog that collects a name and an identity number, checks that neither is empty, and posts them
 * to an id-auth endpoint through RequestManager. The constructor inflates a layout looked up by
 * name through ResourceIds and wires the close icon and the confirm button to onClick. A
 * LoadingDialog covers the request until the response or error arrives, and a reply with code 1
 * closes this dialog. When the dialog is built non-cancelable, the close icon is hidden, so a code
 * 1 reply is the only in-dialog way to close it.
 */
package com.nordevik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nordevik.utils.RequestManager;
import com.nordevik.utils.ResourceIds;
import com.nordevik.utils.SdkUtils;
import com.nordevik.utils.ToastUtil;
import com.nordevik.utils.WebStringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IdAuthDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private final EditText nameInput;
    private final EditText idInput;
    private LoadingDialog loadingDialog;

    public IdAuthDialog(@NonNull Context context, boolean cancelable) {
        // Resource ids are resolved by name at runtime, so the layout must define et_name, et_id,
        // iv_close and btn_ok, or findViewById returns null.
        super(context, ResourceIds.getStyleId(context, "hy_activity_dialog"));
        this.context = context;
        setCanceledOnTouchOutside(false);
        this.setCancelable(cancelable);
        View dialogView = LayoutInflater.from(context).inflate(ResourceIds.getLayoutId(context, "hy_activity_idauth"), null);
        setContentView(dialogView);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        nameInput = findViewById(ResourceIds.getViewId(context, "et_name"));
        idInput = findViewById(ResourceIds.getViewId(context, "et_id"));

        ImageView iv_close = findViewById(ResourceIds.getViewId(context, "iv_close"));
        TextView btnLogin = findViewById(ResourceIds.getViewId(context, "btn_ok"));

        // Hiding the icon, together with setCancelable(false) and no outside-touch cancel, leaves
        // the user no back press, outside tap or close icon to dismiss the dialog.
        if (!cancelable) {
            iv_close.setVisibility(View.GONE);
        }

        iv_close.setOnClickListener(this);
        btnLogin.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Ids are compared by looking the names up again on each click.
        if (v.getId() == ResourceIds.getViewId(context, "btn_ok")) {
            String id = idInput.getText().toString();
            String name = nameInput.getText().toString();

            // Name is checked before id, so with both fields empty only the name prompt shows.
            if (TextUtils.isEmpty(name)) {
                ToastUtil.showToast(context, "请输入姓名");
                return;
            }

            if (TextUtils.isEmpty(id)) {
                ToastUtil.showToast(context, "请输入身份证");
                return;
            }

            // Each submit creates a fresh LoadingDialog and stores it in the field that both
            // listeners cancel.
            loadingDialog = new LoadingDialog(context);
            loadingDialog.show();

            // The query joins the output of SdkUtils.buildQueryString and SdkUtils.getUserQuery
            // directly, while the form fields travel in the POST body.
            String url = "https://game.example/user/user/idauthapi?" + SdkUtils.buildQueryString(context) + SdkUtils.getUserQuery(context);
            WebStringRequest webRequest = new WebStringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    if (loadingDialog != null) {
                        loadingDialog.cancel();
                    }
                    // The server's msg is toasted for any parsed reply, success or not; any code
                    // other than 1 leaves the dialog open so the user can edit and retry.
                    if (response != null) {
                        try {
                            JSONObject object = new JSONObject(response);
                            String msg = object.optString("msg");
                            ToastUtil.showToast(context, msg);
                            int code = object.optInt("code");
                            if (code == 1) {
                                // This is the dialog's own cancel, not the loading dialog's.
                                cancel();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (loadingDialog != null) {
                        loadingDialog.cancel();
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("extend[name]", nameInput.getText().toString().trim());
                    params.put("extend[id]", idInput.getText().toString().trim());
                    return params;
                }
            };
            RequestManager.getInstance(context.getApplicationContext()).addRequest(webRequest);
        }

        // Close icon only; this check runs independently of the confirm branch above.
        if (v.getId() == ResourceIds.getViewId(context, "iv_close")) {
            this.cancel();
        }
    }
}
