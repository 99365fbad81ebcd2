/*
 * Drives the gallery activity end to end under Robolectric over a fake media store. setUp clears
 * the gallery model singleton, fixes the sort preference, grants storage permissions and seeds
 * seven items in four folders; tearDown deletes the files again. The helpers start the activity
 * and then poll with waitFor, which runs the main looper while background loading goes on, until a
 * screen, fragment or result appears. Each test taps through some of these: the folder list, photo
 * grid, pager, info screen, select bar, share sheet or pick flow. It then checks the visible text,
 * stored rows, files on disk or the intents the activity started or returned.
 */
package jp.quatenex.linecamera.android.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.quatenex.linecamera.android.TestCameraApplication;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.EditActivity;
import jp.quatenex.linecamera.android.activity.LineGalleryActivity;
import jp.quatenex.linecamera.android.activity.StampHistoryActivity;
import jp.quatenex.linecamera.android.activity.param.CameraParam;
import jp.quatenex.linecamera.android.activity.param.EditParam;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.preference.GalleryPreference;
import jp.quatenex.linecamera.android.edit.helper.MyStampHelper;
import jp.quatenex.linecamera.android.edit.model.HistoryType;
import jp.quatenex.linecamera.android.gallery.adapter.PhotoListAdapter;
import jp.quatenex.linecamera.android.gallery.enums.GalleryType;
import jp.quatenex.linecamera.android.gallery.enums.SortType;
import jp.quatenex.linecamera.android.gallery.enums.StartMode;
import jp.quatenex.linecamera.android.gallery.media.ImageFacade;
import jp.quatenex.linecamera.android.gallery.media.MediaItem;
import jp.quatenex.linecamera.android.gallery.media.SimpleMediaSet;
import jp.quatenex.linecamera.android.gallery.model.GalleryModel;
import jp.quatenex.linecamera.android.gallery.util.GalleryIntentBuilder;
import jp.quatenex.linecamera.android.gallery.view.ImageHorizontalScrollView;

