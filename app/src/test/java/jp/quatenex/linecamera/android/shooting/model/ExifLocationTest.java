package jp.quatenex.linecamera.android.shooting.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 2 (a photo saved with GPS): the location is written as EXIF degree/minute/second
 * rationals with the hemisphere in the ref tags.
 */
@RunWith(RobolectricTestRunner.class)
public class ExifLocationTest {

    @Test
    public void southWestLocationBelowSeaLevelGivesRefsAndRationals() {
        Location location = new Location("gps");
        location.setLatitude(-35.5);
        location.setLongitude(-139.25);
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
        Location location = new Location("network");

        ExifLocation exif = new ExifLocation(location);

        assertNull(exif.latitude);
        assertNull(exif.longitudeRef);
        assertNull(exif.altitude);
        // a fix time of 0 (1970) writes no date stamp either
        assertNull(exif.dateStamp);
    }
}
