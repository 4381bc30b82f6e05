package com.nordevik.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.nordevik.dialog.IdAuthDialog;

/**
 * Started by OnlineService (which has no window of its own) to show the ID verification dialog;
 * extra isCancel says whether the dialog may be closed without verifying. Finishes when the dialog
 * closes.
 */
public class IdAuthActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isCancel = getIntent().getBooleanExtra("isCancel", false);
        IdAuthDialog dialog = new IdAuthDialog(this, isCancel);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        dialog.show();
    }
}