/**
 * The gallery's jobs through its real screens, over a media store holding photos in DCIM/Camera,
 * Pictures/Screenshots and Download and a video in DCIM/Camera.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCameraApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LineGalleryActivityTest {

    /**
     * Row URIs of the seeded items that tests compare results against; the Animals photo is added
     * without keeping its URI.
     */
    private Application app;
    private Uri c1, c2, c3, video, screenshot, download;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The model is a process singleton; each test starts from an unloaded one.
        Field instance = GalleryModel.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        // Sorting by date added gives the day headers and the newest-first order the grid
        // assertions expect.
        GalleryPreference.setSortType(SortType.ADDED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Must come before the inserts below, which go through the application's content resolver
        // to this provider.
        FakeMediaStore.install();
        // Yesterday: two camera photos, a screenshot, a download and an animal photo; the day before: a
        // camera photo and a video.
        c1 = FakeMediaStore.addPhoto(camera("c1.jpg"), at(1, 10), FakeMediaStore.colorOf(0));
        c2 = FakeMediaStore.addPhoto(camera("c2.jpg"), at(1, 11), FakeMediaStore.colorOf(1));
        screenshot = FakeMediaStore.addPhoto(storage("Pictures/Screenshots/s1.jpg"), at(1, 9), FakeMediaStore.colorOf(2));
        download = FakeMediaStore.addPhoto(storage("Download/d1.jpg"), at(1, 8), FakeMediaStore.colorOf(3));
        FakeMediaStore.addPhoto(storage("Pictures/Animals/a1.jpg"), at(1, 7), FakeMediaStore.colorOf(5));
        c3 = FakeMediaStore.addPhoto(camera("c3.jpg"), at(2, 15), FakeMediaStore.colorOf(4));
        // 125000 ms of duration, shown in the grid as 02:05.
        video = FakeMediaStore.addVideo(camera("v1.mp4"), at(2, 16), 125000);
    }

    /** The storage root outlives the first test's temporary folder, so each test clears it. */
    @After
    public void tearDown() {
        // Removes the whole storage root, the seeded files and any a test added.
        deleteAll(new File(ImageFacade.INTERNAL_SD_PATH));
    }

    /**
     * Depth first: children go before their folder because File.delete does not remove a non-empty
     * directory, and listFiles is null for a plain file, which ends the recursion.
     */
    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    /** Paths below the storage root the gallery found at start. */
    private static String storage(String path) {
        return new File(ImageFacade.INTERNAL_SD_PATH, path).getAbsolutePath();
    }

    /**
     * A file name placed in the camera folder DCIM/Camera under the storage root.
     */
    private static String camera(String name) {
        return storage("DCIM/Camera/" + name);
    }

    /**
     * Local time daysAgo days back at hour:00:00.000, e.g. at(1, 10) is yesterday at 10:00.
     */
    private static long at(int daysAgo, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Polled by waitFor, so done may run many times; some callers retry a tap inside it.
     */
    interface Condition {
        boolean done();
    }

    /**
     * Runs the main looper (its clock included) while the background work goes on, until the
     * condition holds or 30 s have passed.
     */
    static void waitFor(Condition condition) throws Exception {
        // Each round advances the main looper's clock by 10 ms and runs what is due, then sleeps 5
        // ms of real time so loader threads can progress; the final check lets a timeout fail with
        // a message.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.done() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertTrue("timed out", condition.done());
    }

    private ActivityController<LineGalleryActivity> controller;

    private LineGalleryActivity start(Intent intent) throws Exception {
        // setup takes the activity through create, start, resume and visible; the controller is
        // kept so a test can later pause or destroy this activity.
        controller = Robolectric.buildActivity(LineGalleryActivity.class, intent).setup();
        final LineGalleryActivity activity = controller.get();
        waitFor(new Condition() {
            public boolean done() {
                // A loaded model is not enough: the loading overlay must also be gone before views
                // are read.
                return GalleryModel.getInstance().isLoaded()
                        && activity.findViewById(R.id.gallery_loading_layout).getVisibility() == View.GONE;
            }
        });
        return activity;
    }

    /** As Home's album tile starts it. */
    private Intent albumIntent() {
        return new GalleryIntentBuilder.Builder(app, GalleryType.ALBUM).startMode(StartMode.NONE).isStartWithAnimation(true).build();
    }

    private static Fragment fragment(LineGalleryActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static ListView folderList(LineGalleryActivity activity) {
        return (ListView) activity.findViewById(R.id.folder_list);
    }

    /**
     * Finds the folder by display name among the adapter's items, clicks that row and waits until
     * the photo list fragment has a view; an unknown name fails the test.
     */
    private static void openFolder(final LineGalleryActivity activity, String name) throws Exception {
        ListView list = folderList(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((SimpleMediaSet) list.getAdapter().getItem(i)).mName)) {
                // performItemClick needs a row view, so one is built from the adapter for that
                // position.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                waitFor(new Condition() {
                    public boolean done() {
                        return fragment(activity, LineGalleryActivity.TAG_PHOTO_LIST) != null
                                && fragment(activity, LineGalleryActivity.TAG_PHOTO_LIST).getView() != null;
                    }
                });
                return;
            }
        }
        throw new AssertionError("no folder " + name);
    }

    private static RecyclerView grid(LineGalleryActivity activity) {
        return (RecyclerView) fragment(activity, LineGalleryActivity.TAG_PHOTO_LIST).getView().findViewById(R.id.listView);
    }

    /** The grid cell of the index-th photo (headers and ad row left out), laid out. */
    private static View cell(LineGalleryActivity activity, int index) throws Exception {
        final RecyclerView grid = grid(activity);
        final PhotoListAdapter adapter = (PhotoListAdapter) grid.getAdapter();
        // Maps the photo index to its adapter position, which also counts day headers and any
        // leading ad row.
        final int position = adapter.getPositionIncludingHeader(index);
        grid.scrollToPosition(position);
        // Scrolling does not bind the holder at once; the wait idles the looper until a holder
        // exists for that position.
        waitFor(new Condition() {
            public boolean done() {
                return grid.findViewHolderForAdapterPosition(position) != null;
            }
        });
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void openPhoto(final LineGalleryActivity activity, int index) throws Exception {
        // Tapping the cell's image opens the pager; the wait ends once that fragment has a view.
        cell(activity, index).findViewById(R.id.image).performClick();
        waitFor(new Condition() {
            public boolean done() {
                Fragment pager = fragment(activity, LineGalleryActivity.TAG_PHOTO_END);
                return pager != null && pager.getView() != null;
            }
        });
    }

    private static View pagerView(LineGalleryActivity activity) {
        return fragment(activity, LineGalleryActivity.TAG_PHOTO_END).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search returning the first TextView whose text equals the given string, or null;
     * used for popup, dialog and share sheet entries found by their text.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Counts through the resolver, so the fake store's URI filter applies: the images URI counts
     * media_type 1 rows only.
     */
    private static int rowsOf(Uri table) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(table, null, null, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Test
    public void albumsListEachFolderWithCountAndCoverCameraFirst() throws Exception {
        LineGalleryActivity activity = start(albumIntent());
        ListView list = folderList(activity);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((SimpleMediaSet) list.getAdapter().getItem(i)).mName);
        }
        // Expected order: All photos, then Camera, then the other folders by name.
        assertEquals(java.util.Arrays.asList("All photos", "Camera", "Animals", "Download", "Screenshots"), names);
        View cameraRow = list.getAdapter().getView(1, null, list);
        // Camera holds c1, c2, c3 and the video; All photos holds all seven seeded items.
        assertEquals("4", text(cameraRow, R.id.folder_count));
        assertEquals("7", text(list.getAdapter().getView(0, null, list), R.id.folder_count));
        // The cover is the folder's newest item by the date saved.
        assertEquals(c2.toString(), ((SimpleMediaSet) list.getAdapter().getItem(1)).getItem().mContentUri);
    }

    @Test
    public void photoGridGroupsByDaySortsAsPreferredAndKeepsScrollPosition() throws Exception {
        // Thirty photos in a Many folder three days back, one minute apart, give a list long
        // enough to scroll.
        for (int i = 0; i < 30; i++) {
            FakeMediaStore.addPhoto(storage("Pictures/Many/m" + i + ".jpg"), at(3, 0) + i * 60000L, FakeMediaStore.colorOf(i));
        }
        LineGalleryActivity activity = start(albumIntent());
        openFolder(activity, "Camera");
        RecyclerView grid = grid(activity);
        PhotoListAdapter adapter = (PhotoListAdapter) grid.getAdapter();
        // Two days, newest first: c2, c1 | v1, c3.
        assertEquals(2, adapter.getHeaderDateInfo().size());
        // Four items plus two day headers; a leading row of view type 2 is left out of the count
        // when present.
        assertEquals(4 + 2, adapter.getItemCount() - (adapter.getItemViewType(0) == 2 ? 1 : 0));
        // The model's camera set starts with c2, the newest by date added.
        assertEquals(c2.toString(), GalleryModel.getInstance().getMediaSet(ImageFacade.INTERNAL_CAMERA_BUCKET_ID, false).getItem(0).mContentUri);
        // Cell 2 is the video in the order c2, c1, v1, c3; 125000 ms is 125 s, shown as 02:05.
        assertEquals("02:05", text(cell(activity, 2), R.id.video_duration));

        // The sort menu: "No sorting" drops the headers and is kept as the preference.
        fragment(activity, LineGalleryActivity.TAG_PHOTO_LIST).getView().findViewById(R.id.folder_tab).performClick();
        // The sort menu shows as a popup window, reached through the application's shadow.
        View menu = shadowOf(app).getLatestPopupWindow().getContentView();
        findText(menu, "No sorting").performClick();
        // Runs the posted re-sort before the preference and headers are checked.
        ShadowLooper.idleMainLooper();
        assertEquals(SortType.NONE, GalleryPreference.getSortType());
        assertEquals(0, ((PhotoListAdapter) grid.getAdapter()).getHeaderDateInfo().size());

        // The next visit to a folder comes back to where its list was left.
        activity.onBackPressed();
        // Back returns to the folder list before the Many folder is opened.
        ShadowLooper.idleMainLooper();
        openFolder(activity, "Many");
        final RecyclerView many = grid(activity);
        // Scroll toward position 20, wait until the first visible position leaves 0, then record
        // it.
        many.scrollToPosition(20);
        waitFor(new Condition() {
            public boolean done() {
                return ((GridLayoutManager) many.getLayoutManager()).findFirstVisibleItemPosition() > 0;
            }
        });
        final int first = ((GridLayoutManager) many.getLayoutManager()).findFirstVisibleItemPosition();
        // Destroys this activity; setUp does not run again, so the second start shares the model
        // and preferences with the first.
        controller.pause().stop().destroy();
        activity = start(albumIntent());
        openFolder(activity, "Many");
        final RecyclerView again = grid(activity);
        // The restored list must show the same first visible position it had before destruction.
        waitFor(new Condition() {
            public boolean done() {
                return ((GridLayoutManager) again.getLayoutManager()).findFirstVisibleItemPosition() == first;
            }
        });
    }

    @Test
    public void pagerOpensPhotoSwipesShowsInfoAndClosesOnSwipeDown() throws Exception {
        final LineGalleryActivity activity = start(albumIntent());
        openFolder(activity, "Camera");
        // Index 1 is c1, the second of Camera's four items.
        openPhoto(activity, 1);
        View pager = pagerView(activity);
        assertEquals("2", text(pager, R.id.infobar_top_index_textview));
        assertEquals("4", text(pager, R.id.infobar_top_total_count_textview));

        ((ViewPager) pager.findViewById(R.id.view_pager)).setCurrentItem(3);
        // Page 3 is c3, so the index reads 4.
        ShadowLooper.idleMainLooper();
        assertEquals("4", text(pager, R.id.infobar_top_index_textview));

        // The info button opens the info screen for the current page, c3.
        pager.findViewById(R.id.btn_info).performClick();
        waitFor(new Condition() {
            public boolean done() {
                Fragment info = fragment(activity, LineGalleryActivity.TAG_PHOTO_INFO);
                return info != null && info.getView() != null;
            }
        });
        View info = fragment(activity, LineGalleryActivity.TAG_PHOTO_INFO).getView();
        assertEquals("c3.jpg", text(info, R.id.info_name));
        // The size addPhoto gives every photo.
        assertEquals("64 x 48", text(info, R.id.info_resolution));
        // Back closes the info screen and leaves the pager showing.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();

        // A down at (100, 100), then 20 ms later a move to (110, 180): 80 px down and 10 px
        // across, a downward swipe that must close the pager.
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 110, 180, 0));
        waitFor(new Condition() {
            public boolean done() {
                return fragment(activity, LineGalleryActivity.TAG_PHOTO_END) == null;
            }
        });
        // With the pager closed, the activity's current tag is the photo list again.
        assertEquals(LineGalleryActivity.TAG_PHOTO_LIST, activity.getTag());
    }

    @Test
    public void imageOnlyPagerRebuiltWhilePausedStillLeavesVideosOut() throws Exception {
        // With isHideExtraButton the pager totals 3, namely c2, c1 and c3, without the video.
        Intent intent = new GalleryIntentBuilder.Builder(app, GalleryType.ALBUM).startMode(StartMode.NONE).isHideExtraButton(true).build();
        final LineGalleryActivity activity = start(intent);
        openFolder(activity, "Camera");
        openPhoto(activity, 0);
        assertEquals("3", text(pagerView(activity), R.id.infobar_top_total_count_textview));
        // A photo the camera saves while the gallery is in the background (as CameraBitmapSaver
        // reports it) rebuilds the pager in place.
        controller.pause();
        Uri c4 = FakeMediaStore.addPhoto(camera("c4.jpg"), System.currentTimeMillis(), FakeMediaStore.colorOf(0));
        GalleryModel.getInstance().add(c4, true);
        // The rebuilt pager must count 4, c4 joining while the video stays out.
        waitFor(new Condition() {
            public boolean done() {
                return "4".equals(text(pagerView(activity), R.id.infobar_top_total_count_textview));
            }
        });
    }

    @Test
    public void twoPhotosSavedBeforeTheMainThreadRunsBothStayInTheGallery() throws Exception {
        start(albumIntent());
        // Two shots the camera saves back to back, as CameraBitmapSaver reports them.
        Uri c4 = FakeMediaStore.addPhoto(camera("c4.jpg"), System.currentTimeMillis(), FakeMediaStore.colorOf(0));
        Uri c5 = FakeMediaStore.addPhoto(camera("c5.jpg"), System.currentTimeMillis(), FakeMediaStore.colorOf(1));
        // Both adds are reported before the main looper runs; the queue is then drained once.
        GalleryModel.getInstance().add(c4, true);
        GalleryModel.getInstance().add(c5, true);
        ShadowLooper.idleMainLooper();
        // Each new id must be found in the model after that single drain.
        assertNotNull(GalleryModel.getInstance().findItemById(ContentUris.parseId(c4)));
        assertNotNull(GalleryModel.getInstance().findItemById(ContentUris.parseId(c5)));
    }

    @Test
    public void pickReturnsTheChosenPhotoUri() throws Exception {
        // As the editor's album button asks for one photo.
        Intent intent = new GalleryIntentBuilder.Builder(app, GalleryType.ALBUM).startMode(StartMode.NONE).isHideExtraButton(true).build();
        LineGalleryActivity activity = start(intent);
        // Download holds one photo, d1, so index 0 is that photo.
        openFolder(activity, "Download");
        openPhoto(activity, 0);
        // The action button must finish with RESULT_OK and the photo's URI as the result data.
        pagerView(activity).findViewById(R.id.btn_action).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(download, shadowOf(activity).getResultIntent().getData());
    }

    @Test
    public void collagePickReturnsTheSelectionUpToNine() throws Exception {
        // Nine photos three days back at hours 1 to 9, so m8 is the newest and tops the grid.
        for (int i = 0; i < 9; i++) {
            FakeMediaStore.addPhoto(storage("Pictures/Many/m" + i + ".jpg"), at(3, 1 + i), FakeMediaStore.colorOf(i));
        }
        Intent intent = new GalleryIntentBuilder.Builder(app, GalleryType.COLLAGE).startMode(StartMode.NONE)
                .isHideExtraButton(true).collageCount(3).build();
        LineGalleryActivity activity = start(intent);
        openFolder(activity, "Many");
        for (int i = 0; i < 9; i++) {
            // Tapping image_layout selects; nine taps reach the limit the bar shows as 9.
            cell(activity, i).findViewById(R.id.image_layout).performClick();
        }
        assertEquals("9 photos / 9", text(activity.findViewById(R.id.gallery_bottom_collage_attach), R.id.bottom_detail_selected_photo_text));
        // A tenth photo is refused.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // With nine chosen, a tap on a Camera photo must not add a tenth.
        openFolder(activity, "Camera");
        cell(activity, 0).findViewById(R.id.image_layout).performClick();
        // Attach returns the selection in EXTRA_STREAM; the first entry is m8, the first one
        // tapped.
        activity.findViewById(R.id.bottom_detail_layout_attach).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ArrayList<MediaItem> picked = shadowOf(activity).getResultIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(9, picked.size());
        assertTrue(picked.get(0).mFilePath.endsWith("m8.jpg"));
    }

    @Test
    public void multiSelectDeletesAfterConfirmAndMakesCollage() throws Exception {
        final LineGalleryActivity activity = start(albumIntent());
        openFolder(activity, "Camera");
        View list = fragment(activity, LineGalleryActivity.TAG_PHOTO_LIST).getView();
        // Enters select mode; cells 1 and 3 are c1 and c3.
        list.findViewById(R.id.delete_mode_button).performClick();
        cell(activity, 1).findViewById(R.id.image_layout).performClick();
        cell(activity, 3).findViewById(R.id.image_layout).performClick();
        assertEquals("2 selected", text(list, R.id.pager_delete_title));


        // Delete asks first; the files go only after the dialog's Delete is tapped.
        list.findViewById(R.id.pager_bottom_delete_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(findText(dialog.getWindow().getDecorView(), "Delete the selected photos?"));
        findText(dialog.getWindow().getDecorView(), "Delete").performClick();
        final File c1File = new File(camera("c1.jpg"));
        // The files are deleted in the background, so the test waits until both are gone.
        waitFor(new Condition() {
            public boolean done() {
                return !c1File.exists() && !new File(camera("c3.jpg")).exists();
            }
        });
        // Six image rows minus c1 and c3 leaves 4; the video row is not counted under the images
        // URI.
        waitFor(new Condition() {
            public boolean done() {
                return rowsOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) == 4;
            }
        });
        assertTrue(new File(camera("c2.jpg")).exists());

        // The reload ends select mode; the remaining photo goes to the collage editor (the bar's
        // buttons take one tap in 300 ms).
        final View selectMode = list.findViewById(R.id.delete_mode_button);
        waitFor(new Condition() {
            public boolean done() {
                return !selectMode.isSelected();
            }
        });
        selectMode.performClick();
        cell(activity, 0).findViewById(R.id.image_layout).performClick();
        final View collage = list.findViewById(R.id.pager_bottom_collage_button);
        final Intent[] started = new Intent[1];
        // The tap sits inside the poll so it repeats each round until a started activity shows;
        // once one is seen, no more taps are made.
        waitFor(new Condition() {
            public boolean done() {
                if (started[0] == null) {
                    collage.performClick();
                    started[0] = shadowOf(activity).getNextStartedActivity();
                }
                return started[0] != null;
            }
        });
        Intent editor = started[0];
        assertEquals(EditActivity.class.getName(), editor.getComponent().getClassName());
        EditParam param = editor.getParcelableExtra("edit");
        // Only c2 was selected, so the collage list holds it alone, and the gallery finishes as
        // the editor starts.
        assertEquals(1, param.collageUriList.size());
        assertEquals(c2, param.collageUriList.get(0));
        assertTrue(activity.isFinishing());
    }

    /** Taps share on the select bar (one tap in 300 ms goes through) until the share sheet shows. */
    private static View openShareSheet(final LineGalleryActivity activity, final View list) throws Exception {
        waitFor(new Condition() {
            public boolean done() {
                // Found by the tag ShareMoreFragment; the share button is tapped again only while
                // the sheet is absent.
                Fragment sheet = fragment(activity, "ShareMoreFragment");
                if (sheet == null) {
                    list.findViewById(R.id.pager_bottom_share_button).performClick();
                    ShadowLooper.idleMainLooper();
                    sheet = fragment(activity, "ShareMoreFragment");
                }
                return sheet != null && sheet.getView() != null;
            }
        });
        return fragment(activity, "ShareMoreFragment").getView();
    }

    @Test
    public void multiSelectSharesTheSelectedPhotosToAnAppThatTakesSeveral() throws Exception {
        final LineGalleryActivity activity = start(albumIntent());
        openFolder(activity, "Camera");
        View list = fragment(activity, LineGalleryActivity.TAG_PHOTO_LIST).getView();
        list.findViewById(R.id.delete_mode_button).performClick();
        // Cells 0 and 1 are c2 and c1, selected in that order.
        cell(activity, 0).findViewById(R.id.image_layout).performClick();
        cell(activity, 1).findViewById(R.id.image_layout).performClick();
        // No app on the phone takes several photos: the sheet opens empty.
        View sheet = openShareSheet(activity, list);
        // With no app taking SEND_MULTIPLE of images, the icon row has no children.
        assertEquals(0, ((ViewGroup) sheet.findViewById(R.id.photoend_share_icon_layout)).getChildCount());
        // Back closes the sheet; the wait ensures it is gone before the app is installed and the
        // sheet reopened.
        activity.onBackPressed();
        waitFor(new Condition() {
            public boolean done() {
                return fragment(activity, "ShareMoreFragment") == null;
            }
        });

        // An app that does is installed; the sheet lists it and sends it both photos.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo album = new PackageInfo();
        album.packageName = "com.example.album";
        album.applicationInfo = new ApplicationInfo();
        album.applicationInfo.packageName = album.packageName;
        album.applicationInfo.nonLocalizedLabel = "Album";
        pm.installPackage(album);
        ComponentName share = new ComponentName(album.packageName, album.packageName + ".ShareActivity");
        pm.addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        pm.addIntentFilterForActivity(share, filter);
        // This local app is the Album label view and hides the application field from here on; its
        // parent row holds the icon that is tapped.
        View app = findText(openShareSheet(activity, list), "Album");
        ((View) app.getParent()).findViewById(R.id.photoend_share_item_image).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals(share, sent.getComponent());
        // Both URIs arrive in EXTRA_STREAM in the order they were selected.
        assertEquals(java.util.Arrays.asList(c2, c1), sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void cameraThumbnailOpensNewestPhotoAndSendsItToTheEditor() throws Exception {
        // As the camera's album thumbnail starts it.
        Intent intent = new GalleryIntentBuilder.Builder(app, GalleryType.ALBUM).isStartWithAnimation(true).isDirectOpen(true)
                .isFromCamera(true).startMode(StartMode.END).cameraParam(new CameraParam()).build();
        // StartMode.END with direct open goes straight to the pager; the test expects it on c2,
        // the newest photo.
        final LineGalleryActivity activity = start(intent);
        waitFor(new Condition() {
            public boolean done() {
                Fragment pager = fragment(activity, LineGalleryActivity.TAG_PHOTO_END);
                return pager != null && pager.getView() != null;
            }
        });
        pagerView(activity).findViewById(R.id.btn_action).performClick();
        final Intent[] started = new Intent[1];
        // Polled because the editor may start only after background work.
        waitFor(new Condition() {
            public boolean done() {
                if (started[0] == null) {
                    started[0] = shadowOf(activity).getNextStartedActivity();
                }
                return started[0] != null;
            }
        });
        assertEquals(EditActivity.class.getName(), started[0].getComponent().getClassName());
        // The editor receives c2 as its input image.
        assertEquals(c2, ((EditParam) started[0].getParcelableExtra("edit")).inputImageUri);
    }

    @Test
    public void photoStampHistoryBarOpensStampHistory() throws Exception {
        // One photo-stamp history entry, so the gallery shows its history bar.
        DBContainer.instance().historyDao.addHistory(new MyStampHelper.MyStampParam.Builder(HistoryType.MYSTAMP_PHOTO, "stamp1").build());
        Intent intent = new GalleryIntentBuilder.Builder(app, GalleryType.ALBUM).startMode(StartMode.NONE).isPhotoStamp(true).build();
        final LineGalleryActivity activity = start(intent);
        waitFor(new Condition() {
            public boolean done() {
                return activity.findViewById(R.id.gallery_bottom_history).getVisibility() == View.VISIBLE;
            }
        });
        // The bar's button must start the stamp history screen.
        activity.findViewById(R.id.btn_history).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(StampHistoryActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aThumbnailStripWithOnlyDeleteButtonsRemovesAPhoto() throws Exception {
        LineGalleryActivity activity = start(albumIntent());
        // A strip inflated from the gallery layout on its own, apart from the activity's views.
        ImageHorizontalScrollView strip = (ImageHorizontalScrollView) activity.getLayoutInflater()
                .inflate(R.layout.gallery_main, null).findViewById(R.id.bottom_detail_horizontal_scroll);
        strip.init(activity);
        // An empty delete listener is set before any item is added.
        strip.setOnDelBtnClickListener(v -> { });
        MediaItem photo = new MediaItem("c1", c1.toString(), camera("c1.jpg"), 0);
        strip.addItem(photo);
        // Removing the only item must leave the strip's inner layout with no children.
        strip.removeItem(photo);
        assertEquals(0, ((ViewGroup) strip.findViewById(R.id.bottom_detail_horizontal_scroll_layout)).getChildCount());
    }
}
