/*
 * Checks the saving settings: the resolution kept for each photo type, which is HIGH until set,
 * and the save location, where asking for external storage is stored and reported as internal in
 * this environment. Each test gets its own SavePreferenceImpl over the Robolectric application,
 * and a second instance rereads what the first wrote.
 */
package jp.quatenex.linecamera.android.common.preference;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import jp.quatenex.linecamera.android.common.strategy.ResolutionType;

/**
 * The saving settings: resolution per photo type and the save location.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SavePreferenceImplTest {

    private Context context;
    private SavePreferenceImpl pref;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        pref = new SavePreferenceImpl(context);
    }

    @Test
    public void resolutionIsHighUntilSetAndKeptPerPhotoType() {
        assertEquals(ResolutionType.HIGH, pref.getPhotoResolution(SavePreference.PhotoType.DECORATED));

        pref.setPhotoResolution(SavePreference.PhotoType.DECORATED, ResolutionType.MEDIUM);

        // A fresh instance shows MEDIUM reached storage; ORIGINAL still reading HIGH shows each
        // photo type is kept apart.
        SavePreferenceImpl reread = new SavePreferenceImpl(context);
        assertEquals(ResolutionType.MEDIUM, reread.getPhotoResolution(SavePreference.PhotoType.DECORATED));
        assertEquals(ResolutionType.HIGH, reread.getPhotoResolution(SavePreference.PhotoType.ORIGINAL));
    }

    @Test
    public void externalLocationFallsBackToInternalWhereTheCardIsBlocked() {
        pref.setSaveLocationType(SavePreference.SaveLocationType.External);

        // Both the getter and the raw stored int show the fallback, so it is written to storage
        // and not only worked out on read.
        assertEquals(SavePreference.SaveLocationType.Internal, pref.getSaveLocationType());
        // Reads the key prefSaveLocation straight from the preference file; it holds the enum's
        // ordinal, so the order of SaveLocationType decides what a stored number means.
        int stored = context.getSharedPreferences(SavePreferenceImpl.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE)
                .getInt("prefSaveLocation", -1);
        assertEquals(SavePreference.SaveLocationType.Internal.ordinal(), stored);
    }
}
