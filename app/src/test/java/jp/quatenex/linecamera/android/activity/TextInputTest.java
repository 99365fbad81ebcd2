/*
 * Tests the text feature in two flows. The first builds TextInputActivity with the extras the
 * editor passes, types text ending in an emoji, checks that only "Hi" stays and the OK button
 * turns on, then polls until OK starts TextTabActivity with that text. The second opens the
 * editor's text tab, takes the TextInputActivity intent it starts, lists a user font on
 * TextFontActivity and chooses it. That result is handed to the edit fragment, which places a red
 * text stamp. The test then checks the colour picker tabs' background and contrast, counts red
 * pixels in the saved photo, and reopens the text history from the same extras. layOut gives a
 * screen a fixed 480x800 size so its list creates rows.
 */
package jp.quatenex.linecamera.android.activity;

import static jp.quatenex.linecamera.android.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import jp.quatenex.linecamera.android.Editors;
import jp.quatenex.linecamera.android.TestCameraApplication;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.fragment.EditFragment;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.common.skin.SkinController;
import jp.quatenex.linecamera.android.common.skin.SkinType;
import jp.quatenex.linecamera.android.edit.model.TextInfo;
import jp.quatenex.linecamera.android.edit.model.TextTabType;
import jp.quatenex.linecamera.android.edit.stamp.StampCtrl;
import jp.quatenex.linecamera.android.edit.text.TextColorCtrl;
import jp.quatenex.linecamera.android.resource.model.font.FontType;

