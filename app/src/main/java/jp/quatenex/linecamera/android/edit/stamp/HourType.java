package jp.quatenex.linecamera.android.edit.stamp;

/** Half of the day of a picked time; NONE for the 24-hour clock. */
public enum HourType {
    AM, PM, NONE
}
