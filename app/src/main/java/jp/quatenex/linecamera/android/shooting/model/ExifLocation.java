/*
 * Holds GPS Exif attributes as strings in the text form Exif tags use. It fills them either from
 * an Android Location fix, converting numbers to Exif notation, or by copying them from an
 * ExifInterface. Fields that are never set stay null, so callers can tell which tags are present.
 * It is Parcelable and writes and reads its nine strings in one fixed order.
 */
package jp.quatenex.linecamera.android.shooting.model;

import android.location.Location;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.quatenex.common.android.utils.model.BaseModel;

public class ExifLocation extends BaseModel implements Parcelable {

    /**
     * Taken from the Location provider name or from the GPS processing method tag.
     */
    public String processingMethod = null;

    public String latitude = null;
    public String latitudeRef = null;

    public String longitude = null;
    public String longitudeRef = null;

    public String altitude = null;
    public String altitudeRef = null;

    public String dateStamp = null;
    public String timeStamp = null;

    public ExifLocation() {
    }

    /**
     * A null location leaves every field null; each setter below also leaves its own tags null
     * when its value is exactly zero.
     */
    public ExifLocation(Location location) {
        if (location != null) {
            this.processingMethod = location.getProvider();
            setLatitude(location);
            setLongitude(location);
            setAltitude(location);
            setDateAndTimeStamp(location);
        }
    }

    /**
     * Attributes are copied as stored, null when a tag is absent; altitude is read only on
     * Gingerbread and later.
     */
    public ExifLocation(ExifInterface exifInterface) {
        if (exifInterface != null) {
            this.processingMethod = exifInterface.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD);

            this.latitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            this.latitudeRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);

            this.longitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            this.longitudeRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                this.altitude = exifInterface.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
                this.altitudeRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF);
            }

            this.dateStamp = exifInterface.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
            this.timeStamp = exifInterface.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);
        }
    }

    /**
     * Converts decimal degrees to "deg/1,min/1,millis/1000" rationals; for 12.3456 this gives 12
     * degrees, floor(20.736) = 20 minutes, and a remainder of about 0.0122667 degrees, or about
     * 44160 thousandths (44.16 seconds).
     */
    private void setLatitude(Location location) {
        double latitude = location.getLatitude();

        // A latitude of exactly 0 leaves latitude and latitudeRef null.
        if (latitude == 0) {
            return;
        }

        // Exif stores the magnitude; the hemisphere goes into latitudeRef
        double absLatitude = Math.abs(latitude);
        int num1Lat = (int) Math.floor(absLatitude);
        int num2Lat = (int) Math.floor((absLatitude - num1Lat) * 60);
        // The fraction left after whole degrees and minutes is multiplied by 3600 seconds per
        // degree and by 1000 to fit the /1000 denominator; being a double, it prints with a
        // decimal point.
        double num3Lat = (absLatitude - ((double) num1Lat + ((double) num2Lat / 60))) * 3600000;

        this.latitude = num1Lat + "/1," + num2Lat + "/1," + num3Lat + "/1000";
        this.latitudeRef = latitude > 0 ? "N" : "S";
    }

    /**
     * Same conversion as setLatitude; -0.1275 gives 0 degrees, floor(7.65) = 7 minutes, about
     * 39000 thousandths of a second, and ref "W".
     */
    private void setLongitude(Location location) {
        double longitude = location.getLongitude();

        if (longitude == 0) {
            return;
        }

        // Exif stores the magnitude; the hemisphere goes into longitudeRef
        double absLongitude = Math.abs(longitude);
        int num1Lon = (int) Math.floor(absLongitude);
        int num2Lon = (int) Math.floor((absLongitude - num1Lon) * 60);
        double num3Lon = (absLongitude - ((double) num1Lon + ((double) num2Lon / 60))) * 3600000;

        this.longitude = num1Lon + "/1," + num2Lon + "/1," + num3Lon + "/1000";
        this.longitudeRef = longitude > 0 ? "E" : "W";
    }

    /**
     * Zero altitude stays unset; Exif ref "0" means above sea level and "1" below, so -12.5
     * becomes "12.5" with ref "1".
     */
    private void setAltitude(Location location) {
        // For API Level 8
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            double altitude = location.getAltitude();

            if (altitude == 0) {
                return;
            }

            this.altitude = Double.toString(Math.abs(altitude));
            this.altitudeRef = altitude > 0 ? "0" : "1";
        }
    }

    private void setDateAndTimeStamp(Location location) {
        // The year below is taken in the device's default time zone, while both stamps are
        // formatted in UTC.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(location.getTime());

        Date date = calendar.getTime();

        int year = calendar.get(Calendar.YEAR);

        // Only years after 1970 are written, so a zero or unset fix time produces no stamps. The
        // stamps are written in UTC, as Exif defines them.
        if ((year - 1900) > 70) {
            // Locale.ENGLISH keeps the digits ASCII whatever the device locale; the colon
            // separators follow the Exif stamp format.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy:MM:dd", Locale.ENGLISH);
            dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            this.dateStamp = dateFormatter.format(date);

            SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
            timeFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            this.timeStamp = timeFormatter.format(date);
        }
    }

    @Override
    public String toString() {
        // Unset fields print as "null".
        StringBuilder strBuilder = new StringBuilder();

        strBuilder.append("processingMethod = " + this.processingMethod + ", ");

        strBuilder.append("latitude = " + this.latitude + ", ");
        strBuilder.append("latitudeRef = " + this.latitudeRef + ", ");

        strBuilder.append("longitude = " + this.longitude + ", ");
        strBuilder.append("longitudeRef = " + this.longitudeRef + ", ");

        strBuilder.append("altitude = " + this.altitude + ", ");
        strBuilder.append("altitudeRef = " + this.altitudeRef + ", ");

        strBuilder.append("dateStamp = " + this.dateStamp + ", ");
        strBuilder.append("timeStamp = " + this.timeStamp);

        return strBuilder.toString();
    }


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as readFromParcel; writeString accepts null, so unset fields come back as
        // null after a round trip.
        dest.writeString(processingMethod);
        dest.writeString(latitude);
        dest.writeString(latitudeRef);
        dest.writeString(longitude);
        dest.writeString(longitudeRef);
        dest.writeString(altitude);
        dest.writeString(altitudeRef);
        dest.writeString(dateStamp);
        dest.writeString(timeStamp);
    }

    public ExifLocation(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        processingMethod = in.readString();
        latitude = in.readString();
        latitudeRef = in.readString();
        longitude = in.readString();
        longitudeRef = in.readString();
        altitude = in.readString();
        altitudeRef = in.readString();
        dateStamp = in.readString();
        timeStamp = in.readString();
    }


    /**
     * Android looks up this static field to rebuild instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<ExifLocation> CREATOR = new Parcelable.Creator<ExifLocation>() {
        @Override
        public ExifLocation createFromParcel(Parcel source) {
            return new ExifLocation(source);
        }

        @Override
        public ExifLocation[] newArray(int size) {
            return new ExifLocation[size];
        }
    };

}
