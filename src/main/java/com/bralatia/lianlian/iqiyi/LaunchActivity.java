/*
 * Shows a splash screen that, once the network and permissions are in place, downloads the web
 * client's index.html and the version, stylesheet and script files it names into the app's
 * external files directory, then opens MainActivity. onResume calls checkPermission; once
 * permissions pass, a background thread runs startCheck. startCheck fetches index.html, falling
 * back to mirror addresses read from a saved or bundled copy, collects the mirror list from the
 * element with id "client", and starts four worker threads. Each worker calls checkProgress
 * exactly once, and the fourth call opens MainActivity unless downloadErr has set isError. The
 * threads share static state: hostActive, htmlString, downloadWebsites, websiteIndex and
 * checkCount. deviceActive separately posts a JSON request on its own thread.
 */
package com.bralatia.lianlian.iqiyi;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralatia.lianlian.iqiyi.mon.MonitorHelper;
import com.bralatia.lianlian.iqiyi.utils.LLog;
import com.bralatia.lianlian.iqiyi.utils.QiyiLog;
import com.google.gson.JsonObject;
import com.ralvotix.TTAdManagerHolder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class LaunchActivity extends Activity {

    /**
     * Current activity instance, used by the static helpers for a Context, the UI thread and
     * dialog parents; it is set in onCreate only when a network is available.
     */
    public static LaunchActivity hostActive;
    /**
     * Ordered mirror base URLs: first the site that served index.html, added by saveHtml or
     * reSaveHtml, then the "address" attributes added by startCheck. saveFile tries them in this
     * order.
     */
    private static List<String> downloadWebsites;
    /**
     * Canonical prefix for every resource URL; saveFile, saveHtml and reSaveHtml replace exactly
     * this prefix with a mirror base, and getDirByUrl maps the rest of the URL to a local path.
     */
    public static String baseFileURL = Path.RESOURCE_URL + Path.ANDROID_FORMAL + "/";
    /**
     * Saved index.html joined into one line by readByString; startCheck sets it before any worker
     * thread starts, and the workers only read it.
     */
    private static String htmlString;


    /**
     * Worker that takes the versionMD5 attribute value from index.html and makes sure the matching
     * version-<value>.json file exists locally. Because the file name comes from that value, a
     * changed value gives a new file name, so an existing file is taken to be current.
     */
    private static Runnable checkVersion = new Runnable() {
        @Override
        public void run() {
            Pattern pattern = Pattern.compile("versionMD5=\".*\">");
            Matcher matcher = pattern.matcher(htmlString);

            if (matcher.find()) {

                // Takes the 32 characters that follow the opening quote, from 2 past the index of
                // =" up to 34 past it, whatever the greedy match extends to.
                String name = matcher.group(0).substring(matcher.group(0).indexOf("=\"") + 2, matcher.group(0).indexOf("=\"") + 34);

                //请求地址后加版本号
                String fileName = name + ".json";


                // For example, a 32-character value V gives baseFileURL + "version-V.json", which
                // is stored locally as version-V.json.
                String url = baseFileURL + "version-" + fileName;

                //如果文件不存在，则去服务器下载
                File file = new File(getDirByUrl(url) + "/" + getFileNameByUrl(url));

                if (!file.exists()) {
                    Log.d("version文件", "version文件不存在");
                    saveFile(url);
                } else {
                    Log.d("version文件", "version文件存在");
                }

            }
            // Called whether or not the attribute was found, so the worker count still reaches
            // four.
            checkProgress();

        }
    };

    /**
     * Worker that finds the stylesheet referenced by index.html and downloads it if it is not
     * already stored locally.
     */
    private static Runnable checkCss = new Runnable() {
        @Override
        public void run() {
            logd("checkCss st");

            Pattern pattern = Pattern.compile("href=\".*css");
            Matcher matcher = pattern.matcher(htmlString);

            if (matcher.find()) {

                String fileName = matcher.group(0);

                System.out.println(fileName);
                // The path runs from just after the first href=" to the first "css" after it; for
                // example, href="app-1.css" gives baseFileURL + "app-1.css".
                String url = baseFileURL + fileName.substring(fileName.indexOf("=\"") + 2, fileName.indexOf("css") + 3);

                //如果文件不存在，则去服务器下载
                File file = new File(getDirByUrl(url) + "/" + getFileNameByUrl(url));

                if (!file.exists()) {
                    Log.d("css文件", "css文件不存在" + getDirByUrl(url) + "/" + getFileNameByUrl(url));
                    saveFile(url);
                } else {
                    Log.d("css文件", "css文件存在" + getDirByUrl(url) + "/" + getFileNameByUrl(url));
                }
            }
            // Counts this worker as finished even when there was no match or the download failed;
            // a failure has already set isError through downloadErr.
            checkProgress();
            logd("end st");
        }
    };

    /**
     * Worker that makes sure the index-*.js script exists, then reads it and downloads every
     * library it passes to loadLib. The library step depends on the index script being on disk
     * first, so the two steps run in sequence on this one thread.
     */
    private static Runnable checkIndexjs = new Runnable() {
        @Override
        public void run() {
            logd("checkIndexjs Runnable start");
            Pattern pattern1 = Pattern.compile("index-.*.js");
            Matcher matcher1 = pattern1.matcher(htmlString);

            if (matcher1.find()) {

                String indexFileName = matcher1.group(0);

                System.out.println(indexFileName);
                String indexURL = baseFileURL + indexFileName;


                //如果文件不存在，则去服务器下载
                File indexFile = new File(getDirByUrl(indexURL) + "/" + indexFileName);

                if (!indexFile.exists()) {
                    Log.d(" indexJS", "index文件不存在" + getDirByUrl(indexURL) + "/" + indexFileName);
                    saveFile(baseFileURL + indexFileName);
                } else {
                    Log.d(" indexJS", "index文件存在" + getDirByUrl(indexURL) + "/" + indexFileName);

                }

                // saveFile is synchronous, so the file is complete when this read runs; if every
                // mirror failed, readByString returns an empty string and nothing matches below.
                String indexJSstr = readByString(getDirByUrl(indexURL) + "/" + indexFileName);


                //开始读index文件
                Pattern pattern = Pattern.compile("loadLib\\(\".*js\"");
                Matcher matcher = pattern.matcher(indexJSstr);

                if (matcher.find()) {

                    String fileName = matcher.group(0);

                    System.out.println(fileName);

                    // The greedy pattern runs from the first loadLib(" to the last js" in the
                    // one-line text, so several calls come back as one match. For example,
                    // loadLib("a.js");loadLib("b.js" splits into two pieces, which give a.js and
                    // b.js.
                    String[] libFiles = fileName.split(";");
                    for (String libFile : libFiles) {
                        // Each piece yields the text between (" and the first .js, with the
                        // extension kept.
                        String url = baseFileURL + libFile.substring(libFile.indexOf("(\"") + 2, libFile.indexOf(".js") + 3);

                        //如果文件不存在，则去服务器下载
                        File ff = new File(getDirByUrl(url) + "/" + getFileNameByUrl(url));

                        if (!ff.exists()) {
                            Log.d("libJS", "libJS文件不存在" + getDirByUrl(url) + "/" + getFileNameByUrl(url));
                            saveFile(url);

                        } else {
                            Log.d("libJS", "libJS文件存在" + getDirByUrl(url) + "/" + getFileNameByUrl(url));

                        }


                    }
                } else {
                    System.out.println("没有匹配到任何东西");
                }
            } else {
                System.out.println("没有匹配到任何东西");
            }
            checkProgress();
            logd("checkIndexjs Runnable end");


        }
    };
    /**
     * Path to an "LL" folder in shared external storage. It is separate from the app-specific
     * getExternalFilesDir("LL") directory that the downloads use.
     */
    public static String localPath = Environment.getExternalStoragePublicDirectory("LL").getAbsolutePath();


    /**
     * Worker that creates an empty .nomedia file in the download directory; by Android convention,
     * media scanners skip a folder that holds this file. A failure to create it is only logged,
     * and the worker still counts as finished.
     */
    private static Runnable checkNoMedia = new Runnable() {
        @Override
        public void run() {
            logd("checkNoMedia Runnable st");
            File fnomedia = new File(hostActive.getApplicationContext().getExternalFilesDir("LL").getAbsolutePath() + "/.nomedia");
            if (!fnomedia.exists()) {
                try {
                    fnomedia.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            checkProgress();
            logd("checkNoMedia Runnable e");

        }
    };
    /**
     * Index in downloadWebsites of the first mirror not yet seen to fail in saveFile. startCheck
     * resets it to 0, and changeTxt uses it to choose the mirror for MainActivity.
     */
    private static int websiteIndex;
    /**
     * Runs the whole check off the main thread, because startCheck does blocking network I/O
     * before starting the workers; the start time is also recorded here.
     */
    private Runnable startCheck = new Runnable() {
        @Override
        public void run() {
            logd("startCheck Runnable start");
            start = System.currentTimeMillis();
            File f = new File(Environment.getExternalStoragePublicDirectory("LL").getAbsolutePath() + "/assets-host.example" + Path.ANDROID_FORMAL);

            startCheck();
            logd("startCheck Runnable end");
        }
    };
    /**
     * Number of workers that have called checkProgress. It is static, so onCreate and changeTxt
     * reset it to 0 before a new run in the same process.
     */
    private static int checkCount = 0;
    /**
     * Set only by downloadErr and never cleared in this class, so after any download failure
     * checkProgress will not open MainActivity while the process lives.
     */
    private static boolean isError = false;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the navigation keys only when a navigation bar is detected and the device matches
        // one of the two fixed manufacturer or brand strings.
        if (hasNavBar(this) && (Build.MANUFACTURER.equals("HUAWEI") || Build.BRAND.equals("google"))) {
            hideBottomUIMenu();
        }

        setContentView(R.layout.activity_launch);

        //检测网络
        if (!Util.isNetworkAvailable(this)) {
            // Without a network the only way out is the exit button. hostActive and loadingImg
            // stay unset, so no code that depends on them runs.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
            builder.setMessage("请连接互联网！")
                    .setTitle("提示")
                    .setPositiveButton("退出APP", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            System.exit(0);
                        }
                    }).create()
                    .show();
            // Nothing is downloaded without a network, so the permission flow is not started.
            toCheckPermissionOnResume = false;

        } else {
            // Resets the static counter, because an earlier activity in the same process may have
            // left it at 4.
            checkCount = 0;
            hostActive = this;
            // Kept in a static field so that saveFile, running on worker threads, can start the
            // loading animation and changeTxt can hide it.
            loadingImg = (ImageView) hostActive.findViewById(R.id.loading);

        }

    }


    private static long start;


    @Override
    protected void onStart() {
        super.onStart();

    }

    /**
     * Starts the check on a new thread, because startCheck's network calls cannot run on the main
     * thread.
     */
    private void start() {
        new Thread(startCheck).start();
    }


    @Override
    protected void onResume() {
        // The flag limits the permission check to the first resume, plus any resume after
        // jumpToAppSetting has set the flag again, for example when the user comes back from the
        // settings page.
        super.onResume();
        //检查权限
        if (toCheckPermissionOnResume) {
            checkPermission();
            //避免可能出现的重复申请权限
            toCheckPermissionOnResume = false;
        }
    }

    /**
     * Called from checkProgress on the thread of the last worker to finish. It points
     * Path.FORMAL_PATH at the mirror chosen by websiteIndex, then switches to the UI thread to
     * stop the loading image and open MainActivity. For example, if mirror 0 failed a download in
     * saveFile and mirror 1 succeeded, websiteIndex is 1 and downloadWebsites.get(1) is used.
     */
    private static void changeTxt() {
        checkCount = 0;
        Path.FORMAL_PATH = downloadWebsites.get(websiteIndex);

        hostActive.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (loadingImg.getVisibility() == View.VISIBLE) {
                    loadingImg.clearAnimation();
                    loadingImg.setVisibility(View.GONE);

                }
                Intent intent = new Intent(hostActive.getApplicationContext(), MainActivity.class);
                // SINGLE_TOP and CLEAR_TOP reuse any MainActivity already in the task instead of
                // stacking a new one, and NO_ANIMATION together with overridePendingTransition(0,
                // 0) removes the transition.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);

                hostActive.startActivity(intent);
                //禁用切换动画
                hostActive.overridePendingTransition(0, 0);

            }

        });

    }

    private void checkPermission() {
        // On API 23 and above, permissions are requested when storage write or phone state is
        // missing; location is requested with them but is not part of this test. On older APIs, or
        // once both are granted, the download flow and deviceActive start at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                        checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)) {

            // appRequestCode is both the request code and an attempt counter;
            // onRequestPermissionsResult reads it after it has been increased here.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION}, appRequestCode);
            // The first request uses code 1 and leaves 2, the second uses 2 and leaves 3, and
            // every later request uses 3 and keeps it at 3.
            if (appRequestCode < 3) {
                appRequestCode++;
            } else {
                appRequestCode = 3;
            }
        } else {
            TTAdManagerHolder.get().requestPermissionIfNecessary(this);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    deviceActive();
                }
            }).start();
            start();
        }
    }

    /**
     * Starts at 1 so that the codes issued are 1, 2 and 3, which are exactly the cases handled in
     * onRequestPermissionsResult.
     */
    private int appRequestCode = 1;
    /**
     * True until the first onResume check. jumpToAppSetting sets it again so the check is repeated
     * when the user returns from system settings.
     */
    private boolean toCheckPermissionOnResume = true;


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes 1 to 3 are the ones checkPermission can issue, and any other code is ignored.
        // Success needs all three requested permissions, and then it starts the same work as
        // checkPermission's granted branch.
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                //当权限被用户同意
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    TTAdManagerHolder.get().requestPermissionIfNecessary(this);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            deviceActive();
                        }
                    }).start();
                    start();
                } else {
                    //询问用户是否继续申请
                    if (appRequestCode > 2) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                        builder.setMessage("请在设置-应用-本应用-权限中开启拨打电话、存储、定位权限，以正常使用各项功能？")
                                .setTitle("权限申请")
                                .setCancelable(false)
                                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //没有引导设置页成功
                                        if (!jumpToAppSetting(hostActive, getPackageName())) {
                                            AlertDialog.Builder builder2 = new AlertDialog.Builder(hostActive, R.style.Theme_AppCompat_Light_Dialog_Alert);
                                            builder2.setMessage("跳转系统应用权限设置遇到问题，请手动到系统中开启拨打电话、存储、定位权限")
                                                    .setTitle("权限申请")
                                                    .setCancelable(false)
                                                    .setPositiveButton("好的", new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();

                                                            System.exit(0);
                                                        }
                                                    })
                                                    .setNegativeButton("知道了", new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            System.exit(0);
                                                        }
                                                    })
                                                    .create()
                                                    .show();
                                        }


                                    }
                                })

                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        System.exit(0);
                                    }
                                })
                                .create()
                                .show();
                    } else {
                        AlertDialog.Builder builder1 = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
                        builder1.setMessage("继续运行需您授权，是否继续？")
                                .setTitle("提示")
                                .setCancelable(false)
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Retrying sends a new request at once, using the already
                                        // increased appRequestCode.
                                        checkPermission();
                                    }
                                })

                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        System.exit(0);
                                    }
                                })
                                .create()
                                .show();
                    }


                }
                return;

            default:
                break;
        }

    }

    /**
     * 跳转到系统设置应用界面
     */
    public boolean jumpToAppSetting(Context context, String pkg) {
        // Returns false only when starting the settings activity throws. With a null context or an
        // empty package name nothing is launched, yet the flag is still set and true is returned.
        if (context != null && !TextUtils.isEmpty(pkg)) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + pkg));
            try {
                context.startActivity(intent);
            } catch (Throwable e) {
                LLog.e("", "jumpToAppSetting exception:" + e);
                return false;
            }
        }
        toCheckPermissionOnResume = true;
        return true;
    }

    /**
     * 开始检测
     */
    public static void startCheck() {
        // A fresh list on each run; saveHtml or reSaveHtml puts the site that served index.html at
        // its head before the "address" attributes are added.
        downloadWebsites = new ArrayList<>();
        //先访问index.html
        String indexHtmlUrl = baseFileURL + "index.html";

        // If index.html cannot be fetched from any source, no workers start, so checkProgress
        // never reaches 4 and only the error dialog remains.
        if (!saveHtml(indexHtmlUrl)) {
            downloadErr();
            return;
        }
        htmlString = readByString(getDirByUrl(indexHtmlUrl) + "/index.html");

        Document doc = Jsoup.parse(htmlString);

        Element elem = doc.getElementById("client");
        // A missing "client" element yields no attributes, leaving only the site that served
        // index.html as a mirror.
        Attributes websites = elem != null ? elem.attributes() : new Attributes();

        for (Attribute website : websites) {
            // Takes, in document order, every attribute whose name contains "address" and whose
            // value is not empty; for example, address1 and address2 on the element both become
            // mirrors.
            if (website.getKey().contains("address") && !website.getValue().equals("")) {
                downloadWebsites.add(website.getValue());

            }
        }

        for (int i = 0; i < downloadWebsites.size(); i++) {
            Log.d("jsoup", "downloadWebsites: " + downloadWebsites.get(i));

        }
        websiteIndex = 0;

        logd("startCheck start");
        //去请求version文件
        Thread t1 = new Thread(checkVersion);
        t1.start();
        //开始加载index
        Thread t2 = new Thread(checkIndexjs);
        t2.start();

        //开始加载css
        Thread t3 = new Thread(checkCss);
        t3.start();

        //保存nomedia文件
        Thread t4 = new Thread(checkNoMedia);
        t4.start();
        logd("startCheck end");

    }

    /*
     *Function  :download file from the download websites in turn, stops after the first success
     *Output:   file which saved in local directory
     *Params    :url ->the url of the file resource
     * */
    private static void saveFile(String url) {
        // Tries each mirror in list order and returns after the first complete download. It shows
        // the loading animation while it works, and runs synchronously on the calling worker's
        // thread.
        logd("saveFile st");
        startLoadingAni();
        for (int i = 0; i < downloadWebsites.size(); i++) {
            String downloadWebsite = downloadWebsites.get(i);
            // Only the remote address changes: for example, baseFileURL + "app.css" with mirror M
            // becomes M + "app.css", so a mirror value has to end with its own path separator. The
            // local path is still worked out from the original url.
            String myUrlString = url.replace(Path.RESOURCE_URL + Path.ANDROID_FORMAL + "/", downloadWebsite);
            URL myURL = null;
            URLConnection conn = null;
            InputStream in = null;
            FileOutputStream fos = null;
            // 文件保存位置
            File saveDir = null;
            try {
                // Rejects a URL whose local path would resolve outside the download directory, for
                // instance through ".." segments; the exception is handled like a failed download,
                // so the next mirror is tried.
                if (!isInsideLocalDir(new File(getDirByUrl(url), getFileNameByUrl(url)))) {
                    throw new IOException("Invalid file path: " + url);
                }
                myURL = new URL(myUrlString);
                conn = myURL.openConnection();

                conn.setReadTimeout(20 * 1000);

                conn.setConnectTimeout(5 * 1000);
                conn.connect();

                in = new BufferedInputStream(conn.getInputStream());
                saveDir = new File(getDirByUrl(url));
                if (!saveDir.exists()) {
                    saveDir.mkdirs();
                }
                System.out.println("保存目录" + saveDir);
                // Writes to the name plus "download" and renames only after the whole body is
                // read, so a partly written file never has the final name that the workers'
                // exists() checks look for.
                fos = new FileOutputStream(saveDir + "/" + getFileNameByUrl(url) + "download");

                byte[] buf = new byte[1024];
                int numRead = 0;

                while ((numRead = in.read(buf)) != -1) {
                    fos.write(buf, 0, numRead);
                }


                fos.flush();
                fos.close();
                in.close();
                File f1 = new File(saveDir + "/" + getFileNameByUrl(url) + "download");
                File f2 = new File(saveDir + "/" + getFileNameByUrl(url));
                f1.renameTo(f2);
                return;

            } catch (IOException e) {
                // A failure on the last mirror shows the error dialog and ends the call. A failure
                // on an earlier one moves websiteIndex past it: with three mirrors, a failure on
                // mirror 0 sets websiteIndex to 1 and the loop then tries mirror 1.
                if (i == downloadWebsites.size() - 1) {
                    downloadErr();
                    return;
                }
                e.printStackTrace();
                // The comparison only ever raises websiteIndex, so a worker whose failure came on
                // an earlier mirror does not move the choice back to a mirror another worker saw
                // fail.
                if (i + 1 > websiteIndex) {
                    websiteIndex = i + 1;
                }

            } catch (Exception e) {
                if (i == downloadWebsites.size() - 1) {
                    downloadErr();
                    return;
                }
                e.printStackTrace();
                if (i + 1 > websiteIndex) {
                    websiteIndex = i + 1;
                }

            } finally {
                // The finally block also runs after a successful return, so it closes streams that
                // may already be closed; any exception from that is only logged.
                if (conn != null) {
                    try {
                        conn.getInputStream().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    logd("saveFile end");
                }
                try {
                    fos.flush();
                    fos.close();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * 功能：保存文件到本地，返回一个boolean值  参数：url -被保存文件的远程地址
     */
    public static boolean saveHtml(String url) {
        // The first attempt uses Path.FORMAL_PATH as the mirror and, unlike saveFile, writes
        // straight to the final file name. The local path comes from the original url.
        String myUrlString = url.replace(Path.RESOURCE_URL + Path.ANDROID_FORMAL + "/", Path.FORMAL_PATH);
        URL myURL = null;
        URLConnection conn = null;
        InputStream in = null;
        FileOutputStream fos = null;
        boolean resaved = false;
        // 文件保存位置
        File saveDir = null;
        try {
            myURL = new URL(myUrlString);
            conn = myURL.openConnection();

            conn.setReadTimeout(20 * 1000);

            conn.setConnectTimeout(5 * 1000);
            conn.connect();

            in = new BufferedInputStream(conn.getInputStream());

            saveDir = new File(getDirByUrl(url));
            if (!saveDir.exists()) {
                saveDir.mkdirs();
            }

            System.out.println("保存目录" + saveDir);

            fos = new FileOutputStream(saveDir + "/" + getFileNameByUrl(url));

            byte[] buf = new byte[1024];
            int numRead = 0;

            while ((numRead = in.read(buf)) != -1) {
                fos.write(buf, 0, numRead);
            }


            fos.flush();
            fos.close();
            in.close();
            // Records the site that served index.html as the first mirror for the later file
            // downloads.
            downloadWebsites.add(Path.FORMAL_PATH);
            return true;

        } catch (IOException e) {
            Log.d("错误", "1");

            e.printStackTrace();
            // On any failure the mirrors listed in a saved or bundled index.html are tried next,
            // and their result is returned after the finally block.
            resaved = reSaveHtml(url);
        } catch (Exception e) {
            Log.d("错误", "2");

            e.printStackTrace();
            resaved = reSaveHtml(url);
        } finally {
            Log.d("错误", "3");

            if (conn != null) {
                try {
                    conn.getInputStream().close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        return resaved;
    }

    /*
     *Function  :download the file from the websites listed in the local or bundled index.html
     *Re        ：true if the file was downloaded from one of those websites
     *Output:   true or false
     *Params    :url ->the url of the file resource
     * */
    public static boolean reSaveHtml(String url) {
        // Collects mirror addresses from the previously saved index.html when one exists, or else
        // from the copy bundled in assets at web/index.html, using the same attribute rule as
        // startCheck, and then tries each address in turn.
        List<String> wSites = new ArrayList<>();
        String myUrlString;
        URL myURL = null;
        URLConnection conn = null;
        InputStream in = null;
        FileOutputStream fos = null;
        // 文件保存位置
        File saveDir = null;
        InputStreamReader inputReader = null;
        BufferedReader bufReader = null;
        String line = "";
        StringBuilder Result = new StringBuilder();
        try {
            String indexURL = baseFileURL + "index.html";
            File indexFile = new File(getDirByUrl(indexURL) + "/index.html");
            if (indexFile.exists()) {
                String str = readByString(getDirByUrl(indexURL) + "/index.html");
                inputReader = null;
                Document doc = Jsoup.parse(str);

                Element elem = doc.getElementById("client");
                if (elem != null) {
                    Attributes websites = elem.attributes();

                    for (Attribute website : websites) {
                        if (website.getKey().contains("address") && !website.getValue().equals("")) {
                            wSites.add(website.getValue());
                        }
                    }
                }


            } else {
                inputReader = new InputStreamReader(hostActive.getAssets().open("web/index.html"));
                bufReader = new BufferedReader(inputReader);

                // 每行读入字符串的内容
                while ((line = bufReader.readLine()) != null) {
                    Result.append(line + "\n");
                }

                Document doc = Jsoup.parse(Result.toString());

                Element elem = doc.getElementById("client");
                if (elem != null) {
                    Attributes websites = elem.attributes();

                    for (Attribute website : websites) {
                        if (website.getKey().contains("address") && !website.getValue().equals("")) {
                            wSites.add(website.getValue());
                        }
                    }
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
            downloadErr();
        } finally {
            if (inputReader != null) {
                try {
                    inputReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (bufReader != null) {
                try {
                    bufReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // With no mirrors it returns false without a dialog; saveHtml passes that on, and
        // startCheck then calls downloadErr.
        if (wSites.size() == 0) {
            return false;
        }
        for (int i = 0; i < wSites.size(); i++) {
            String downloadWebsite = wSites.get(i);
            conn = null;
            in = null;
            fos = null;
            try {
                myUrlString = url.replace(Path.RESOURCE_URL + Path.ANDROID_FORMAL + "/", downloadWebsite);
                myURL = new URL(myUrlString);
                conn = myURL.openConnection();


                conn.setReadTimeout(20 * 1000);

                conn.setConnectTimeout(5 * 1000);
                conn.connect();

                in = new BufferedInputStream(myURL.openStream());
                saveDir = new File(getDirByUrl(url));
                if (!saveDir.exists()) {
                    saveDir.mkdirs();
                }

                fos = new FileOutputStream(saveDir + "/" + getFileNameByUrl(url));

                byte[] buf = new byte[1024];

                int numRead = 0;

                while ((numRead = in.read(buf)) != -1) {
                    fos.write(buf, 0, numRead);
                }


                fos.flush();
                fos.close();
                in.close();
                // The mirror that worked becomes the head of downloadWebsites; Path.FORMAL_PATH
                // itself is left unchanged here.
                downloadWebsites.add(downloadWebsite);
                return true;

            } catch (IOException e) {
                e.printStackTrace();
                // After the last mirror fails, the error dialog is shown and false is returned,
                // which leads startCheck to stop without starting the workers.
                if (i == wSites.size() - 1) {
                    downloadErr();
                    return false;
                }

            } catch (Exception e) {
                e.printStackTrace();
                if (i == wSites.size() - 1) {
                    downloadErr();
                    return false;
                }

            } finally {
                if (conn != null) {
                    try {
                        conn.getInputStream().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    /*
     *Function  :read file from local directory
     *Output    :string
     *Params    :filePath -> String type
     * */
    public synchronized static String readByString(String filePath) {

        // Synchronized and static, so concurrent workers read one file at a time. Lines are joined
        // without separators, so "a\nb" becomes "ab"; the regexes above then see the whole file as
        // one line.
        BufferedReader reader = null;
        StringBuffer sb = null;

        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF8"));
            sb = new StringBuffer();
            String line = null;

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Empty when the file could not be read (a download that failed on every site).
        return sb == null ? "" : sb.toString();

    }


    /*:
     *Function  :create file directory from local directory
     *:return   :Absolute path
     *:Params    :urlString
     * */
    private static String getDirByUrl(String url) {
        String[] temp = url.split("://")[1].split("/");
        String dir = "";
        for (int i = 0; i < temp.length - 1; i++) {
            dir = dir + "/" + temp[i];
        }
        // Creates the base directory if needed; saveFile and saveHtml create the deeper
        // subdirectories themselves before writing.
        if (!hostActive.getApplicationContext().getExternalFilesDir("LL").exists()) {
            hostActive.getApplicationContext().getExternalFilesDir("LL").mkdirs();
        }
        return hostActive.getApplicationContext().getExternalFilesDir("LL").getAbsolutePath() + dir;
    }

    private static String getFileNameByUrl(String url) {
        // The last path segment, "app.css" in the example above; any query string stays part of
        // the name.
        String[] temp = url.split("://")[1].split("/");
        return temp[temp.length - 1];
    }

    private static boolean isInsideLocalDir(File file) throws IOException {
        // Canonical paths resolve ".." and symbolic links before the comparison. Adding the
        // separator means a sibling such as "LL2" does not pass as inside "LL", and the base
        // directory itself is also rejected.
        String base = hostActive.getApplicationContext().getExternalFilesDir("LL").getCanonicalPath();
        return file.getCanonicalPath().startsWith(base + File.separator);
    }

    // The four checks end on their own threads, so the count is kept under a lock.
    private static synchronized void checkProgress() {
        // The target of 4 equals the number of workers started in startCheck; because the test
        // uses ==, any calls beyond the fourth do not open MainActivity again.
        checkCount++;
        Log.d("checkCount", checkCount + "");
        if (checkCount == 4) {
            if (!isError) {
                changeTxt();
            }
        }
    }


    protected void hideBottomUIMenu() {
        //隐藏虚拟按键，并且全屏
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            // IMMERSIVE keeps the navigation hidden while the user interacts; the LAYOUT flags let
            // content draw behind the system bars so the layout does not jump when they appear.
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
            decorView.setSystemUiVisibility(uiOptions);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }


    }

    public static boolean hasNavBar(Context context) {
        Resources res = context.getResources();
        // Looks up the platform's config_showNavigationBar boolean by name; an id of 0 means the
        // platform does not define it.
        int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (resourceId != 0) {
            boolean hasNav = res.getBoolean(resourceId);
            // check override flag
            String sNavBarOverride = getNavBarOverride();
            // A system property value of "1" forces the answer to no navigation bar and "0" forces
            // yes; any other value, including null, keeps the resource value.
            if ("1".equals(sNavBarOverride)) {
                hasNav = false;
            } else if ("0".equals(sNavBarOverride)) {
                hasNav = true;
            }
            return hasNav;
        } else { // fallback
            // Without the resource, a device that has no permanent menu key is taken to show a
            // navigation bar.
            return !ViewConfiguration.get(context).hasPermanentMenuKey();
        }
    }

    private static String getNavBarOverride() {
        String sNavBarOverride = null;
        // Reads the system property through reflection on the hidden SystemProperties.get; any
        // failure is swallowed and returns null, which leaves hasNavBar's resource value in force.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Class c = Class.forName("android.os.SystemProperties");
                Method m = c.getDeclaredMethod("get", String.class);
                m.setAccessible(true);
                sNavBarOverride = (String) m.invoke(null, "qemu.hw.mainkeys");
            } catch (Throwable e) {
            }
        }
        return sNavBarOverride;
    }


    private static void downloadErr() {
        // Set before anything else so that a worker finishing later cannot pass the isError test
        // in checkProgress and open MainActivity.
        isError = true;
        // The dialog and the monitor report are skipped once the activity is finishing or
        // destroyed, since the dialog needs a live window.
        if (!hostActive.isFinishing() && !hostActive.isDestroyed()) {
            hostActive.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(hostActive, R.style.Theme_AppCompat_Light_Dialog_Alert);
                    builder.setMessage("连接失败，请检查网络是否通畅！")
                            .setTitle("提示")
                            .setCancelable(false)
                            .setPositiveButton("退出APP", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    System.exit(0);
                                }
                            })
                            .create()
                            .show();
                }

            });

            MonitorHelper.postToMonitorWithMsgStr(MonitorHelper.ID_LAUNCH_DOWN_ERR_7, "", "launch-down-error", "连接失败，请检查网络是否通畅！");
        }
    }

    private static ImageView loadingImg;

    private static void startLoadingAni() {
        // The visibility is read on a worker thread, so two downloads starting at once can both
        // post the runnable; each posted run clears and restarts the animation.
        if (loadingImg.getVisibility() == View.VISIBLE) {
            return;
        }
        hostActive.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingImg.clearAnimation();
                loadingImg.setVisibility(View.VISIBLE);
                // With a single value, ObjectAnimator fades from the current alpha to 0, and the
                // infinite repeat replays that one-second fade in a loop.
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(loadingImg, "alpha",0);
                objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
                objectAnimator.setDuration(1000);
                objectAnimator.start();

            }

        });
    }


    private static TextView btn_game;

    private void deviceActive() {
        // Blocking OkHttp call; both callers run it on a new thread, separate from the download
        // flow.
        OkHttpClient client = new OkHttpClient();
        MediaType mediaType = MediaType.parse("application/json");

        JsonObject passwordEntity = new JsonObject();
        passwordEntity.addProperty("time", new Date().toString());
        passwordEntity.addProperty("code", 1234567890);
        // Base64.DEFAULT inserts line breaks, which are stripped so the encoded JSON of the time
        // string and code is one line inside the body.
        String password = Base64.encodeToString(passwordEntity.toString().replace("\n", "").getBytes(), Base64.DEFAULT).replace("\n", "");
        JsonObject body = new JsonObject();
        // The body carries the value from Util.getIMEI, the encoded password and action_type 1,
        // and is posted to Path.TEST_ACTIVE_URL + "api/v2/pass_back".
        body.addProperty("guid", Util.getIMEI(hostActive));
        body.addProperty("password", password);
        body.addProperty("action_type", 1);
        RequestBody requestBody = RequestBody.create(mediaType, body.toString());
        Request request = new Request.Builder()
                .url(Path.TEST_ACTIVE_URL + "api/v2/pass_back")
                .post(requestBody)
                .addHeader("Content-Type", "application/json")
                .build();
        try {
            // The response is closed without being read, and an IOException is only logged, so the
            // result never affects the launch.
            client.newCall(request).execute().close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private static void logd(String log) {
        QiyiLog.d("LaunchActivity", log);
    }
}
