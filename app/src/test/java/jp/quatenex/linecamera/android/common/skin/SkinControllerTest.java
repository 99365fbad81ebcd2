package jp.quatenex.linecamera.android.common.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.preference.BasicPreferenceAsyncImpl;

/**
 * Job 1: a skin chosen in settings (preview, then apply) restyles a screen synced afterwards
 * through its theme's colour attributes.
 */
@RunWith(RobolectricTestRunner.class)
public class SkinControllerTest {

	private static int themeColor(SkinType type, int attr) {
		TypedValue v = new TypedValue();
		new ContextThemeWrapper(RuntimeEnvironment.getApplication(), type.themeId).getTheme().resolveAttribute(attr, v, true);
		return v.data;
	}

	@Test
	public void appliedSkinRestylesSyncedScreen() {
		BasicPreferenceAsyncImpl.setContext(RuntimeEnvironment.getApplication());
		SkinController.INSTANCE.setSkin(SkinType.LINECAMERA);
		SkinController.INSTANCE.initPreviewSkinType();
		SkinController.INSTANCE.setPreviewSkinType(SkinType.PINK);
		assertTrue(SkinController.INSTANCE.isChanged());
		SkinController.INSTANCE.apply();
		assertFalse(SkinController.INSTANCE.isChanged());

		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		SkinController.INSTANCE.sync(screen);
		assertEquals(SkinType.PINK, SkinController.INSTANCE.getSkinType());
		assertEquals(themeColor(SkinType.PINK, R.attr.color_bg01_02), SkinHelper.getColorFromAttr(R.attr.color_bg01_02));
		assertEquals(themeColor(SkinType.PINK, R.attr.color_p1_06), SkinHelper.getColorFromAttr(R.attr.color_p1_06));
	}
}
