package com.qualafen.crashreporter.bean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The statistics of a Java or native crash report, sent in its URL.
 */
public class NativeCrashStatistics {

    /** report type, "5" for crashes */
    private final String t;
    /** "0" sent at the crash, "2" sent later from a kept report */
    private final String ct;
    /** page where the crash happened */
    private final String crpo;
    /** "0" Java, "1" native */
    private final String crtp;
    /** plugin name */
    private final String crplg;
    private final String ext;
    /** plugin version */
    private final String crplgv;
    /** patch version */
    private final String pchv;

    public NativeCrashStatistics(String t, String ct, String crpo, String crtp, String crplg, String ext, String crplgv, String pchv) {
        this.t = t;
        this.ct = ct;
        this.crpo = crpo;
        this.crtp = crtp;
        this.crplg = crplg;
        this.ext = ext;
        this.crplgv = crplgv;
        this.pchv = pchv;
    }

    public Map<String, String> toMap() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("t", t);
        map.put("ct", ct);
        map.put("crpo", crpo);
        map.put("crtp", crtp);
        map.put("crplg", crplg);
        map.put("ext", ext);
        map.put("crplgv", crplgv);
        map.put("pchv", pchv);
        return map;
    }
}
