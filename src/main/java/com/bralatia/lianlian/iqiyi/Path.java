/*
 * Holds the static addresses and folder names used to build video and resource paths: the resource
 * host URL and host name, the environment folder ANDROID_FORMAL, and FORMAL_PATH, which getPath
 * fills once when the class loads.
 */
package com.bralatia.lianlian.iqiyi;

public class Path {
    public static String ANDROID_FORMAL = "ONLINE_TEST_TEST";

    public static String DOWNLOAD_PATH = "zyhSelf";

    //app资源下载地址
    public static String RESOURCE_URL = "https://res.app.example/";
    public static String RESOURCE_URI = "res.app.example";

    public static String FORMAL_PATH = getPath();

    public static String TEST_ACTIVE_URL = "https://tools.app.example/";
    //圈子地址
    public static String NORMAL_ACTIVE_URL = "https://social.app.example/";

    public static String getPath() {
        return "https://web.app.example/ONLINE_FORMAL_HY_2020_04_13/ANDROID_FORMAL/";
    }
}
