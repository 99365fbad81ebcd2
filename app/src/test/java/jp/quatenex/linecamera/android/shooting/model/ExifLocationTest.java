/*
 * Checks how ExifLocation turns a Location into EXIF GPS strings. Each test builds a Location,
 * constructs ExifLocation from it and reads its public fields.
 */
package jp.quatenex.linecamera.android.shooting.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A photo saved with GPS: the location is written as EXIF degree/minute/second
 * rationals with the hemisphere in the ref tags.
 */
@RunWith(RobolectricTestRunner.class)
public class ExifLocationTest {

    @Test
    public void southWestLocationBelowSeaLevelGivesRefsAndRationals() {
        Location location = new Location("gps");
        // The sign goes into the ref tags. -35.5 gives 35 degrees, 30 minutes and 0 seconds with
        // ref S, and -139.25 gives 139 degrees and 15 minutes with ref W.
        location.setLatitude(-35.5);
        location.setLongitude(-139.25);
        // A negative altitude is written as its absolute value, 10.0, with altitudeRef "1".
        location.setAltitude(-10);

        ExifLocation exif = new ExifLocation(location);

        assertEquals("35/1,30/1,0.0/1000", exif.latitude);
        assertEquals("S", exif.latitudeRef);
        assertEquals("139/1,15/1,0.0/1000", exif.longitude);
        assertEquals("W", exif.longitudeRef);
        assertEquals("10.0", exif.altitude);
        assertEquals("1", exif.altitudeRef);
        assertEquals("gps", exif.processingMethod);
    }

    @Test
    public void zeroCoordinatesCountAsNoFix() {
        // A new Location has latitude, longitude and time all zero, so every GPS field comes out
        // null.
        Location location = new Location("network");

        ExifLocation exif = new ExifLocation(location);

        assertNull(exif.latitude);
        assertNull(exif.longitudeRef);
        assertNull(exif.altitude);
        // a fix time of 0 (1970) writes no date stamp either
        assertNull(exif.dateStamp);
    }

    @Test
    public void gpsDateAndTimeStampsAreUtc() {
        TimeZone zone = TimeZone.getDefault();
        // Setting a zone far from UTC shows that the stamps ignore the default zone. finally
        // restores the zone even if an assert fails.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            Location location = new Location("gps");
            location.setTime(1577908800000L); // 2020-01-01 20:00:00 UTC, 05:00 the next day in Tokyo

            ExifLocation exif = new ExifLocation(location);

            assertEquals("2020:01:01", exif.dateStamp);
            assertEquals("20:00:00", exif.timeStamp);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
