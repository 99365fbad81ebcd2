/*
 * Opens TextTabActivity with the extras the text input passes (a one-line text, a grid height, an
 * image pixel size, an empty margin rect, the FONT tab type and EDIT mode), then checks the tab
 * host and the tab buttons. The helper tabScreen reads each tab spec back out of Robolectric's
 * TabHost shadow by the tab type's string form and returns the class name of the activity that
 * spec's content intent opens. The main looper is idled after setup and after the click, so work
 * posted to the main thread has run before the current tab and the selected button are read.
 */
package jp.quatenex.linecamera.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

import jp.quatenex.linecamera.android.TestCameraApplication;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.edit.model.TextInfo;
import jp.quatenex.linecamera.android.edit.model.TextTabType;
import jp.quatenex.linecamera.android.edit.text.TextColorCtrl;

/**
 * Fonts: TextTabActivity, opened as the text input opens it, hosts the recent, font and
 * download lists as tabs, and its buttons switch between them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCameraApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextTabTest {

    @Test
    public void tabButtonsSwitchTheFontLists() {
        // The text info carries one line, "Hi", a null font, a 30f size and opaque black chosen
        // from the fill palette.
        TextInfo textInfo = new TextInfo(new ArrayList<String>(Arrays.asList("Hi")), null, 30f, 0xFF000000,
                TextColorCtrl.ColorPickerType.FILL_PALETTE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TextTabActivity.class);
        intent.putExtra(TextTabActivity.PARAM_TEXT_INFO, textInfo);
        intent.putExtra("gridHeight", 400);
        intent.putExtra("originalImgPixelSize", 1000);
        intent.putExtra("editTextMargin", new Rect());
        intent.putExtra("textTabType", TextTabType.FONT);
        intent.putExtra("editMode", EditMode.EDIT);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the tab host is built before the looper is idled.
        TextTabActivity activity = Robolectric.buildActivity(TextTabActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric's TabHost keeps the tab specs in its shadow: one per list, each opening its screen
        assertEquals(TextFontHistoryActivity.class.getName(), tabScreen(activity, TextTabType.HISTORY));
        assertEquals(TextFontActivity.class.getName(), tabScreen(activity, TextTabType.FONT));
        assertEquals(TextFontDownloadListActivity.class.getName(), tabScreen(activity, TextTabType.DOWNLOAD));
        // The FONT type in the intent picks the opening tab: the host's current tab must equal
        // FONT's tabIdx, and the font button must be the selected one.
        assertEquals(TextTabType.FONT.tabIdx, activity.getTabHost().getCurrentTab());
        assertTrue(activity.findViewById(R.id.font_tab).isSelected());

        // A click on the history button must both move the host to HISTORY's index and move the
        // selected state onto that button.
        activity.findViewById(R.id.history_tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TextTabType.HISTORY.tabIdx, activity.getTabHost().getCurrentTab());
        assertTrue(activity.findViewById(R.id.history_tab).isSelected());
    }

    /**
     * Looks the spec up by the tab type's toString() tag, so this only finds tabs that the
     * activity registered under those tags; the answer is the class name of the component in the
     * spec's content intent.
     */
    private static String tabScreen(TextTabActivity activity, TextTabType type) {
        TabHost.TabSpec spec = shadowOf(activity.getTabHost()).getSpecByTag(type.toString());
        return ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent().getComponent().getClassName();
    }
}
