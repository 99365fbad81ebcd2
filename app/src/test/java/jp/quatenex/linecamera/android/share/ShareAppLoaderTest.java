package jp.quatenex.linecamera.android.share;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.quatenex.linecamera.android.share.helper.ShareAppLoader;
import jp.quatenex.linecamera.android.share.model.AppInfo;

/**
 * The share targets: LINE Play takes no share intent but is offered when its
 * installed version is the supported one or newer, compared group by group.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareAppLoaderTest {

	private Application app;
	private Locale savedLocale;

	@Before
	public void setUp() {
		savedLocale = Locale.getDefault();
		app = RuntimeEnvironment.getApplication();
		ShareTestSupport.setCountry(app, Locale.US);
		ShareAppLoader.setContext(app);
	}

	@After
	public void tearDown() {
		Locale.setDefault(savedLocale);
	}

	private boolean linePlayOffered(String versionName) {
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = "jp.quatenex.lineplay.android";
		ai.nonLocalizedLabel = "LINE PLAY";
		PackageInfo pi = new PackageInfo();
		pi.packageName = ai.packageName;
		pi.versionName = versionName;
		pi.applicationInfo = ai;
		shadowOf(app.getPackageManager()).installPackage(pi);
		// The map is reloaded after each install so the loader reads the version just set.
		ShareAppLoader.instance().loadMapForAppIdAndInfo();
		List<AppInfo> offered = ShareAppLoader.instance().load().deselectedList;
		// The check builds a new AppInfo with the same package and label, so it relies on
		// AppInfo's equality.
		return offered.contains(new AppInfo(ai.packageName, "LINE PLAY"));
	}

	@Test
	public void linePlayOfferedFromSupportedVersionOn() {
		assertFalse(linePlayOffered("2.4.8.99"));
		// Offered: the third group, 10, is above 9 when compared as a number.
		assertTrue(linePlayOffered("2.4.10"));
		assertTrue(linePlayOffered("2.4.9.0.29"));
		// Not offered: the second group, 3, is below 4, and the larger later group does not change
		// that.
		assertFalse(linePlayOffered("2.3.99"));
	}
}
