/*
 * Resolves colour attributes through each SkinType's theme to check that every skin defines them
 * as colours and that no two skins share a background colour, and checks that
 * getThemeTypeFromValue maps each skin's stored value back to that skin and maps 99 to LINECAMERA.
 * resolve both asserts and returns the colour, so calling it alone checks one attribute.
 */
package jp.quatenex.linecamera.android.common.skin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.quatenex.linecamera.android.R;

/**
 * Every skin has a theme that gives the colour attributes the screens read, and the
 * skins differ in them; a stored value that names no skin falls back to the LINE camera skin.
 */
@RunWith(RobolectricTestRunner.class)
public class SkinTypeThemeTest {

	/**
	 * The attributes checked in every skin's theme; adding one here checks it for all skins.
	 */
	private static final int[] ATTRS = { R.attr.color_bg01_02, R.attr.color_fg01_02, R.attr.color_fg02_02,
			R.attr.color_p1_06, R.attr.color_line01_01, R.attr.color_home_shop_bg_with_color };

	private static int resolve(SkinType type, int attr) {
		// Wraps the application in the skin's theme, so attributes resolve as they would on a
		// screen styled with it.
		ContextThemeWrapper themed = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), type.themeId);
		TypedValue value = new TypedValue();
		// With resolveRefs true, references are followed to the final value; false comes back when
		// the theme does not define the attribute.
		assertTrue(type + " lacks attr " + attr, themed.getTheme().resolveAttribute(attr, value, true));
		// The resolved type must lie in the colour-int range, so a value resolving to anything but
		// a plain colour fails.
		assertTrue(value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT);
		return value.data;
	}

	@Test
	public void everySkinThemeGivesTheColoursAndSkinsDiffer() {
		Set<Integer> backgrounds = new HashSet<Integer>();
		for (SkinType type : SkinType.values()) {
			for (int attr : ATTRS) {
				resolve(type, attr);
			}
			backgrounds.add(resolve(type, R.attr.color_bg01_02));
		}
		// The set drops equal colours, so its size equals the skin count only if every background
		// differs; with three skins, two sharing a colour leave a set of two.
		assertEquals(SkinType.values().length, backgrounds.size());
	}

	@Test
	public void storedValueMapsBackToItsSkinAndUnknownFallsBack() {
		for (SkinType type : SkinType.values()) {
			assertEquals(type, SkinType.getThemeTypeFromValue(type.value));
		}
		// 99 is expected to match no skin's value, so the lookup falls back to LINECAMERA.
		assertEquals(SkinType.LINECAMERA, SkinType.getThemeTypeFromValue(99));
	}
}
