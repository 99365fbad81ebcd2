package jp.quatenex.linecamera.android.common.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ThreadPoolExecutor;

import jp.quatenex.common.android.utils.helper.ThreadingPolicy;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.preference.BasicPreferenceAsyncImpl;

/**
 * A skin chosen in settings (preview, then apply) restyles a screen synced afterwards
 * through its theme's colour attributes.
 */
@RunWith(RobolectricTestRunner.class)
public class SkinControllerTest {

	private static int themeColor(SkinType type, int attr) {
		TypedValue v = new TypedValue();
		new ContextThemeWrapper(RuntimeEnvironment.getApplication(), type.themeId).getTheme().resolveAttribute(attr, v, true);
		return v.data;
	}

	/**
	 * Waits (up to 30 s) until the preference saves on the two-thread IO executor, the settings
	 * broadcasts they send and the reloads those start have all run: two saves of the skin may
	 * otherwise land in either order.
	 */
	private static void settle() throws InterruptedException {
		ThreadPoolExecutor io = (ThreadPoolExecutor) ThreadingPolicy.SIMPLE_IO_EXECUTOR;
		long end = System.currentTimeMillis() + 30000;
		int quiet = 0;
		while (quiet < 3) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			boolean idle = io.getActiveCount() == 0 && io.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle();
			quiet = idle ? quiet + 1 : 0;
			Thread.sleep(10);
		}
	}

	@Test
	public void appliedSkinRestylesSyncedScreen() throws Exception {
		BasicPreferenceAsyncImpl.setContext(RuntimeEnvironment.getApplication());
		settle();
		SkinController.INSTANCE.setSkin(SkinType.LINECAMERA);
		settle();
		SkinController.INSTANCE.initPreviewSkinType();
		SkinController.INSTANCE.setPreviewSkinType(SkinType.PINK);
		assertTrue(SkinController.INSTANCE.isChanged());
		SkinController.INSTANCE.apply();
		assertFalse(SkinController.INSTANCE.isChanged());
		settle();
		assertEquals(SkinType.PINK, SkinController.INSTANCE.getSkinType());

		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		SkinController.INSTANCE.sync(screen);
		assertEquals(SkinType.PINK, SkinController.INSTANCE.getSkinType());
		assertEquals(themeColor(SkinType.PINK, R.attr.color_bg01_02), SkinHelper.getColorFromAttr(R.attr.color_bg01_02));
		assertEquals(themeColor(SkinType.PINK, R.attr.color_p1_06), SkinHelper.getColorFromAttr(R.attr.color_p1_06));
	}
}
