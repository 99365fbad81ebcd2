/*
 * Checks the collage layouts built from the app's layout data, and how photos, folding and saved
 * state behave on them. Each test builds its own layout list with
 * CollageLayoutModelBuilder.buildFromJsonWithCache and the Robolectric application, then picks
 * grid layouts by frame count through find. The checks cover four things: the grid frames cover
 * the collage area without overlapping, CollagePathListCtrl places photos in frame order,
 * CollageListItemContainer folds a layout set and gets it back from a Bundle, and a copied
 * CollageModel serves as an equality snapshot.
 */
package jp.quatenex.linecamera.android.edit.collage;

import android.graphics.Rect;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.quatenex.linecamera.android.edit.collage.controller.CollageLayoutModelBuilder;
import jp.quatenex.linecamera.android.edit.collage.controller.CollagePathListCtrl;
import jp.quatenex.linecamera.android.edit.collage.model.CollageLayoutModel;
import jp.quatenex.linecamera.android.edit.collage.model.CollageLayoutSet;
import jp.quatenex.linecamera.android.edit.collage.model.CollageListItemContainer;
import jp.quatenex.linecamera.android.edit.collage.model.CollageModel;
import jp.quatenex.linecamera.android.gallery.media.MediaItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The collage layouts from the app's layout data, photos placed into their frames, the layout
 * list's folding, and the change detection the editor's save button rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class CollageLayoutTest {

	/**
	 * Builds MediaItems that carry only a file path, kept in argument order; the order matters
	 * because the first path is expected in frame f1.
	 */
	private static List<MediaItem> album(String... paths) {
		List<MediaItem> list = new ArrayList<MediaItem>();
		for (String path : paths) {
			MediaItem item = new MediaItem();
			item.mFilePath = path;
			list.add(item);
		}
		return list;
	}

	/**
	 * Returns the first grid-type layout with that frame count, so a non-grid layout with a
	 * matching count is passed over; the AssertionError puts the missing count in the failure
	 * message.
	 */
	private static CollageLayoutModel find(List<CollageLayoutModel> list, int frameSize) {
		for (CollageLayoutModel model : list) {
			if (model.isGridLayoutType() && model.getFrameSize() == frameSize) {
				return model;
			}
		}
		throw new AssertionError("no layout with " + frameSize + " frames");
	}

	@Test
	public void layoutDataHasFreeLayoutFirstAndGridsThatTileTheCollage() {
		ArrayList<CollageLayoutModel> list = new CollageLayoutModelBuilder().buildFromJsonWithCache(RuntimeEnvironment.application);
		assertTrue(list.get(0).isFreeLayoutType());
		// A 900 by 1200 area turns each frame's rect into pixels; the full area is 1,080,000.
		Rect area = new Rect(0, 0, 900, 1200);
		// The result is ignored; the call only fails the test when a count from 1 to 9 has no grid
		// layout.
		for (int frames = 1; frames <= 9; frames++) {
			find(list, frames);
		}
		// Index 0 is left out because it was just asserted to be the free layout.
		for (CollageLayoutModel model : list.subList(1, list.size())) {
			long covered = 0;
			for (CollageLayoutModel.Frame frame : model.frames) {
				Rect r = frame.getRect(area);
				covered += (long) r.width() * r.height();
				for (CollageLayoutModel.Frame other : model.frames) {
					if (other != frame) {
						// Rect.intersects is true only for overlap with positive area, so frames
						// that merely share an edge pass.
						assertFalse(model.id, Rect.intersects(r, other.getRect(area)));
					}
				}
			}
			// The tolerance is 1% of the area, 10,800 pixels, which absorbs edge rounding; with no
			// overlaps, a total this close to the area means the frames leave no real gaps.
			assertEquals(model.id, 900L * 1200L, covered, 900L * 1200L / 100);
		}
	}

	@Test
	public void photosFillFramesInOrderAndFollowLayoutChangesSwapsAndDeletes() {
		CollageModel model = new CollageModel();
		model.layoutList = new CollageLayoutModelBuilder().buildFromJsonWithCache(RuntimeEnvironment.application);
		CollagePathListCtrl paths = new CollagePathListCtrl(model);
		CollageLayoutModel four = find(model.layoutList, 4);
		paths.setCollageLayoutModel(four);
		// Three photos into four frames fill f1 to f3 in order and leave f4 null.
		paths.sync(album("/a.jpg", "/b.jpg", "/c.jpg"));
		assertEquals(Arrays.asList("/a.jpg", "/b.jpg", "/c.jpg", null), Arrays.asList(four.getPathByFrameId("f1"),
				four.getPathByFrameId("f2"), four.getPathByFrameId("f3"), four.getPathByFrameId("f4")));

		four.swapImages("f1", "f4");
		assertNull(four.getPathByFrameId("f1"));
		assertEquals("/a.jpg", four.getPathByFrameId("f4"));

		CollageLayoutModel two = find(model.layoutList, 2);
		// Switching to the two-frame layout fills f1 and f2 with /a.jpg and /b.jpg, even though
		// /a.jpg had been swapped into f4 of the four-frame layout.
		paths.setCollageLayoutModel(two);
		assertEquals("/a.jpg", two.getPathByFrameId("f1"));
		assertEquals("/b.jpg", two.getPathByFrameId("f2"));

		// The path list shrinks from 3 to 2 and f1 empties; setPathToEmptyFrame then fills f1 and
		// returns false once no frame is empty.
		paths.deletePathByFrameId("f1");
		assertEquals(2, paths.getPathListSize());
		assertNull(two.getPathByFrameId("f1"));
		assertTrue(two.setPathToEmptyFrame("/d.jpg"));
		assertEquals("/d.jpg", two.getPathByFrameId("f1"));
		assertFalse(two.setPathToEmptyFrame("/e.jpg"));
	}

	@Test
	public void foldingASetHidesItsLayoutsAndIsRestored() {
		List<CollageLayoutModel> layouts = new CollageLayoutModelBuilder().buildFromJsonWithCache(RuntimeEnvironment.application);
		CollageListItemContainer container = new CollageListItemContainer();
		container.init(layouts);
		int all = container.getVisibleLength();
		int setIndex = -1;
		for (int i = 0; i < all; i++) {
			// There is no break, so the last matching set wins; if none matches, setIndex stays -1
			// and getVisible(-1) fails the test.
			if (container.getVisible(i).isLayoutSet() && container.getVisible(i).getFrameSize() == 3) {
				setIndex = i;
			}
		}
		CollageLayoutSet set = (CollageLayoutSet) container.getVisible(setIndex);
		// The returned count of hidden rows must equal the set's sub-list size and the drop in
		// visible length.
		int hidden = container.updateListForFold(setIndex);
		assertTrue(set.isFolded());
		assertEquals(container.getSubListSize(set), hidden);
		assertEquals(all - hidden, container.getVisibleLength());

		Bundle state = new Bundle();
		container.onSaveInstanceState(state);
		CollageListItemContainer restored = new CollageListItemContainer();
		// The restored container is built from the same layout list before the fold state is
		// applied.
		restored.init(layouts);
		assertTrue(restored.onRestoreInstanceState(state));
		assertEquals(all - hidden, restored.getVisibleLength());
	}

	@Test
	public void snapshotDetectsChangesAndStateSurvivesSaveAndRestore() {
		CollageModel model = new CollageModel();
		model.layoutList = new CollageLayoutModelBuilder().buildFromJsonWithCache(RuntimeEnvironment.application);
		CollageLayoutModel three = find(model.layoutList, 3);
		model.setCurrentLayoutModel(three);
		three.setPathByFrameId("f2", "/b.jpg");
		// The copy is the snapshot; changing the corner round value by 4 must make it unequal.
		CollageModel saved = new CollageModel(model);
		assertEquals(saved, model);

		model.setGridCornerRoundValue(model.getGridCornerRoundValue() + 4);
		assertNotEquals(saved, model);

		Bundle state = new Bundle();
		model.onSaveState(state);
		CollageModel restored = new CollageModel();
		restored.layoutList = new CollageLayoutModelBuilder().buildFromJsonWithCache(RuntimeEnvironment.application);
		// The restored model has its own freshly built layout list; the current layout is matched
		// by id, f2's path comes back, and equality includes the changed corner value.
		restored.onRestoreState(state);
		assertEquals(three.id, restored.getCurrentLayoutModel().id);
		assertEquals("/b.jpg", restored.getCurrentLayoutModel().getPathByFrameId("f2"));
		assertEquals(model, restored);
	}
}
