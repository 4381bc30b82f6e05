/*
 * Base Activity that adds a reusable loading dialog, routing of permission results, and hiding of
 * the soft keyboard when a tap lands outside the focused EditText. Permission results with request
 * code 100 are split into granted or denied and passed to permissionCallback. showLoading creates
 * one LoadingDialog on first use and reuses it, and hideLoading dismisses it. dispatchTouchEvent
 * checks each ACTION_DOWN with isOutsideEditText before normal dispatch continues.
 */
package com.nordevik.common;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.nordevik.dialog.LoadingDialog;
import com.nordevik.interfaceListener.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends Activity {
    private LoadingDialog loadingDialog;
    /**
     * Results are reported only while this is non-null.
     */
    private PermissionCallback permissionCallback;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Only request code 100 is handled, and an empty results array reports nothing.
        if (requestCode == 100 && results.length > 0 && permissionCallback != null) {
            List<String> deniedPermissions = new ArrayList<>();
            // permissions and results are parallel arrays; for example, results {GRANTED, DENIED}
            // yields a one-item denied list holding the second permission.
            for (int i = 0; i < results.length; ++i) {
                int result = results[i];
                String permission = permissions[i];
                if (result != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permission);
                }
            }
            // Granted is reported only when every entry was granted.
            if (deniedPermissions.isEmpty()) {
                permissionCallback.onPermissionsGranted();
            } else {
                permissionCallback.onPermissionsDenied(deniedPermissions);
            }
        }
    }

    public void showLoading(String tip) {
        // The dialog is created once and reused, so the tip text and cancelable flag are applied
        // again on each call.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
        }
        loadingDialog.setTipText(tip);
        // Back press cannot close the dialog, so callers must call hideLoading.
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    public void hideLoading() {
        // Does nothing if the dialog was never created or is already hidden.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN checks focus; the keyboard hides first, then the event goes through
        // normal dispatch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View view = getCurrentFocus();
            if (isOutsideEditText(view, ev)) {
                InputMethodManager inputManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                if (inputManager != null) {
                    // view is non-null here because isOutsideEditText returns true only for a
                    // non-null EditText.
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
            return super.dispatchTouchEvent(ev);
        }
        // Other actions go to the window first and fall back to onTouchEvent, which matches what
        // Activity.dispatchTouchEvent does for non-down events.
        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    public boolean isOutsideEditText(View view, MotionEvent ev) {
        if ((view != null) && (view instanceof EditText)) {
            // Edges are exclusive, so a tap exactly on the border counts as outside; with left 0
            // and width 100, x = 100 is outside. Any focus that is not an EditText returns false
            // and the keyboard stays.
            int[] l = {0, 0};
            view.getLocationInWindow(l);
            int left = l[0], top = l[1], bottom = top + view.getHeight(),
                    right = left + view.getWidth();
            return !((ev.getX() > left) && (ev.getX() < right) && (ev.getY() > top)
                    && (ev.getY() < bottom));
        }
        return false;
    }
}
