/*
 * Progress dialog that cannot be closed by an outside tap. Its layout and style are looked up by
 * name through ResourceIds, and callers set its tip text view through setTipText.
 */
package com.nordevik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.nordevik.utils.ResourceIds;

public class LoadingDialog extends Dialog {

    private TextView tipView;

    public LoadingDialog(Context context) {
        super(context, ResourceIds.getStyleId(context, "loading_dialog"));
        setCanceledOnTouchOutside(false);
        View dialogView = LayoutInflater.from(context).inflate(ResourceIds.getLayoutId(context, "loading_dialog"), null);
        setContentView(dialogView);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        // tip_tv must exist in the loading_dialog layout, or setTipText fails on a null view.
        tipView = getWindow().findViewById(ResourceIds.getViewId(context, "tip_tv"));
    }

    public void setTipText(String tip) {
        tipView.setText(tip);
    }
}
