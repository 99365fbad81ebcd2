/*
 * Bundles a crash's throwable with the dialog resource ids and log-sending settings in force at
 * that moment, so the set can travel through a Parcel and be rebuilt intact on the other side.
 * writeToParcel flattens the fields one after another, and the Parcel constructor, reached through
 * CREATOR, reads them back in the same order. The getters and setters only hold the values and
 * apply no checks.
 */
package com.nhncorp.nelo2.android.errorreport;

import android.os.Parcel;
import android.os.Parcelable;

import com.nhncorp.nelo2.android.CrashReportMode;
import com.nhncorp.nelo2.android.NeloSendMode;

/**
 * A crash and the NeloLog settings at the time, carried to CrashReportDialog in an intent.
 */
public class BrokenInfo implements Parcelable {
    /**
     * Travels by Java serialization together with everything the throwable references, unlike the
     * int fields, which are written as plain values.
     */
    private Throwable throwable;
    /**
     * Resource id for the dialog; it stays 0 when never set, because ints default to 0 and
     * writeToParcel still writes it.
     */
    private int resDialogIcon;
    private int resDialogTitle;
    private int resDialogText;
    private CrashReportMode crashReportMode;
    private NeloSendMode neloSendMode;
    /**
     * Boxed, so a setting that was never given is null rather than false, and a caller that
     * unboxes it has to allow for null.
     */
    private Boolean neloEnable;
    private Boolean neloDebug;
    /**
     * Carried as a plain int alongside the other settings; no range is checked here.
     */
    private int maxFileSize;
    private Boolean sendInitLog;

    public BrokenInfo() {
    }

    /**
     * Parcel data is positional, so each read must match the write at the same step in
     * writeToParcel, for example int, int, int after the throwable. Reordering or adding a field
     * on only one side shifts every later value or breaks the cast.
     */
    protected BrokenInfo(Parcel in) {
        throwable = (Throwable) in.readSerializable();
        resDialogIcon = in.readInt();
        resDialogTitle = in.readInt();
        resDialogText = in.readInt();
        crashReportMode = (CrashReportMode) in.readSerializable();
        neloSendMode = (NeloSendMode) in.readSerializable();
        neloEnable = (Boolean) in.readSerializable();
        neloDebug = (Boolean) in.readSerializable();
        maxFileSize = in.readInt();
        sendInitLog = (Boolean) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(throwable);
        dest.writeInt(resDialogIcon);
        dest.writeInt(resDialogTitle);
        dest.writeInt(resDialogText);
        dest.writeSerializable(crashReportMode);
        dest.writeSerializable(neloSendMode);
        dest.writeSerializable(neloEnable);
        dest.writeSerializable(neloDebug);
        dest.writeInt(maxFileSize);
        dest.writeSerializable(sendInitLog);
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android finds this field by its name to rebuild a BrokenInfo from intent extras, and
     * newArray serves typed arrays.
     */
    public static final Creator<BrokenInfo> CREATOR = new Creator<BrokenInfo>() {
        @Override
        public BrokenInfo createFromParcel(Parcel in) {
            return new BrokenInfo(in);
        }

        @Override
        public BrokenInfo[] newArray(int size) {
            return new BrokenInfo[size];
        }
    };

    public Throwable getThrowable() { return throwable; }
    public void setThrowable(Throwable throwable) { this.throwable = throwable; }
    public int getResDialogIcon() { return resDialogIcon; }
    public void setResDialogIcon(int resDialogIcon) { this.resDialogIcon = resDialogIcon; }
    public int getResDialogTitle() { return resDialogTitle; }
    public void setResDialogTitle(int resDialogTitle) { this.resDialogTitle = resDialogTitle; }
    public int getResDialogText() { return resDialogText; }
    public void setResDialogText(int resDialogText) { this.resDialogText = resDialogText; }
    public CrashReportMode getCrashReportMode() { return crashReportMode; }
    public void setCrashReportMode(CrashReportMode crashReportMode) { this.crashReportMode = crashReportMode; }
    public NeloSendMode getNeloSendMode() { return neloSendMode; }
    public void setNeloSendMode(NeloSendMode neloSendMode) { this.neloSendMode = neloSendMode; }
    public Boolean getNeloEnable() { return neloEnable; }
    public void setNeloEnable(Boolean neloEnable) { this.neloEnable = neloEnable; }
    public Boolean getNeloDebug() { return neloDebug; }
    public void setNeloDebug(Boolean neloDebug) { this.neloDebug = neloDebug; }
    public int getMaxFileSize() { return maxFileSize; }
    public void setMaxFileSize(int maxFileSize) { this.maxFileSize = maxFileSize; }
    public Boolean getSendInitLog() { return sendInitLog; }
    public void setSendInitLog(Boolean sendInitLog) { this.sendInitLog = sendInitLog; }
}
