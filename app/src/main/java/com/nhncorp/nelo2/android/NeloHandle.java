/*
 * A plain mutable holder of project, collector, user, session, context and logging settings, read
 * directly through its public fields, for example androidContext in DeviceInfo.
 */
package com.nhncorp.nelo2.android;

import android.content.Context;

import java.util.HashMap;

/**
 * The settings one Transport reports with.
 */
public class NeloHandle {
    public String projectName;
    public String projectVersion;
    public String reportServer;
    public int reportPort;
    public String userId;
    public String sessiodID;
    public Context androidContext;
    public int timeOut;
    public String logType;
    public String logSource;
    public HashMap<String, String> customMessage;
}
