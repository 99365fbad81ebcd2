/*
 * Resolves every NeloConf setting in three steps: a value held in this object's fields wins,
 * otherwise the wrapped defaults NeloConf is asked, and if that is null a fixed fallback is
 * returned. An object field counts as unset when null, and an int field when it is zero or
 * negative. Each accessor resolves its setting on every call.
 */
package com.nhncorp.nelo2.android;

import com.nhncorp.nelo2.annotation.NeloConf;

import java.lang.annotation.Annotation;

/**
 * Nelo 설정 클래스
 * <p>
 * NeloConf 인터페이스 구현
 * </p>
 */
public class Nelo2Configuration implements NeloConf {
    private String collectorUrl = null;
    private int serverPort = -1;
    private String projectName = null;
    private String projectVersion = null;
    private String logType = null;
    private String logSource = null;
    private CrashReportMode mode = null;
    private NeloSendMode sendMode = null;
    /**
     * These resource ids are package-visible, unlike the other fields, and keep the int rule: 0
     * means unset, so the getter falls through to the defaults or fallback.
     */
    int resDialogIcon = 0;
    int resDialogTitle = 0;
    int resDialogText = 0;
    /**
     * Boxed Booleans let null mean unset, so an explicitly stored false still wins over the
     * defaults instead of falling through.
     */
    private Boolean enableSendLogCatMain;
    private Boolean enableSendLogCatEvents;
    private Boolean enableSendLogCatRadio;
    private Boolean debug;
    private Boolean sendInitLog;

    /**
     * May be null; the getters then skip straight to their fallback constants.
     */
    private NeloConf neloConf = null;
    /**
     * Code 에서 필요한 설정 값을 읽을 수 없는 경우 Annotation 값을 사용하기 위함.
     * <p>
     * Annotation으로 설정된 값을 읽으려면 Class 에서 사용 가능한 형태로 만들기 위해 Instance 가 필요함.
     * </p>
     *
     * @param defaults default Nelo Configuration
     */
    public Nelo2Configuration(final NeloConf defaults) {
        neloConf = defaults;
    }

    @Override
    public Class<? extends Annotation> annotationType() {
        return null;
    }

    @Override
    public String collectorUrl() {
        return null != collectorUrl ? collectorUrl : (null != neloConf ? neloConf.collectorUrl() : "log-collector.example");
    }

    @Override
    public int serverPort() {
        // The nested ternary groups to the right, so it reads as serverPort > 0 ? serverPort :
        // (neloConf != null ? neloConf.serverPort() : 10006). Example: serverPort -1 with no
        // defaults gives 10006; a stored 0 is treated as unset too.
        return serverPort > 0 ? serverPort : null != neloConf ? neloConf.serverPort() : 10006;
    }

    @Override
    public String projectName() {
        return null != projectName ? projectName : (null != neloConf ? neloConf.projectName() : "nelo2-android-test");
    }

    @Override
    public String projectVersion() {
        return null != projectVersion ? projectVersion : (null != neloConf ? neloConf.projectVersion() : "1.0.0");
    }

    @Override
    public String logType() {
        return null != logType ? logType : null != neloConf ? neloConf.logType() : "nelo2-log";
    }

    @Override
    public String logSource() {
        return null != logSource ? logSource : null != neloConf ? neloConf.logSource() : "nelo2-android";
    }

    @Override
    public CrashReportMode mode() {
        // With no field and no defaults the crash mode is CrashReportMode.SLIENT and, below, the
        // send mode is NeloSendMode.ALL.
        return null != mode ? mode : (null != neloConf ? neloConf.mode() : CrashReportMode.SLIENT);
    }

    @Override
    public NeloSendMode sendMode() {
        return null != sendMode ? sendMode : (null != neloConf ? neloConf.sendMode() : NeloSendMode.ALL);
    }

    @Override
    public int resDialogIcon() {
        // Example: resDialogIcon 0 and neloConf null give the platform alert icon; the text and
        // title getters below fall back to 0 instead.
        return resDialogIcon > 0 ? resDialogIcon : (null != neloConf ? neloConf.resDialogIcon() : android.R.drawable.ic_dialog_alert);
    }

    @Override
    public int resDialogText() {
        return resDialogText > 0 ? resDialogText : (null != neloConf ? neloConf.resDialogText() : 0);
    }

    @Override
    public int resDialogTitle() {
        return resDialogTitle > 0 ? resDialogTitle : (null != neloConf ? neloConf.resDialogTitle() : 0);
    }

    @Override
    public boolean enableSendLogCatMain() {
        return null != enableSendLogCatMain ? enableSendLogCatMain : (null != neloConf ? neloConf.enableSendLogCatMain() :
                false);
    }

    @Override
    public boolean enableSendLogCatRadio() {
        return null != enableSendLogCatRadio ? enableSendLogCatRadio : (null != neloConf ? neloConf.enableSendLogCatRadio() :
                false);
    }

    @Override
    public boolean enableSendLogCatEvents() {
        return null != enableSendLogCatEvents ? enableSendLogCatEvents : (null != neloConf ? neloConf.enableSendLogCatEvents
                () : false);
    }

    @Override
    public boolean debug() {
        return null != debug ? debug : (null != neloConf ? neloConf.debug() : false);
    }

    @Override
    public boolean sendInitLog() {
        // Unlike the logcat and debug flags, which fall back to false, this one falls back to
        // true, so the init log is sent unless a source turns it off.
        return null != sendInitLog ? sendInitLog : (null != neloConf ? neloConf.sendInitLog() : true);
    }

    @Override
    public String toString() {
        // Builds the string from the accessors rather than the raw fields, so it shows the
        // resolved values, defaults included, and asks the defaults object once for each setting
        // not stored here.
        return "Nelo2Configuration{" +
                "\ncollectorUrl='" + collectorUrl() + '\'' +
                ", serverPort=" + serverPort() +
                ", projectName='" + projectName() + '\'' +
                ", projectVersion='" + projectVersion() + '\'' +
                ", logType='" + logType() + '\'' +
                ", logSource='" + logSource() + '\'' +
                ", mode=" + mode() +
                ", sendMode=" + sendMode() +
                ", resDialogIcon=" + resDialogIcon() +
                ", resDialogText=" + resDialogText() +
                ", resDialogTitle=" + resDialogTitle() +
                ", enableSendLogCatMain=" + enableSendLogCatMain() +
                ", enableSendLogCatEvents=" + enableSendLogCatEvents() +
                ", enableSendLogCatRadio=" + enableSendLogCatRadio() +
                ", debug=" + debug() +
                ", sendInitLog=" + sendInitLog() +
                "\n}";
    }
}
