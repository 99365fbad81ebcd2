/*
 * Checks that the language setting follows the JVM default locale until a language is set, and
 * that a set language is read back by a fresh instance over the same application.
 */
package jp.quatenex.linecamera.android.common.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The language setting: the system language until one is chosen, then the chosen one by its
 * stored id (which is not its position in the list).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BasicPreferenceImplTest {

    /**
     * Captured when the test object is built, before any test changes it, so tearDown can put back
     * the locale other tests in the same JVM run with.
     */
    private final Locale systemLocale = Locale.getDefault();

    @After
    public void tearDown() {
        Locale.setDefault(systemLocale);
    }

    @Test
    public void systemLanguageUntilChosenThenTheChosenOne() {
        // Spanish as the system locale, so an unset preference has to report SPANISH and not some
        // fixed default.
        Locale.setDefault(new Locale("es", "ES"));
        BasicPreferenceImpl pref = new BasicPreferenceImpl(RuntimeEnvironment.getApplication());
        assertTrue(pref.isUseDefaultLocale());
        assertEquals(LocaleType.SPANISH, pref.getLocale());

        pref.setLatestVersionCode(100);
        pref.setLocale(LocaleType.MALAY);

        // A new instance over the same application context, so MALAY and the cleared default flag
        // must come from storage, not from fields of pref.
        BasicPreferenceImpl reread = new BasicPreferenceImpl(RuntimeEnvironment.getApplication());
        assertFalse(reread.isUseDefaultLocale());
        assertEquals(LocaleType.MALAY, reread.getLocale());
    }
}