/**
 * Text: the text typed on TextInputActivity, opened as the editor opens it, loses its
 * emoji, and "done" hands the text on to the font tabs; the font chosen there makes a text stamp
 * that shows on the photo, is saved with it, and is listed when the text history opens again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCameraApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextInputTest {

    @Test
    public void emojiIsRemovedAndTheTextGoesToTheFontTabs() throws Exception {
        // Extras are keyed by the literal names the editor uses, with the font tab selected and an
        // empty margin.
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
        // OK stays disabled while the field is empty.
        assertFalse(activity.findViewById(R.id.text_ok_btn).isEnabled());
        // The last two chars form one surrogate pair, a single emoji code point. After idling, the
        // field's handling has removed it, leaving "Hi" and enabling OK.
        editText.setText("Hi\uD83D\uDE00");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hi", editText.getText().toString());
        assertTrue(activity.findViewById(R.id.text_ok_btn).isEnabled());

        activity.findViewById(R.id.text_ok_btn).performClick();
        Intent next = null;
        // Polls for up to 30 seconds of wall time, advancing the looper 20 ms per pass, until OK
        // has started an activity. A clear failure message replaces a timeout.
        long end = System.currentTimeMillis() + 30000;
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
        // textList holds the text's lines, here the single line "Hi".
        assertEquals(Arrays.asList("Hi"), textInfo.textList);
    }

    /** Lays the screen out as the window would. */
    private static void layOut(Activity activity) {
        // A ListView only creates child views when it is laid out, so the decor view is measured
        // and laid out at 480x800 by hand.
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
    }

    @Test
    public void aChosenFontMakesAStampThatShowsIsSavedAndOpensFromTheHistory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The contrast check on the picker tabs below is made with this light skin.
        SkinController.INSTANCE.setSkin(SkinType.WHITE); // (a light skin: its labels are dark)
        final EditActivity editor = Editors.open(Editors.photo("text_base.jpg", 400, 300, Color.rgb(40, 200, 60))).get();
        final StampCtrl ctrl = editor.getEditFragment().getStampCtrl();
        editor.findViewById(R.id.text_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.stamp_list_btn).performClick();
        final Intent[] started = new Intent[1];
        // Each pass takes the next started intent and stops only on one for TextInputActivity, so
        // intents for any other screen, such as a first-run welcome, are taken and dropped.
        waitFor(() -> {
            // (the first run's welcome screen may come first)
            started[0] = shadowOf(editor).getNextStartedActivity();
            return started[0] != null && TextInputActivity.class.getName().equals(started[0].getComponent().getClassName());
        });
        Intent input = started[0];

        // a font of the user's own (its file unreadable here, so drawn in the default face)
        FontType.USER.getDir().mkdirs();
        new FileOutputStream(new File(FontType.USER.getDir(), "mine.ttf")).close();
        // "WWWW" at size 60 in opaque red: broad glyphs in a colour the green photo lacks, so the
        // saved photo's red pixels can be counted.
        TextInfo textInfo = new TextInfo(new ArrayList<String>(Arrays.asList("WWWW")), null, 60f, Color.RED,
                TextColorCtrl.ColorPickerType.FILL_PALETTE);
        // the font list as the text input opens it, with the editor's photo size and margin
        Intent fontIntent = new Intent(app, TextFontActivity.class).putExtras(input);
        fontIntent.putExtra("textInfo", textInfo);
        fontIntent.putExtra("fromTextInputActivity", true);
        final TextFontActivity fonts = Robolectric.buildActivity(TextFontActivity.class, fontIntent).setup().get();
        final ListView fontList = (ListView) fonts.findViewById(R.id.font_list);
        final View[] font = new View[1];
        // Rows appear as the list loads, so each poll lays the screen out again. The first child
        // holding font_item_text is taken, which skips the section title.
        waitFor(() -> {
            layOut(fonts);
            // (the list starts with its section's title)
            for (int i = 0; i < fontList.getChildCount() && font[0] == null; i++) {
                font[0] = fontList.getChildAt(i).findViewById(R.id.font_item_text);
            }
            return font[0] != null;
        });
        font[0].performClick();
        waitFor(fonts::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(fonts).getResultCode());

        // the text input hands the result on to the editor, which places the stamp
        Intent result = new Intent(shadowOf(fonts).getResultIntent())
                .putExtra(TextInputActivity.PARAM_TEXT_RESULT_TYPE, TextInputActivity.TextResultType.TEXT_FONT);
        editor.getEditFragment().onActivityResult(EditFragment.REQ_CODE_WRITE_TEXT, Activity.RESULT_OK, result);
        waitFor(() -> ctrl.getFocusedStamp() != null && ctrl.getFocusedStamp().getStampBitmap() != null);
        assertNotNull(ctrl.getFocusedStamp().getStampBitmap().getBitmap());
        // its colour picker opens: the Fill and Outline tabs show their own background behind their labels, which
        // read on it (4.5:1)
        final View fillTab = editor.findViewById(R.id.text_color_fill_btn);
        // The picker's Fill tab must be shown and laid out before the window and the tabs are
        // drawn.
        waitFor(() -> fillTab.isShown() && fillTab.getWidth() > 0);
        View root = editor.getWindow().getDecorView();
        // The whole window is drawn once, and each tab's pixel is compared against it.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        for (int id : new int[] { R.id.text_color_fill_btn, R.id.text_color_outline_btn }) {
            TextView tab = (TextView) editor.findViewById(id);
            Bitmap own = Bitmap.createBitmap(tab.getWidth(), tab.getHeight(), Bitmap.Config.ARGB_8888);
            tab.draw(new Canvas(own));
            int[] at = new int[2];
            tab.getLocationInWindow(at);
            // Samples at one eighth of the width and half the height. The tab drawn alone starts
            // on a transparent bitmap, so the two pixels only match when the tab paints that pixel
            // itself. That same pixel is then the background for the 4.5:1 contrast check against
            // the label colour.
            int behind = shot.getPixel(at[0] + tab.getWidth() / 8, at[1] + tab.getHeight() / 2);
            assertEquals(tab.getText().toString(), own.getPixel(tab.getWidth() / 8, tab.getHeight() / 2), behind);
            assertTrue(tab.getText().toString(), ColorUtils.calculateContrast(tab.getCurrentTextColor(), behind) >= 4.5);
        }

        // Next saves the photo, and the share fragment's tag appears after the save. The last
        // MediaStore insert names the saved file.
        editor.findViewById(R.id.next_btn).performClick();
        waitFor(() -> editor.getSupportFragmentManager().findFragmentByTag("FRAGMENT_SHARE") != null);
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        Bitmap saved = BitmapFactory.decodeFile(inserts.get(inserts.size() - 1).getContentValues().getAsString(MediaStore.Images.Media.DATA));
        int red = 0;
        for (int y = 0; y < saved.getHeight(); y++) {
            for (int x = 0; x < saved.getWidth(); x++) {
                int c = saved.getPixel(x, y);
                // A pixel counts as red text when red is above 180 and green below 90. The photo's
                // (40,200,60) fails both tests.
                if (Color.red(c) > 180 && Color.green(c) < 90) {
                    red++;
                }
            }
        }
        assertTrue("red text pixels in the saved photo: " + red, red > 20);

        // the text history opens again and lists the text
        Intent historyIntent = new Intent(app, TextStampHistoryActivity.class).putExtras(input);
        final TextStampHistoryActivity history = Robolectric.buildActivity(TextStampHistoryActivity.class, historyIntent).setup().get();
        final ListView historyList = (ListView) history.findViewById(R.id.text_history_list);
        waitFor(() -> {
            layOut(history);
            return historyList.getChildCount() > 0;
        });
    }
}
