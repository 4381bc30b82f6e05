package com.qualafen.crashreporter.bean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The statistics of an ANR report, sent in its URL and mirrored into its body.
 */
public class AnrStatistics {

    /** page where it happened */
    private final String crpo;
    /** plugin name */
    private final String crplg;
    private final String ext;
    /** patch version */
    private final String pchv;

    public AnrStatistics(String crpo, String crplg, String ext, String pchv) {
        this.crpo = crpo;
        this.crplg = crplg;
        this.ext = ext;
        this.pchv = pchv;
    }

    public Map<String, String> toMap() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("crpo", crpo);
        map.put("crplg", crplg);
        map.put("ext", ext);
        map.put("pchv", pchv);
        return map;
    }
}
