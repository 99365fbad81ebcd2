package jp.quatenex.linecamera.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import jp.quatenex.linecamera.android.TestCameraApplication;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.edit.model.TextInfo;
import jp.quatenex.linecamera.android.edit.model.TextTabType;

/**
 * Job 4 (text): the text typed on TextInputActivity, opened as the editor opens it, loses its
 * emoji, and "done" hands the text on to the font tabs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCameraApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextInputTest {

    @Test
    public void emojiIsRemovedAndTheTextGoesToTheFontTabs() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TextInputActivity.class);
        intent.putExtra("textTabType", TextTabType.FONT);
        intent.putExtra("gridHeight", 400);
        intent.putExtra("originalImgPixelSize", 1000);
        intent.putExtra("editTextMargin", new Rect());
        intent.putExtra(TextInputActivity.PARAM_TEXT_RESULT_TYPE, TextInputActivity.TextResultType.NONE);
        intent.putExtra("editMode", EditMode.EDIT);
        ActivityController<TextInputActivity> controller = Robolectric.buildActivity(TextInputActivity.class, intent).setup();
        TextInputActivity activity = controller.get();

        EditText editText = (EditText) activity.findViewById(R.id.text_input_edit_text);
        assertFalse(activity.findViewById(R.id.text_ok_btn).isEnabled());
        editText.setText("Hi\uD83D\uDE00");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hi", editText.getText().toString());
        assertTrue(activity.findViewById(R.id.text_ok_btn).isEnabled());

        activity.findViewById(R.id.text_ok_btn).performClick();
        Intent next = null;
        long end = System.currentTimeMillis() + 10000;
        while (next == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            next = shadowOf(activity).getNextStartedActivity();
        }
        if (next == null) {
            fail("the font tabs were not opened");
        }
        assertEquals(TextTabActivity.class.getName(), next.getComponent().getClassName());
        TextInfo textInfo = (TextInfo) next.getSerializableExtra(TextTabActivity.PARAM_TEXT_INFO);
        assertNotNull(textInfo);
        assertEquals(Arrays.asList("Hi"), textInfo.textList);
    }
}
