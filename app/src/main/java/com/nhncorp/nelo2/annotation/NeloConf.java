/*
 * Declares a class annotation that holds crash-report and log-sending settings. It is kept at
 * runtime so the settings can be read by reflection, and every element has a default, so an
 * annotated class states only the values it changes.
 */
package com.nhncorp.nelo2.annotation;

import com.nhncorp.nelo2.android.CrashReportMode;
import com.nhncorp.nelo2.android.NeloSendMode;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(value = RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface NeloConf {
    CrashReportMode mode() default CrashReportMode.SLIENT;

    String collectorUrl() default "log-collector.example";

    int serverPort() default 10006;

    String projectName() default "nelo2-android-test";

    String projectVersion() default "1.0.0";

    String logSource() default "nelo2-android";

    String logType() default "nelo2-log";

    int resDialogText() default 0;

    int resDialogTitle() default 0;

    /**
     * Unlike the dialog text and title resources, which default to zero, the icon defaults to the
     * platform's built-in alert drawable.
     */
    int resDialogIcon() default android.R.drawable.ic_dialog_alert;

    boolean debug() default false;

    boolean sendInitLog() default false;

    boolean enableSendLogCatMain() default false;

    boolean enableSendLogCatEvents() default false;

    boolean enableSendLogCatRadio() default false;

    /**
     * With ALL, logs go over any connected network; otherwise checkNeloCanSendLog needs Wi-Fi.
     */
    NeloSendMode sendMode() default NeloSendMode.ALL;
}
