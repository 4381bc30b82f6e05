package com.bralatia.lianlian.iqiyi.utils;

import com.bralatia.lianlian.iqiyi.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class StorageUtils {
    /** Marks in the app's files that the home-screen shortcut was made ("1"). */
    private static final String SHORTCUT_FILE = "shortcut";

    /**
     * The text of the shortcut mark file, or "" when it is missing or unreadable.
     */
    public static String getShortcutFileString() {
        if (MyApplication.getApp() == null) {
            return "";
        }
        File file = new File(MyApplication.getApp().getFilesDir(), SHORTCUT_FILE);
        if (!file.isFile()) {
            return "";
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            int read = in.read(data);
            return read <= 0 ? "" : new String(data, 0, read, "UTF-8").trim();
        } catch (IOException e) {
            QiyiLog.e("StorageUtils", "getShortcutFileString: " + e);
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
