/*
 * Shows toasts from any thread. show wraps the work in a Runnable that cancels the toast kept in
 * the static sToast and makes a new one. It runs at once on the main thread and is posted to the
 * main-looper Handler otherwise; a null context shows nothing.
 */
package com.ralvotix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts from any thread: shown on the main thread, each replacing the one before.
 */
public class TToast {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Toast sToast;

    public static void show(Context context, String msg) {
        show(context, msg, Toast.LENGTH_SHORT);
    }

    public static void show(final Context context, final String msg, final int duration) {
        if (context == null) {
            return;
        }
        Runnable show = new Runnable() {
            @Override
            public void run() {
                // sToast is read and written only inside this Runnable, which always runs on the
                // main thread, so canceling and replacing it needs no lock.
                if (sToast != null) {
                    sToast.cancel();
                }
                sToast = Toast.makeText(context.getApplicationContext(), msg, duration);
                sToast.show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            MAIN.post(show);
        }
    }
}
