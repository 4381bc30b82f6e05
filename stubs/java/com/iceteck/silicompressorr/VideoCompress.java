/*
 * Stand-in for the video compressor library (com.iceteck.silicompressorr.VideoCompress), which is
 * not available here. No transcoder runs: the input is copied to the output off the UI thread,
 * reporting start, progress and success on the main thread, and onFail when the input can't be
 * read or the output can't be written.
 */
package com.iceteck.silicompressorr;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class VideoCompress {

    public interface CompressListener {
        void onStart();

        void onSuccess();

        void onFail();

        void onProgress(float percent);
    }

    public static void compressVideoMedium(final String srcPath, final String destPath, final CompressListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStart();
                    }
                });
                final boolean done = copy(new File(srcPath), new File(destPath), main, listener);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (done) {
                            listener.onSuccess();
                        } else {
                            listener.onFail();
                        }
                    }
                });
            }
        }, "VideoCompress").start();
    }

    private static boolean copy(File src, File dest, Handler main, final CompressListener listener) {
        long total = src.length();
        long copied = 0;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                copied += n;
                // Progress counts bytes copied, not frames transcoded as in the real compressor:
                // 64 KiB of a 256 KiB file gives 25, and a source whose length reads as 0 gives
                // 100 for each chunk.
                final float percent = total > 0 ? copied * 100f / total : 100f;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgress(percent);
                    }
                });
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
