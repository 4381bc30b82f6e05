/*
 * Plays one video at a time for a page run by the launcher, drawing it on a SurfaceView inserted
 * as the first child of the boot splash layout so its other children draw over it. init builds the
 * view and a first player; setExternalInterfaces then registers named callbacks through which the
 * page loads, plays, pauses, seeks, mutes and positions the video, each doing its work on the UI
 * thread. A load discards the shared static player and builds a new one. It resolves the source
 * from a local file, the app assets, a cached download or a network URL, and prepares it
 * asynchronously. On prepare it reports duration and size back through ExtenrnalCall and sizes the
 * surface. The fields currentLoadPath, playerStarting and shouldPause carry state between the
 * callbacks, the error listener and a pending load, while the stored video size and requested box
 * size let later size calls recompute the layout.
 */
package com.bralatia.lianlian.iqiyi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;

import org.egret.launcher.egret_android_launcher.NativeLauncher;
import org.egret.runtime.launcherInterface.INativePlayer;
import org.json.JSONObject;

public class NativeVideo {

    /**
     * Static, so every NativeVideo instance shares one player; loadAPlay replaces it on each load,
     * and the null checks in the callbacks cover the time before init.
     */
    private static MediaPlayer player = null;

    /**
     * Must run before setExternalInterfaces, since the callbacks use launcher, surfaceView and
     * holder set here.
     */
    public void init(final MainActivity _mainActivity, NativeLauncher _launcher, FrameLayout boot_splash) {
        SurfaceView surfaceView = new SurfaceView(_mainActivity);
        boot_splash.addView(surfaceView, 0);
        mainActivity = _mainActivity;
        launcher = _launcher;
        this.surfaceView = surfaceView;
        player = new MediaPlayer();
        holder = surfaceView.getHolder();
        holder.setKeepScreenOn(true);
        // MyCallBack attaches whatever player is current when the surface is created, which may be
        // before any video is loaded.
        holder.addCallback(new MyCallBack());
    }

    /**
     * Pixel offsets kept by setVideoY (half the converted value) and setVideoX, which
     * resetSurfaceViewSize puts back when it recalculates margins.
     */
    private int topMargin = 0;
    private int leftMargin = 0;

