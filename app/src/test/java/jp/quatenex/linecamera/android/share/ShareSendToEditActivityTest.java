/*
 * Checks the screen where the user picks which share apps are selected and in what order. It reads
 * the ListView through its adapter's getView, so no layout pass is needed. setUp installs three
 * ACTION_SEND apps. Each test sets the country and then calls start, which reloads
 * ShareAppLoader's app map, builds the activity and settles background loading. Calling start
 * again in the same test shows what a fresh screen gives after a country change or a saved edit.
 */
package jp.quatenex.linecamera.android.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import jp.quatenex.linecamera.android.TestCameraApplication;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.share.activity.ShareSendToEditActivity;
import jp.quatenex.linecamera.android.share.helper.ShareAppLoader;
import jp.quatenex.linecamera.android.share.model.AppInfo;

/**
 * The share-target list. The default selection and order follow the country; removing an
 * app and tapping done is kept for the next time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCameraApplication.class)
public class ShareSendToEditActivityTest {

	private Application app;
	/**
	 * setCountry changes the process-wide default locale, so it is saved here and restored in
	 * tearDown.
	 */
	private Locale savedLocale;

	@Before
	public void setUp() throws Exception {
		savedLocale = Locale.getDefault();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
		ShareTestSupport.installShareApp(app, "com.instagram.android", "Instagram");
		ShareTestSupport.installShareApp(app, "com.twitter.android", "Twitter");
		ShareTestSupport.installShareApp(app, "com.example.notes", "Notes");
	}

	@After
	public void tearDown() {
		Locale.setDefault(savedLocale);
	}

	/**
	 * The app map is reloaded on every call, so the country in effect at that moment decides the
	 * default order the new screen shows.
	 */
	private ShareSendToEditActivity start() throws Exception {
		ShareAppLoader.setContext(app);
		ShareAppLoader.instance().loadMapForAppIdAndInfo();
		ActivityController<ShareSendToEditActivity> controller = Robolectric.buildActivity(
				ShareSendToEditActivity.class,
				new android.content.Intent(app, ShareSendToEditActivity.class)).setup();
		ShareTestSupport.settleShareAppLoader();
		return controller.get();
	}

	/** The rows as shown: headers as "[title]", apps by name. */
	private static List<String> rows(ShareSendToEditActivity activity) {
		ListView list = (ListView) activity.findViewById(R.id.appsListView);
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row on each call. A row without
			// app_name is taken as a header, and it must have titleTextView or this throws.
			View row = adapter.getView(i, null, list);
			TextView name = (TextView) row.findViewById(R.id.app_name);
			if (name != null) {
				rows.add(name.getText().toString());
			} else {
				rows.add("[" + ((TextView) row.findViewById(R.id.titleTextView)).getText() + "]");
			}
		}
		return rows;
	}

	@Test
	public void defaultOrderFollowsCountry() throws Exception {
		ShareTestSupport.setCountry(app, Locale.US);
		// In the US the rows are: 0 selected header, 1 LINE, 2 Instagram, 3 Twitter, 4 unselected
		// header, 5 Notes.
		List<String> us = rows(start());
		assertEquals("[" + app.getString(R.string.share_photo_app_to_app_edit_list_category_selected) + "]", us.get(0));
		assertEquals("LINE", us.get(1));
		assertEquals("Instagram", us.get(2));
		assertEquals("Twitter", us.get(3));
		assertEquals("[" + app.getString(R.string.share_photo_app_to_app_edit_list_category_unselected) + "]", us.get(4));
		assertEquals("Notes", us.get(5));

		ShareTestSupport.setCountry(app, Locale.JAPAN);
		// In Japan only positions 2 and 3 swap, so Twitter comes before Instagram.
		List<String> jp = rows(start());
		assertEquals("Twitter", jp.get(2));
		assertEquals("Instagram", jp.get(3));
	}

	@Test
	public void removedAppStaysRemovedAfterDone() throws Exception {
		ShareTestSupport.setCountry(app, Locale.US);
		ShareSendToEditActivity activity = start();
		ListView list = (ListView) activity.findViewById(R.id.appsListView);

		// "Remove" on Twitter's row (position 3), then done
		View twitterRow = list.getAdapter().getView(3, null, list);
		// After removal Twitter moves under the unselected header. The list becomes selected
		// header, LINE, Instagram, unselected header, Twitter, so Twitter is now at 4.
		twitterRow.findViewById(R.id.select_button_right_cont_select).performClick();
		assertEquals("Twitter", rows(activity).get(4));
		// title_right_button is the done action. It finishes the activity with RESULT_OK and
		// stores the selection.
		activity.findViewById(R.id.title_right_button).performClick();

		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		List<AppInfo> saved = ShareAppLoader.instance().load().selectedList;
		// LINE still heads the selected section on screen, but it is not in the saved
		// selectedList. Only Instagram is.
		assertEquals(1, saved.size());
		assertEquals("com.instagram.android", saved.get(0).packageName);

		// A fresh screen reads back the stored selection. Instagram stays at 2 and a header
		// follows at 3, with Twitter somewhere below it.
		List<String> again = rows(start());
		assertEquals("Instagram", again.get(2));
		assertTrue(again.get(3).startsWith("["));
		assertTrue(again.subList(4, again.size()).contains("Twitter"));
	}
}
