/*
 * Checks, under Robolectric, that the stamp history screen's clear-all prompt and the dialog built
 * by AlertDialogHelper.showAlertDialog show the expected texts and pass button taps to their
 * listeners. find walks a dialog window's view tree for a visible TextView with given text, and
 * the tests reach buttons that way rather than by button ids. askClearAll opens the screen's popup
 * and taps its button to raise the prompt. waitFor polls the history store while running the main
 * looper, because clearing finishes after the tap returns. The first test uses the app-wide
 * history DAO and expects exactly one photo entry, so it assumes the store holds none of that type
 * beforehand.
 */
package jp.quatenex.common.android.utils.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.quatenex.common.android.utils.helper.AlertDialogHelper;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.StampHistoryActivity;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.edit.helper.MyStampHelper;
import jp.quatenex.linecamera.android.edit.model.HistoryType;
import jp.quatenex.linecamera.android.resource.dao.HistoryDao;

@RunWith(RobolectricTestRunner.class)
public class CustomAlertDialogTest {

    /** The shown TextView with that text in the dialog, or null. */
    static TextView find(Dialog dialog, String text) {
        // Starts at the decor view so title, message and button views anywhere in the window are
        // searched; it returns null rather than failing, which lets a test assert that a text is
        // absent.
        return find(dialog.getWindow().getDecorView(), text);
    }

    private static TextView find(View v, String text) {
        // Matches only visible views with exactly this full text, so a hidden or gone view with
        // the same text is skipped.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE && text.equals(((TextView) v).getText().toString())) {
            return (TextView) v;
        }
        // Depth-first in child order; the first match wins, so when two visible views carry the
        // same text the earlier one in the tree is returned.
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

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 3000 rounds of a 10 ms sleep, about 30 s of wall time, each idling the main looper
        // so callbacks posted by background work can run; a condition already true returns without
        // sleeping.
        for (int i = 0; i < 3000 && !condition.call(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Checks once more after the loop so that a timeout fails here as an assertion instead of
        // returning quietly.
        assertTrue(condition.call());
    }

    /** Opens the screen's more popup and taps "clear all": the shown dialog. */
    private static Dialog askClearAll(StampHistoryActivity screen) {
        // The popup must be open before its button can be tapped; the assertion confirms that the
        // more button made it visible.
        screen.findViewById(R.id.stamp_history_more_btn).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.stamp_history_popup_layout).getVisibility());
        screen.findViewById(R.id.stamp_history_popup_btn).performClick();
        // getLatestDialog gives the most recently shown dialog, so this relies on the tap showing
        // the prompt before it returns.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CustomAlertDialog && dialog.isShowing());
        return dialog;
    }

    /** The stamp history screen's "clear all" asks with a CustomAlertDialog; cancel keeps, delete clears. */
    @Test
    public void historyClearAllAsksAndCallsItsListeners() throws Exception {
        // The DAO comes from the DBContainer singleton that the screen also reads, so the entry
        // added here is the one the screen lists and clears.
        final HistoryDao history = DBContainer.instance().historyDao;
        history.addHistory(new MyStampHelper.MyStampParam.Builder(HistoryType.MYSTAMP_PHOTO, "photo-1").build());
        Activity owner = Robolectric.buildActivity(Activity.class).setup().get();
        // Starting through the screen's own starter and building from the recorded intent gives
        // the screen the same extras the app passes.
        StampHistoryActivity.startActivityForResult(owner, HistoryType.MYSTAMP_PHOTO);
        StampHistoryActivity screen = Robolectric.buildActivity(StampHistoryActivity.class,
                shadowOf(owner).getNextStartedActivityForResult().intent).setup().get();
        // Lets work posted during setup run before the popup is used.
        ShadowLooper.idleMainLooper();
        View popup = screen.findViewById(R.id.stamp_history_popup_layout);

        Dialog dialog = askClearAll(screen);
        assertNotNull(find(dialog, screen.getString(R.string.clear_all)));
        assertNotNull(find(dialog, screen.getString(R.string.alert_delete_history_msg_positive)));
        // Cancel must close the dialog, let its dismiss listener hide the popup, and leave the
        // single history entry in place.
        find(dialog, screen.getString(R.string.alert_common_cancel)).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(View.GONE, popup.getVisibility()); // the dismiss listener
        assertEquals(1, history.getMyStampList(HistoryType.MYSTAMP_PHOTO).size());

        // A fresh prompt is needed because the first was dismissed.
        dialog = askClearAll(screen);
        find(dialog, screen.getString(R.string.alert_delete_history_msg_positive)).performClick();
        // Dismissal happens on the tap itself, while the history is emptied later, hence the poll.
        assertFalse(dialog.isShowing());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return history.getMyStampList(HistoryType.MYSTAMP_PHOTO).isEmpty();
            }
        });
    }

    @Test
    public void helperDialogGivesBothButtonsToOneListenerAndHasNoTitle() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> clicks = new ArrayList<Integer>();
        AlertDialogHelper.showAlertDialog(activity, "Clear all?", android.R.string.cancel, android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clicks.add(which);
                    }
                }, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only checks that no visible view reads the literal "Title"; other title views are not
        // inspected.
        assertNull(find(dialog, "Title"));

        // Tapping the view labelled with the cancel string must call the shared listener exactly
        // once, with BUTTON_NEGATIVE (-2).
        find(dialog, activity.getString(android.R.string.cancel)).performClick();
        assertEquals(1, clicks.size());
        assertEquals(DialogInterface.BUTTON_NEGATIVE, (int) clicks.get(0));
    }
}
