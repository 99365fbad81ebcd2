/*
 * Exercises the font download screen against the server's font list: it waits for a downloadable
 * row, opens that font's detail screen from the row and downloads it there. It then checks the
 * downloaded-font table and the refreshed list, chooses the font so the list returns a TextInfo
 * pointing at the font file, and opens the delete list for that font. There it confirms the
 * deletion dialog and waits for the file and its table entry to go. The row helper reads rows
 * through the adapter and their FontViewHolder tags, and find locates a dialog button by its
 * label. StandIns runs for the whole test and is stopped in finally.
 */
package jp.quatenex.linecamera.android.activity;

import static jp.quatenex.linecamera.android.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import jp.quatenex.linecamera.android.TestCameraApplication;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.model.EditMode;
import jp.quatenex.linecamera.android.edit.adapter.TextDownloadFontAdapter.FontViewHolder;
import jp.quatenex.linecamera.android.edit.model.TextInfo;
import jp.quatenex.linecamera.android.edit.text.TextColorCtrl;
import jp.quatenex.linecamera.android.jobs.StandIns;
import jp.quatenex.linecamera.android.resource.model.font.LocaledDownloadedFont;

/**
 * Fonts: the download tab lists the server's fonts; one is downloaded from its detail
 * screen, then chosen for the text, and the delete list removes it from the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCameraApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextFontDownloadListTest {

    /** The first row of the list whose font is downloaded (or downloadable), or null. */
    private static View row(ListView list, boolean downloaded) {
        // A list with no adapter yet has no rows, so returning null lets waitFor keep polling
        // until the list loads.
        if (list.getAdapter() == null) {
            return null;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh through getView with no recycled view, so rows can be read
            // without the list having been laid out; the holder in the tag gives the row's item.
            View v = list.getAdapter().getView(i, null, list);
            Object tag = v.getTag();
            // With downloaded true, only rows whose item has a downloadedFont match; with false,
            // only those with a downloadableFont. Rows with another tag or a null item are
            // skipped.
            if (tag instanceof FontViewHolder && ((FontViewHolder) tag).item != null
                    && (downloaded ? ((FontViewHolder) tag).item.downloadedFont != null
                            : ((FontViewHolder) tag).item.downloadableFont != null)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Depth-first search of a view tree for the first TextView whose text equals the given string,
     * or null. It is used to reach a dialog button by its label.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void serverFontIsDownloadedChosenAndDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storage permissions are granted first so the download and the delete can reach the font
        // files.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Started before any screen is built and stopped in the finally block, so it stops even
        // when an assertion fails.
        StandIns standIns = StandIns.start();
        try {
            // A single line "Hi", size 30 and opaque black, passed in and expected back inside the
            // chosen result.
            TextInfo textInfo = new TextInfo(new ArrayList<String>(Arrays.asList("Hi")), null, 30f, 0xFF000000,
                    TextColorCtrl.ColorPickerType.FILL_PALETTE);
            // the extras TextTabActivity gives its download tab
            Intent intent = new Intent(app, TextFontDownloadListActivity.class);
            intent.putExtra(TextTabActivity.PARAM_GRID_HEIGHT, 400);
            intent.putExtra(TextTabActivity.PARAM_ORIGINAL_IMG_PIXEL_SIZE, 1000);
            intent.putExtra(TextTabActivity.PARAM_TEXT_INFO, textInfo);
            intent.putExtra(TextTabActivity.PARAM_TEXT_MARGIN, new Rect());
            intent.putExtra(TextTabActivity.PARAM_FROM_TEXT_INPUT_ACTIVITY, false);
            intent.putExtra(TextTabActivity.PARAM_DECO_EDIT_TYPE, EditMode.EDIT);
            final TextFontDownloadListActivity listScreen = Robolectric.buildActivity(TextFontDownloadListActivity.class, intent)
                    .setup().get();
            final ListView list = (ListView) listScreen.findViewById(R.id.font_list);
            // The server's fonts load asynchronously, so the test waits for a row holding a
            // downloadable font.
            waitFor(() -> row(list, false) != null);

            // the row's download button opens the font's detail screen, whose button downloads it
            View downloadable = row(list, false);
            // The font's id is kept before the download so the downloaded-font table can be
            // checked for it, and checked again after the deletion.
            long fontId = ((FontViewHolder) downloadable.getTag()).item.downloadableFont.getId();
            downloadable.findViewById(R.id.font_item_download_btn).performClick();
            // The started intent is read at once with no wait, so the click must start the detail
            // screen synchronously; otherwise this is null and the next line throws.
            Intent detailIntent = shadowOf(listScreen).getNextStartedActivity();
            assertEquals(TextFontDownloadDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
            final TextFontDownloadDetailActivity detail = Robolectric.buildActivity(TextFontDownloadDetailActivity.class,
                    detailIntent).setup().get();
            // The download button finishes the detail screen with RESULT_OK once the download is
            // done. After that the filename map, keyed by font id, must hold the id.
            detail.findViewById(R.id.font_detail_download_btn).performClick();
            waitFor(detail::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
            assertTrue(DBContainer.instance().downloadedFontDao.getFilenameMap().containsKey(fontId));

            // the list shows it as downloaded; a tap chooses it for the text
            waitFor(() -> row(list, true) != null);
            View downloaded = row(list, true);
            LocaledDownloadedFont font = ((FontViewHolder) downloaded.getTag()).item.downloadedFont;
            final File fontFile = font.getFontFile();
            assertTrue(fontFile.length() > 0);
            // Tapping the row's text chooses the font. The list finishes with a result whose
            // TextInfo carries the font file's absolute path as textFontPath.
            downloaded.findViewById(R.id.font_item_text).performClick();
            waitFor(listScreen::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(listScreen).getResultCode());
            TextInfo chosen = (TextInfo) shadowOf(listScreen).getResultIntent().getSerializableExtra(TextTabActivity.PARAM_TEXT_INFO);
            assertNotNull(chosen);
            assertEquals(fontFile.getAbsolutePath(), chosen.textFontPath);

            // the delete list (as its section's edit button opens it) removes the font
            TextFontDeleteListActivity.startActivity(listScreen, ((FontViewHolder) downloaded.getTag()).item.genericSectionId,
                    new ArrayList<LocaledDownloadedFont>(Arrays.asList(font)), textInfo, EditMode.EDIT);
            TextFontDeleteListActivity deleteScreen = Robolectric.buildActivity(TextFontDeleteListActivity.class,
                    shadowOf(listScreen).getNextStartedActivity()).setup().get();
            ListView deleteList = (ListView) deleteScreen.findViewById(R.id.font_list);
            // The delete list's rows also carry FontViewHolder tags with downloadedFont set, so
            // the same helper finds the row to delete.
            row(deleteList, true).findViewById(R.id.font_item_delete_btn).performClick();
            // The delete button raises a confirmation dialog, and its positive button is found by
            // the label resource's text.
            Dialog dialog = ShadowDialog.getLatestDialog();
            find(dialog.getWindow().getDecorView(), deleteScreen.getString(R.string.alert_text_font_delete_list_popup_positive))
                    .performClick();
            // The deletion completes asynchronously, so the test waits for the file to vanish
            // before checking that the table no longer maps the id.
            waitFor(() -> !fontFile.exists());
            assertFalse(DBContainer.instance().downloadedFontDao.getFilenameMap().containsKey(fontId));
        } finally {
            standIns.stop();
        }
    }
}