    /**
     * Takes a JSON request with the string fields url, autoPlay and loop; only the exact text
     * "true" turns autoPlay or loop on, and a missing key throws JSONException, which the outer
     * catch logs after the old player has already been released and replaced.
     */
    private void loadAPlay(final String _json) {
        if (player == null) return;
        // A pauseVideo that arrives while this load prepares keeps autoplay from starting it.
        shouldPause = false;
        // The old player is stopped, reset and released before a new one is built, so its native
        // resources are freed before the next source is opened.
        player.stop();
        player.reset();
        player.release();
        player = null;
        player = new MediaPlayer();
        // Each new player gets the shared error listener; the completion and prepared listeners
        // are attached below for whichever source is used.
        player.setOnErrorListener(onErrorListener);
        AssetFileDescriptor fileDescriptor = null;
        try {
            JSONObject params = new JSONObject(_json);
            final String path = params.getString("url");
            final boolean autoPlay = params.getString("autoPlay").equals("true");
            final boolean loop = params.getString("loop").equals("true");
            try {
                // An existing file path is played directly; otherwise the path is looked up under
                // web/ in the app assets, and openFd throws an IOException when it is absent
                // there, which moves the load to the download-or-stream branch below.
                File file = new File(path);
                if (file.exists()) {
                    player.setDataSource(file.getAbsolutePath());
                } else {
                    fileDescriptor = mainActivity.getAssets().openFd("web/" + path);
                    // The offset and length select this asset's slice, since an asset descriptor
                    // can point into the packaged APK file.
                    player.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                }
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // With looping on, MediaPlayer does not call the completion listener, so
                        // the end is reported only for non-looping playback.
                        mainActivity.ExtenrnalCall("videoEndCallBack", "true");
                    }
                });
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        if (loop) {
                            player.setLooping(true);
                        } else {
                            player.setLooping(false);
                        }
                        // Reported as path;duration;width;height with the duration in
                        // milliseconds, e.g. a 12-second 1280x720 clip at clip.mp4 gives
                        // "clip.mp4;12000;1280;720".
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int videoHeight = player.getVideoHeight();
                                int videoWidth = player.getVideoWidth();
                                mainActivity.ExtenrnalCall("onGetVideoInfo", path + ";" + player.getDuration() + ";" + videoWidth + ";" + videoHeight);
                            }
                        });
                        if (autoPlay) {
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // These assign the fields, not locals, so later setVideoW
                                        // and setVideoH calls can resize against this video's
                                        // size.
                                        videoHeight = player.getVideoHeight();
                                        videoWidth = player.getVideoWidth();
                                        // The surface is sized and made visible before the player
                                        // is attached to it and started.
                                        resetSurfaceViewSize(videoHeight, videoWidth);
                                        surfaceView.setVisibility(View.VISIBLE);
                                        try {
                                            player.setDisplay(holder);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            // If the display cannot be attached, playback is not
                                            // started and no playing state is reported.
                                            return;
                                        }
                                        // While the activity is paused, or after a pauseVideo, the
                                        // video is prepared and shown but not started. A later
                                        // playVideo can start it.
                                        if (mainActivity.activityIsPause || shouldPause) return;
                                        player.start();
                                        // The Handler is created on the UI thread, so the delayed
                                        // report runs there; it is skipped if the activity paused
                                        // during the 500 ms.
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mainActivity.activityIsPause) return;
                                                mainActivity.ExtenrnalCall("videoPlayingState", "true");
                                            }
                                        }, 500);
                                    } catch (IllegalStateException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            // Without autoplay the prepared video is sized and attached but left
                            // unstarted until playVideo.
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    videoHeight = player.getVideoHeight();
                                    videoWidth = player.getVideoWidth();
                                    resetSurfaceViewSize(videoHeight, videoWidth);
                                    surfaceView.setVisibility(View.VISIBLE);
                                    player.setDisplay(holder);
                                }
                            });
                        }
                    }
                });
                player.prepareAsync();
            } catch (IOException e) {
                // Reached when the path is neither an existing file nor an asset. A path without
                // "://" is treated as relative: its cached copy is sought under the app's external
                // files folder LL, in a tree named after RESOURCE_URI and ANDROID_FORMAL, and a
                // download from RESOURCE_URL is requested if that copy is missing.
                File file;
                if (!path.contains("://")) {
                    // The relative path must contain a slash, since with none lastIndexOf gives
                    // -1, substring throws and the outer catch ends the load; e.g. "video/a.mp4"
                    // gives the folder LL/RESOURCE_URI/ANDROID_FORMAL/video.
                    String remotePath = "/" + Path.RESOURCE_URI + "/" + Path.ANDROID_FORMAL + "/" + path.substring(0, path.lastIndexOf("/"));
                    String name = path.substring(path.lastIndexOf("/"));
                    String absolutePath = mainActivity.getApplicationContext().getExternalFilesDir("LL").getAbsolutePath();
                    File dir = new File(absolutePath + remotePath);
                    file = new File(dir + "/" + name);
                    if (!file.exists()) {
                        remotePath = Path.RESOURCE_URL + Path.ANDROID_FORMAL + "/" + path;
                        DownLoadFile downLoadFile = new DownLoadFile(mainActivity);
                        // The download request packs the URL and two more fields into one string
                        // joined by "+".
                        downLoadFile.download(remotePath + "+" + "false" + "+" + "网络获取");
                    }
                } else {
                    file = new File(path);
                }
                String urlPath = path.contains("://") ? path.replace("file:///storage/emulated/0/Android/data/" + mainActivity.getPackageName() + "/files/LL/", "https://") : Path.FORMAL_PATH + path;
                String filePath = path.contains("://") ? path.contains("https") ? path.replace("https://", "file:///storage/emulated/0/Android/data/" + mainActivity.getPackageName() + "/files/LL/") : path : file.getAbsolutePath();
                Log.d("videopah", urlPath + "\n" + filePath + "\n" + file.getAbsolutePath());
                // Plays the local copy when it exists, otherwise streams from urlPath.
                if (new File(filePath.replace("file:///", "")).exists()) {
                    player.setDataSource(filePath);
                } else {
                    player.setDataSource(urlPath);
                }
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mainActivity.ExtenrnalCall("videoEndCallBack", "true");
                    }
                });
                // These listeners match the ones above, except that the autoplay step here catches
                // any Exception around setDisplay and start in one block.
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        if (loop) {
                            player.setLooping(true);
                        } else {
                            player.setLooping(false);
                        }
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                int videoHeight = player.getVideoHeight();
                                int videoWidth = player.getVideoWidth();
                                mainActivity.ExtenrnalCall("onGetVideoInfo", path + ";" + player.getDuration() + ";" + videoWidth + ";" + videoHeight);
                            }
                        });
                        if (autoPlay) {
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        videoHeight = player.getVideoHeight();
                                        videoWidth = player.getVideoWidth();
                                        resetSurfaceViewSize((float) player.getVideoHeight(), (float) player.getVideoWidth());
                                        surfaceView.setVisibility(View.VISIBLE);
                                        player.setDisplay(holder);
                                        if (mainActivity.activityIsPause || shouldPause) return;
                                        player.start();
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (mainActivity.activityIsPause) return;
                                                mainActivity.ExtenrnalCall("videoPlayingState", "true");
                                            }
                                        }, 500);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    videoHeight = player.getVideoHeight();
                                    videoWidth = player.getVideoWidth();
                                    resetSurfaceViewSize(videoHeight, videoWidth);
                                    surfaceView.setVisibility(View.VISIBLE);
                                    player.setDisplay(holder);
                                }
                            });
                        }
                    }
                });
                player.prepareAsync();
            } finally {
                // Runs after either branch, so a descriptor opened for an asset is closed
                // whichever source was finally used; when openFd failed it is still null.
                if (fileDescriptor != null) fileDescriptor.close();
            }
        } catch (Exception e) {
            // Any failure, such as a bad JSON request or a failed setDataSource in the fallback
            // branch, is only logged, and the new player is left unprepared.
            e.printStackTrace();
        }
    }

    /**
     * Only while playVideo's request is still active (not cleared by pauseVideo), the video is
     * reported playing and the last request is reloaded from scratch, once: the reload clears the
     * request, so a source that keeps failing is not reloaded again. Returning false means the
     * completion listener also fires, so videoEndCallBack follows an error.
     */
    private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.d("video出错了", "出错了： int：" + what + "  extra: " + extra);
            if (playerStarting) {
                mainActivity.ExtenrnalCall("videoPlayingState", "true");
                playerStarting = false;
                // currentLoadPath holds the whole JSON request from loadAndPlayVideo, not just its
                // url.
                loadAPlay(currentLoadPath);
            }
            return false;
        }
    };

    /**
     * Must be called after init. Each callback receives its argument as text from the page, and
     * the position and size callbacks take dp values that Util.dp2px turns into pixels.
     */
    public void setExternalInterfaces() {
        launcher.setExternalInterface("setVideoLoop", new INativePlayer.INativeInterface() {
            @Override
            public void callback(final String value) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (player == null) return;
                        // Any text other than "true" turns looping off.
                        player.setLooping(value.equals("true"));
                    }
                });
            }
        });
        launcher.setExternalInterface("loadAndPlayVideo", new INativePlayer.INativeInterface() {
            @Override
            public void callback(final String value) {
                // "Not playing" is reported before loading, and the request is kept so the error
                // listener can retry it. The load runs on the UI thread, where the player is used.
                mainActivity.ExtenrnalCall("videoPlayingState", "false");
                currentLoadPath = value;
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadAPlay(value);
                    }
                });
            }
        });
        launcher.setExternalInterface("setVideoMuted", new INativePlayer.INativeInterface() {
            @Override
            public void callback(final String value) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Mute and volume apply only to the current player; a later load
                            // builds a new player that does not keep them.
                            if (player == null) return;
                            if (value.equals("true")) {
                                player.setVolume(0f, 0f);
                            } else {
                                player.setVolume(1f, 1f);
                            }
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        launcher.setExternalInterface("playVideo", new INativePlayer.INativeInterface() {
            @Override
            public void callback(final String value) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (player == null) return;
                            // Calls are ignored while already playing or while the activity is
                            // paused, so a repeated playVideo neither restarts nor re-reports.
                            if (player.isPlaying()) return;
                            if (mainActivity.activityIsPause) return;
                            // Marks the start so that an error before the next pauseVideo triggers
                            // one reload through the error listener.
                            playerStarting = true;
                            player.start();
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mainActivity.activityIsPause) return;
                                    mainActivity.ExtenrnalCall("videoPlayingState", "true");
                                }
                            }, 500);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        launcher.setExternalInterface("pauseVideo", new INativePlayer.INativeInterface() {
            @Override
            public void callback(final String value) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared first so an error after a pause does not reload the video.
                        playerStarting = false;
                        try {
                            if (player == null) return;
                            // When nothing is playing, as while a load is still preparing, the
                            // pause is remembered in shouldPause so the autoplay step does not
                            // start it; loadAPlay clears the flag on the next load.
                            if (!player.isPlaying()) {
                                shouldPause = true;
                                return;
                            }
                            shouldPause = false;
                            player.pause();
                            mainActivity.ExtenrnalCall("videoPlayingState", "false");
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        launcher.setExternalInterface("setVideoCurrentTime", new INativePlayer.INativeInterface() {
            @Override
            public void callback(final String value) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("videoData", "seekTo: " + value);
                        try {
                            if (player == null) return;
                            // The value is a whole number of milliseconds, e.g. "1500" seeks to
                            // 1.5 seconds.
                            player.seekTo(Integer.parseInt(value));
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        launcher.setExternalInterface("setVideoVolume", new INativePlayer.INativeInterface() {
            @Override
            public void callback(final String value) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("videoData", "setVideoVolume: " + value);
                        try {
                            if (player == null) return;
                            // The same value goes to both channels on MediaPlayer's 0 to 1 scale,
                            // so "0.5" gives half volume.
                            player.setVolume(Float.parseFloat(value), Float.parseFloat(value));
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        launcher.setExternalInterface("setVideoX", new INativePlayer.INativeInterface() {
            @Override
            public void callback(final String value) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The player check also stands for init having run, since surfaceView is
                        // set there.
                        if (player == null) return;
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
                        // Applied at once and kept in leftMargin, which resetSurfaceViewSize adds
                        // when it recenters a portrait video; the landscape layout sets the left
                        // margin to 0 instead.
                        layoutParams.leftMargin = Util.dp2px(mainActivity, Float.parseFloat(value));
                        leftMargin = Util.dp2px(mainActivity, Float.parseFloat(value));
                        surfaceView.setLayoutParams(layoutParams);
                    }
                });
            }
        });
        launcher.setExternalInterface("setVideoY", new INativePlayer.INativeInterface() {
            @Override
            public void callback(final String value) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (player == null) return;
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
                        // Half of the converted value is used, in integer pixels: if 100 dp
                        // converts to 300 px, the top margin becomes 150. It is kept for the
                        // landscape layout, which restores it.
                        layoutParams.topMargin = Util.dp2px(mainActivity, Float.parseFloat(value)) / 2;
                        topMargin = Util.dp2px(mainActivity, Float.parseFloat(value)) / 2;
                        surfaceView.setLayoutParams(layoutParams);
                    }
                });
            }
        });
        launcher.setExternalInterface("setVideoW", new INativePlayer.INativeInterface() {
            @Override
            public void callback(final String value) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (player == null) return;
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
                        // The raw dp width is kept for resetSurfaceViewSize, which then replaces
                        // this layout using the last prepared video size; before any video is
                        // prepared both sizes are 0 and the landscape layout applies.
                        surfaceAdpWidth = Float.parseFloat(value);
                        layoutParams.width = Util.dp2px(mainActivity, Float.parseFloat(value));
                        surfaceView.setLayoutParams(layoutParams);
                        resetSurfaceViewSize(videoHeight, videoWidth);
                    }
                });
            }
        });
        launcher.setExternalInterface("setVideoH", new INativePlayer.INativeInterface() {
            @Override
            public void callback(final String value) {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (player == null) return;
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
                        // The dp height is kept and reapplied the same way as the width in
                        // setVideoW.
                        surfaceAdpHeight = Float.parseFloat(value);
                        layoutParams.height = Util.dp2px(mainActivity, Float.parseFloat(value));
                        surfaceView.setLayoutParams(layoutParams);
                        resetSurfaceViewSize(videoHeight, videoWidth);
                    }
                });
            }
        });
    }

    /**
     * Fits the video into the box of surfaceAdpWidth by surfaceAdpHeight dp. w is the height in
     * pixels the video needs at the box width, and h the width it needs at the box height. A video
     * taller than wide goes to the portrait branch; any other, including square ones and a 0 by 0
     * size (0/0 is NaN, so the comparison is false), gets the plain box with the stored topMargin.
     */
    private void resetSurfaceViewSize(Float vHeight, Float vWidth) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        int w = Util.dp2px(mainActivity, surfaceAdpWidth * (vHeight / vWidth));
        int h = Util.dp2px(mainActivity, surfaceAdpHeight * (vWidth / vHeight));
        if (vHeight > vWidth) {
//            竖屏
            layoutParams.width = Util.dp2px(mainActivity, surfaceAdpWidth);
            layoutParams.height = Util.dp2px(mainActivity, surfaceAdpHeight);
            layoutParams.topMargin = 0;
            layoutParams.leftMargin = 0;
            // When the video at the box width would be no taller than the box, it takes the box
            // height and its own width, shifted left by half the width difference to stay
            // centered, plus the stored leftMargin.
            if (w <= Util.dp2px(mainActivity, surfaceAdpHeight)) {
                layoutParams.height = Util.dp2px(mainActivity, surfaceAdpHeight);
                layoutParams.width = Util.dp2px(mainActivity, (surfaceAdpHeight * (vWidth / vHeight)));
                layoutParams.leftMargin = -(Util.dp2px(mainActivity, surfaceAdpHeight * (vWidth / vHeight) - surfaceAdpWidth) / 2) + leftMargin;
                layoutParams.topMargin = 0;
            }
            // When the video at the box height would be narrower than the box, it takes the box
            // width and height w, moved up by half the excess height, overriding the step above if
            // both apply. Example in dp: a 1080x1920 video in a 400x600 box needs 711.1 high at
            // 400 wide, so the first test fails; at 600 high it is only 337.5 wide, so this
            // applies, giving 400 by 711.1 with a top margin of about -55.6, cropping top and
            // bottom.
            if (h < Util.dp2px(mainActivity, surfaceAdpWidth)) {
                layoutParams.height = w;
                layoutParams.width = Util.dp2px(mainActivity, surfaceAdpWidth);
                layoutParams.topMargin = -(Util.dp2px(mainActivity, surfaceAdpWidth * (vHeight / vWidth) - surfaceAdpHeight) / 2);
                layoutParams.leftMargin = leftMargin;
            }
        } else {
//            横屏
            layoutParams.width = Util.dp2px(mainActivity, surfaceAdpWidth);
            layoutParams.height = Util.dp2px(mainActivity, surfaceAdpHeight);
            layoutParams.topMargin = topMargin;
            layoutParams.leftMargin = 0;
        }
        surfaceView.setLayoutParams(layoutParams);
    }

    /**
     * The last loadAndPlayVideo request as JSON text, reloaded once by the error listener.
     */
    private String currentLoadPath;
    /**
     * Set by playVideo, cleared by pauseVideo and by the one reload in the error listener.
     */
    private boolean playerStarting;
    /**
     * Set by a pauseVideo that finds nothing playing, checked by the autoplay step, and cleared at
     * the start of each load.
     */
    private boolean shouldPause;
    private SurfaceHolder holder;
    /**
     * Size of the last prepared video, written on the UI thread in onPrepared and reused by
     * setVideoW and setVideoH.
     */
    private float videoHeight, videoWidth;
    /**
     * Requested box size in dp from setVideoW and setVideoH; both stay 0 until those are called.
     */
    private float surfaceAdpWidth, surfaceAdpHeight;
    private MainActivity mainActivity;
    private SurfaceView surfaceView;
    private NativeLauncher launcher;

    private class MyCallBack implements SurfaceHolder.Callback {

        /**
         * Surface创建时激发
         */
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // A player that exists before the surface is created gets its display here; loadAPlay
            // attaches later players itself in onPrepared.
            if (player != null) {
                player.setDisplay(holder);
            }
        }

        /**
         * Surface大小发生改变时激发
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        /**
         * Surface被摧毁时激发
         */
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    }
}
