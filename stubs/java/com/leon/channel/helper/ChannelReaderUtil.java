/*
 * Stand-in for VasDolly's ChannelReaderUtil (a channel-packaging tool's reader, not available
 * here): reads the channel written into the installed APK, here as the APK's zip comment
 * ("channel=NAME" or just NAME); null where the APK carries none or can't be read.
 */
package com.leon.channel.helper;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.zip.ZipFile;

public class ChannelReaderUtil {

    public static String getChannel(Context context) {
        String apkPath = context.getApplicationInfo() == null ? null : context.getApplicationInfo().sourceDir;
        if (TextUtils.isEmpty(apkPath) || !new File(apkPath).isFile()) {
            return null;
        }
        ZipFile apk = null;
        try {
            apk = new ZipFile(apkPath);
            String comment = apk.getComment();
            if (comment == null) {
                return null;
            }
            comment = comment.trim();
            if (comment.startsWith("channel=")) {
                comment = comment.substring("channel=".length()).trim();
            }
            return comment.isEmpty() ? null : comment;
        } catch (Exception e) {
            Log.w("ChannelReaderUtil", "channel not readable: " + e);
            return null;
        } finally {
            if (apk != null) {
                try {
                    apk.close();
                } catch (Exception ignore) {
                }
            }
        }
    }
}
