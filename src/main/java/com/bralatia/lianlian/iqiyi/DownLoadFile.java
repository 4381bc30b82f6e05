/*
 * Downloads a URL on a background thread into a path under the app's LL external files directory
 * that mirrors the URL's host and path. The argument string is split into URL, redownload flag and
 * log label, and an existing file is kept unless the flag is "true". Bytes go to a temp file
 * beside the target. The target is replaced only after the whole body has been read, so a failed
 * transfer leaves the old copy in place.
 */
package com.bralatia.lianlian.iqiyi;

import com.bralatia.lianlian.iqiyi.utils.LLog;
import com.bralatia.lianlian.iqiyi.utils.QiyiLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads a file into the LL cache, at the place LaunchActivity and NativeVideo look for it:
 * getExternalFilesDir("LL") + "/host/path".
 */
public class DownLoadFile {

    private static final String TAG = "DownLoadFile";

    private final MainActivity mainActivity;

    public DownLoadFile(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * args is "url+flag+label": flag "true" downloads again over an existing copy, "false" keeps
     * it; the label only names the download in the log. Runs off the UI thread.
     */
    public void download(String args) {
        // Searching from the end lets the URL itself contain '+': for "u+v+true+x", labelAt is 8
        // and flagAt is 3, giving url "u+v", again true and label "x".
        int labelAt = args.lastIndexOf("+");
        int flagAt = args.lastIndexOf("+", labelAt - 1);
        final String url = args.substring(0, flagAt);
        final boolean again = args.substring(flagAt + 1, labelAt).equals("true");
        final String label = args.substring(labelAt + 1);
        final File file = new File(mainActivity.getApplicationContext().getExternalFilesDir("LL").getAbsolutePath() + "/" + url.split("://")[1]);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (file.exists() && !again) {
                    QiyiLog.d(TAG, label + " 已缓存 " + file);
                    return;
                }
                // The temp file's name is the target's path with "download" appended, in the same
                // directory, so the later rename stays within one directory.
                File temp = new File(file.getPath() + "download");
                InputStream in = null;
                FileOutputStream fos = null;
                try {
                    file.getParentFile().mkdirs();
                    URLConnection conn = new URL(url).openConnection();
                    // A stalled connect or read throws after 5 or 20 seconds and is logged like
                    // any other failure.
                    conn.setConnectTimeout(5 * 1000);
                    conn.setReadTimeout(20 * 1000);
                    in = new BufferedInputStream(conn.getInputStream());
                    fos = new FileOutputStream(temp);
                    byte[] buf = new byte[8192];
                    int numRead;
                    while ((numRead = in.read(buf)) != -1) {
                        fos.write(buf, 0, numRead);
                    }
                    // The stream is closed and nulled before the rename, so the finally block does
                    // not close it again.
                    fos.close();
                    fos = null;
                    // The old copy is removed first because whether File.renameTo can replace an
                    // existing file depends on the platform.
                    file.delete();
                    if (!temp.renameTo(file)) {
                        throw new java.io.IOException("rename to " + file + " failed");
                    }
                    QiyiLog.d(TAG, label + " 下载完成 " + url + " -> " + file);
                } catch (Exception e) {
                    LLog.e(TAG, label + " 下载失败 " + url + ": " + e);
                } finally {
                    try {
                        if (fos != null) fos.close();
                        if (in != null) in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Gone after a complete download; a partial one is dropped.
                    temp.delete();
                }
            }
        }).start();
    }
}
