package com.qualafen.crashreporter.core.block;

import android.app.Activity;

/**
 * Told when the app goes to the background and comes back.
 */
public interface IAppSessionListener {

    void onForegroundToBackground(Activity activity);

    /**
     * @param isNewSession true when the app was in the background long enough to start a new
     *                     session
     */
    void onBackgroundToForeground(Activity activity, boolean isNewSession);
}
