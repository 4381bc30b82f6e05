/*
 * Copies a file byte for byte in 8 KB chunks, reports success as a boolean, and closes both
 * streams on every path.
 */
package com.qualafen.crashreporter.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Utility {

    /**
     * Copies src over dst; false if that fails.
     */
    public static boolean copyToFile(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            // Opening the output truncates any existing dst; if a read or write fails after this,
            // dst stays partly written and false is returned.
            out = new FileOutputStream(dst);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                // Each close has its own try, so a failure closing the input still lets the output
                // be closed.
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
            try {
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
        }
    }
}
