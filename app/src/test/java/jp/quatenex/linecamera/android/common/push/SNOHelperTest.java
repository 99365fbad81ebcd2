/*
 * Checks the serial SNOHelper builds from the device: with an ANDROID_ID set it is the prefix 0a
 * followed by the MD5 of that id, and with none it starts with 0u and stays the same across calls.
 * setUp hands SNOHelper the application context before each test.
 */
package jp.quatenex.linecamera.android.common.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The serial number shown in settings: a prefix naming its id sources, then an MD5.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SNOHelperTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SNOHelper.setContext(app);
    }

    @Test
    public void androidIdAloneGivesPrefix0aAndItsMd5() {
        // Writes ANDROID_ID into the Robolectric secure settings, where getDeviceId reads it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c1d");

        String sno = SNOHelper.getDeviceId();

        assertEquals("0a" + SNOHelper.md5("3f2a9c1d"), sno);
        // Two prefix characters plus the 32 hex digits of an MD5 make 34.
        assertEquals(34, sno.length());
    }

    @Test
    public void withoutAnyIdTheSerialComesFromAKeptRandomIdAndStaysTheSame() {
        // A null ANDROID_ID leaves no id to hash, so the random-id branch is taken.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);

        String first = SNOHelper.getDeviceId();
        // A second call must give the same serial, so the random id has to be kept and not drawn
        // again.
        String second = SNOHelper.getDeviceId();

        assertTrue(first, first.startsWith("0u"));
        assertEquals(34, first.length());
        assertEquals(first, second);
    }
}
