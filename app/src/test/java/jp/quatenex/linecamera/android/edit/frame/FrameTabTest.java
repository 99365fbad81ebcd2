package jp.quatenex.linecamera.android.edit.frame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import jp.quatenex.linecamera.android.CameraApplication;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.activity.EditActivity;
import jp.quatenex.linecamera.android.activity.param.CameraParam;
import jp.quatenex.linecamera.android.activity.param.EditParam;
import jp.quatenex.linecamera.android.common.preference.AppPreferenceAsyncImpl;
import jp.quatenex.linecamera.android.edit.model.PhotoInputType;
import jp.quatenex.linecamera.android.resource.helper.ServerTypeHelper;
import standin.shop.ShopServer;

/**
 * The frame tab of the editor: the frames of the shop stand-in's catalogue are listed, and a
 * tapped frame becomes the photo's frame.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CameraApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameTabTest {
	private ShopServer server;

	@After
	public void tearDown() {
		System.clearProperty(ServerTypeHelper.STANDIN_PROPERTY);
		if (server != null) {
			server.stop();
		}
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		float x = view.getLeft() + view.getWidth() / 2f;
		float y = view.getTop() + view.getHeight() / 2f;
		View parent = (View) view.getParent();
		parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		parent.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int firstFrameRow(FrameListAdapter adapter) {
		for (int i = 0; i < adapter.getItemCount(); i++) {
			if (adapter.getFrameItem(i).itemType == FrameListAdapter.ItemType.FRAME) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void aTappedFrameFromTheCatalogueBecomesThePhotosFrame() throws Exception {
		server = ShopServer.start();
		System.setProperty(ServerTypeHelper.STANDIN_PROPERTY, server.getBaseUrl());
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		// A returning user: the filter tab's first-run intro does not play.
		AppPreferenceAsyncImpl.instance().setFilterIntroShown(true);
		Bitmap photo = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(90, 140, 200));
		File file = new File(app.getCacheDir(), "photo.jpg");
		FileOutputStream out = new FileOutputStream(file);
		photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		EditParam editParam = new EditParam(new CameraParam());
		editParam.inputImageUri = Uri.fromFile(file);
		editParam.photoInputType = PhotoInputType.LC_GALLERY;
		Intent intent = new Intent(app, EditActivity.class).putExtra("edit", editParam);
		final EditActivity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
		waitFor(() -> activity.getEditFragment() != null && activity.getEditFragment().isResumed());

		activity.findViewById(R.id.frame_btn).performClick();
		final RecyclerView list = (RecyclerView) activity.findViewById(R.id.frame_list);
		try { waitFor(() -> list.getAdapter() != null && firstFrameRow((FrameListAdapter) list.getAdapter()) > 0); } catch (AssertionError e) {
			FrameListAdapter a = (FrameListAdapter) list.getAdapter();
			System.out.println("DBG adapter=" + a + " count=" + (a == null ? -1 : a.getItemCount()));
			for (int i = 0; a != null && i < a.getItemCount(); i++) System.out.println("DBG row " + i + " " + a.getFrameItem(i).itemType + " " + a.getFrameItem(i).categoryId);
			jp.quatenex.linecamera.android.resource.bo.FrameOverviewBo bo = jp.quatenex.android.common.container.BeanContainerImpl.instance().getBean(jp.quatenex.linecamera.android.resource.bo.FrameOverviewBo.class);
			System.out.println("DBG container=" + bo.getContainer() + " empty=" + bo.isContainerEmpty() + " loading=" + activity.findViewById(R.id.frame_loading).getVisibility() + " error=" + activity.findViewById(R.id.frame_error).getVisibility());
			throw e; }
		final FrameListAdapter adapter = (FrameListAdapter) list.getAdapter();
		final int row = firstFrameRow(adapter);
		waitFor(() -> {
			RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(row);
			return holder != null && ((FrameListAdapter.ViewHolder) holder).thumbFrame.getTag(R.id.safe_bitmap_tag) != null;
		});
		tap(list.findViewHolderForAdapterPosition(row).itemView);

		final FrameCtrl frameCtrl = activity.getEditFragment().getFrameCtrl();
		assertEquals(adapter.getFrameItem(row).frame, frameCtrl.getSelectedFrame());
		waitFor(() -> frameCtrl.getCurrentFrameBitmap() != null);
		assertTrue(frameCtrl.isEdited());
	}
}
