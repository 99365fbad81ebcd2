package jp.quatenex.linecamera.android.edit.frame;

import static jp.quatenex.linecamera.android.Waits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.linecamera.android.Editors;
import jp.quatenex.linecamera.android.TestCameraApplication;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.EditActivity;
import jp.quatenex.linecamera.android.common.controller.ShopLoadCtrl;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.edit.frame.FrameListAdapter.ItemType;
import jp.quatenex.linecamera.android.jobs.StandIns;
import jp.quatenex.linecamera.android.resource.bo.EmptyOnLoadListener;
import jp.quatenex.linecamera.android.resource.bo.FrameOverviewBo;
import jp.quatenex.linecamera.android.resource.bo.FrameSectionDetailBoImpl;
import jp.quatenex.linecamera.android.resource.model.frame.Frame;
import jp.quatenex.linecamera.android.resource.service.DownloadListener;
import jp.quatenex.linecamera.android.resource.service.FrameSectionDownloadService;
import jp.quatenex.linecamera.android.resource.service.ResultType;

/**
 * The editor's frame tab after the shop downloaded a free section and Home loaded the catalogue
 * from the stand-in: the downloaded frames are listed under their category, a tapped frame is
 * drawn by FrameMaker, and its colour adjustment and the frame history come back with the next
 * catalogue load, as does an adjustment not yet done; the adjusted frame picked again after
 * another is drawn again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCameraApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameTabTest {

	private StandIns standIns;

	@Before
	public void setUp() throws Exception {
		standIns = StandIns.start();
	}

	@After
	public void tearDown() {
		standIns.stop();
	}

	private static void tap(View view) {
		// a tap of its own, not the second of a double tap
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
		long now = SystemClock.uptimeMillis();
		float x = view.getLeft() + view.getWidth() / 2f;
		float y = view.getTop() + view.getHeight() / 2f;
		View parent = (View) view.getParent();
		parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		parent.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Where an image view draws its picture on the screen. */
	private static RectF shown(ImageView view) {
		RectF bounds = new RectF(view.getDrawable().getBounds());
		view.getImageMatrix().mapRect(bounds);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		bounds.offset(at[0] + view.getPaddingLeft(), at[1] + view.getPaddingTop());
		return bounds;
	}

	private static List<String> rows(FrameListAdapter adapter) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			FrameListAdapter.FrameItem item = adapter.getFrameItem(i);
			rows.add(item.itemType + (item.itemType == ItemType.FRAME ? " " + item.frame.name : "") + " " + item.categoryId);
		}
		return rows;
	}

	@Test
	public void downloadedFramesAreListedDrawnAndRemembered() throws Exception {

		// The shop downloads the free section 201; Home loads the catalogue when it resumes.
		FrameSectionDetailBoImpl detailBo = new FrameSectionDetailBoImpl();
		detailBo.load(201, false, new EmptyOnLoadListener());
		final ResultType[] result = new ResultType[1];
		FrameSectionDownloadService service = BeanContainerImpl.instance().getBean(FrameSectionDownloadService.class);
		service.registerListener(new DownloadListener() {
			public void onResult(long id, ResultType resultType, Exception exception) { result[0] = resultType; }
			public void onProgress(long id, int progress) { }
		});
		service.download(detailBo.getSectionDetail());
		waitFor(() -> result[0] != null);
		assertEquals(ResultType.SUCCESS, result[0]);
		final FrameOverviewBo overviewBo = BeanContainerImpl.instance().getBean(FrameOverviewBo.class);
		ShopLoadCtrl.instance().refresh();
		waitFor(() -> !overviewBo.isContainerEmpty());

		final EditActivity activity = Editors.open(Editors.photo("photo.jpg", 400, 400, Color.rgb(90, 140, 200))).get();

		activity.findViewById(R.id.frame_btn).performClick();
		final RecyclerView list = (RecyclerView) activity.findViewById(R.id.frame_list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1 && list.getChildCount() > 1);
		final FrameListAdapter adapter = (FrameListAdapter) list.getAdapter();
		List<String> rows = rows(adapter);
		assertEquals(Arrays.asList("ORIGINAL ", "GO_CATEGORY paid", "FRAME 201_1 simple", "FRAME 201_2 simple",
				"SECTION_FOLD_BUTTON simple", "SECTION_REPRESENT_FRAME_IN_SHOP simple", "GO_CATEGORY simple"), rows);

		// A tapped frame is drawn over the photo by FrameMaker.
		final FrameCtrl ctrl = activity.getEditFragment().getFrameCtrl();
		waitFor(() -> list.findViewHolderForAdapterPosition(3) != null
				&& ((FrameListAdapter.ViewHolder) list.findViewHolderForAdapterPosition(3)).thumbFrame.getTag(R.id.safe_bitmap_tag) != null);
		tap(list.findViewHolderForAdapterPosition(3).itemView);
		waitFor(() -> ctrl.getCurrentFrameBitmap() != null);
		assertEquals("201_2", ctrl.getSelectedFrame().name);
		Bitmap drawn = ctrl.getCurrentFrameBitmap();
		assertEquals(drawn.getWidth(), drawn.getHeight());
		assertEquals(Color.rgb(60, 120, 230), drawn.getPixel(1, 1));
		assertEquals(0, Color.alpha(drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2)));
		// On screen the frame outlines the photo, as in the saved file.
		final ImageView frameView = (ImageView) activity.findViewById(R.id.frame_image);
		waitFor(() -> frameView.isShown() && frameView.getDrawable() != null);
		RectF photo = shown((ImageView) activity.findViewById(R.id.picture_image));
		RectF frame = shown(frameView);
		assertEquals(photo.left, frame.left, 1f);
		assertEquals(photo.top, frame.top, 1f);
		assertEquals(photo.right, frame.right, 1f);
		assertEquals(photo.bottom, frame.bottom, 1f);

		// An adjustment still in the sliders outlives a catalogue load that comes before done.
		ctrl.getCurrentDetailProperties().setProperties(130, 100, 80, 0);
		final Object first = overviewBo.getContainer();
		ShopLoadCtrl.instance().refresh();
		waitFor(() -> overviewBo.getContainer() != first && ctrl.getSelectedFrame() == overviewBo.getContainer().getFrameByName("201_2"));
		assertEquals(130, ctrl.getCurrentDetailProperties().getBrightness());
		assertEquals(80, ctrl.getCurrentDetailProperties().getSaturation());

		// Its colour adjustment is kept for the frame, and it joins the history.
		ctrl.getSelectedFrame().getBhstProperties().setProperties(150, 100, 60, 0);
		ctrl.syncDetail();
		waitFor(() -> DBContainer.instance().frameDetailDao.getMap().containsKey("201_2"));
		assertEquals(150, DBContainer.instance().frameDetailDao.getMap().get("201_2").getBrightness());
		final Object loaded = overviewBo.getContainer();
		ctrl.saveHistoryIfNessary(true);
		// The next catalogue load brings both back from the device.
		waitFor(() -> overviewBo.getContainer() != loaded && adapter.getItemCount() > rows.size() && adapter.isHistory(adapter.getFrameItem(1)));
		Frame reloaded = overviewBo.getContainer().getFrameByName("201_2");
		assertEquals(150, reloaded.getBhstProperties().getBrightness());
		assertEquals(60, reloaded.getBhstProperties().getSaturation());
		assertEquals("201_2", adapter.getFrameItem(1).frame.name);
		assertEquals(ItemType.SECTION_FOLD_BUTTON, adapter.getFrameItem(2).itemType);
		assertNotNull(overviewBo.getContainer().getFrameHistory().get(0));
		assertTrue(rows(adapter).contains("FRAME 201_2 simple"));

		// Picked again after another frame, the adjusted frame is drawn, on screen and in the saved file.
		for (String name : Arrays.asList("201_1", "201_2")) {
			int at = rows(adapter).lastIndexOf("FRAME " + name + " simple");
			list.scrollToPosition(at);
			waitFor(() -> list.findViewHolderForAdapterPosition(at) != null);
			tap(list.findViewHolderForAdapterPosition(at).itemView);
			waitFor(() -> ctrl.getSelectedFrame().name.equals(name) && ctrl.getCurrentFrameBitmap().getPixel(1, 1)
					== (name.equals("201_1") ? Color.rgb(230, 60, 60) : Color.rgb(60, 120, 230)));
			assertSame(ctrl.getCurrentFrameBitmap(), ((BitmapDrawable) frameView.getDrawable()).getBitmap());
		}
	}
}
