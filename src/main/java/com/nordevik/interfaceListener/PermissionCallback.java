package com.nordevik.interfaceListener;

import java.util.List;

/**
 * Receives either all-granted or the list of refused permission names from BaseActivity.
 */
public interface PermissionCallback {
    void onPermissionsGranted();

    void onPermissionsDenied(List<String> permissions);
}
