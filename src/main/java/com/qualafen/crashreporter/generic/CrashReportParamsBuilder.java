package com.qualafen.crashreporter.generic;

public class CrashReportParamsBuilder {

    private final CrashReportParams params = new CrashReportParams();

    /** The app's version, sent with each report. */
    public CrashReportParamsBuilder setV(String v) {
        params.v = v == null ? "" : v;
        return this;
    }

    public CrashReportParamsBuilder setAppId(String appId) {
        params.appId = appId == null ? "" : appId;
        return this;
    }

    public CrashReportParamsBuilder setPf(String pf) {
        params.pf = pf == null ? "" : pf;
        return this;
    }

    public CrashReportParamsBuilder setP(String p) {
        params.p = p == null ? "" : p;
        return this;
    }

    public CrashReportParamsBuilder setP1(String p1) {
        params.p1 = p1 == null ? "" : p1;
        return this;
    }

    public CrashReportParamsBuilder setAnrEnable(boolean anrEnable) {
        params.anrEnable = anrEnable;
        return this;
    }

    /**
     * true: after a Java crash is recorded, the previous uncaught-exception handler gets it;
     * false: the process is ended.
     */
    public CrashReportParamsBuilder setRaiseSignal(boolean raiseSignal) {
        params.raiseSignal = raiseSignal;
        return this;
    }

    public CrashReportParams build() {
        return params;
    }
}
