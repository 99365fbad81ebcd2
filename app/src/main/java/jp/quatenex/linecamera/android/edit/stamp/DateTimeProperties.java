package jp.quatenex.linecamera.android.edit.stamp;

/**
 * A date (year, month 1-12, day) or a time (hour type, hour, minute) picked for a date/time
 * stamp or text.
 */
public class DateTimeProperties {

    public int year;
    public int month;
    public int day;
    public HourType hourType = HourType.NONE;
    public int hour;
    public int minute;
    public final boolean isTime;

    public DateTimeProperties(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.isTime = false;
    }

    public DateTimeProperties(HourType hourType, int hour, int minute) {
        this.hourType = hourType;
        this.hour = hour;
        this.minute = minute;
        this.isTime = true;
    }
}
