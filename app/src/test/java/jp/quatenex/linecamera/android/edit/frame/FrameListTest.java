/*
 * Builds a FrameListAdapter over a hand-made FrameOverviewContainer and checks the rows that
 * makeOverallList produces. The container holds one downloaded section 7 with frames a to d in the
 * SIMPLE category, and a history of b (section 7) and x (section 9). The anonymous FrameOverviewBo
 * only returns that container, and its load methods do nothing. Rows change only when
 * makeOverallList runs, so the folding test calls it again after changing the fold state and
 * before reading rows.
 */
package jp.quatenex.linecamera.android.edit.frame;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.quatenex.linecamera.android.edit.frame.FrameListAdapter.ItemType;
import jp.quatenex.linecamera.android.edit.model.FrameTabType;
import jp.quatenex.linecamera.android.resource.bo.FrameOverviewBo;
import jp.quatenex.linecamera.android.resource.bo.OnLoadListener;
import jp.quatenex.linecamera.android.resource.model.DownloadStatus;
import jp.quatenex.linecamera.android.resource.model.SectionMeta;
import jp.quatenex.linecamera.android.resource.model.frame.Frame;
import jp.quatenex.linecamera.android.resource.model.frame.FrameCategory;
import jp.quatenex.linecamera.android.resource.model.frame.FrameHistory;
import jp.quatenex.linecamera.android.resource.model.frame.FrameOverviewContainer;
import jp.quatenex.linecamera.android.resource.model.frame.FrameSectionSummary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The frame tab's list: recent frames first, then each category's downloaded sections, and the
 * rows that folding a section removes, which the frame controller's notify calls count on.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameListTest {
	/**
	 * Filled in setUp; the anonymous FrameOverviewBo hands back this same object.
	 */
	private final FrameOverviewContainer container = new FrameOverviewContainer();
	private FrameSectionSummary section;
	private FrameListAdapter adapter;

	/**
	 * Sets only the name and section id; new instances are later passed to getItemPosition, so
	 * rows are found by these values and not by identity.
	 */
	private static Frame frame(String name, long sectionId) {
		Frame frame = new Frame();
		frame.name = name;
		frame.sectionId = sectionId;
		return frame;
	}

	@Before
	public void setUp() {
		section = new FrameSectionSummary();
		section.sectionId = 7;
		SectionMeta meta = new SectionMeta(7);
		// The section is marked downloaded; the expected rows list all four of its frames.
		meta.setDownloadStatus(DownloadStatus.DOWNLOADED);
		section.setSectionMeta(meta);
		section.setFrames(new ArrayList<Frame>(Arrays.asList(frame("a", 7), frame("b", 7), frame("c", 7), frame("d", 7))));
		FrameCategory category = new FrameCategory();
		category.id = FrameTabType.SIMPLE.getCategoryId();
		category.sectionSummaries.add(section);
		container.categories.add(category);
		FrameHistory history = new FrameHistory();
		history.add(frame("b", 7));
		history.add(frame("x", 9));
		container.setFrameHistory(history);

		FrameOverviewBo overviewBo = new FrameOverviewBo() {
			public FrameOverviewContainer getContainer() { return container; }
			public boolean isContainerEmpty() { return false; }
			public void load(OnLoadListener listener) { }
			public void refresh(OnLoadListener listener) { }
			public void checkExpired(OnLoadListener listener) { }
		};
		FrameModel frameModel = new FrameModel(null);
		// HISTORY is listed before SIMPLE, so history rows come right after ORIGINAL.
		frameModel.setVisibleCategoryList(Arrays.asList(FrameTabType.HISTORY, FrameTabType.SIMPLE));
		adapter = new FrameListAdapter(null, null, frameModel, overviewBo, null);
		adapter.makeOverallList();
	}

	private List<ItemType> rows() {
		List<ItemType> rows = new ArrayList<ItemType>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			rows.add(adapter.getFrameItem(i).itemType);
		}
		return rows;
	}

	@Test
	public void listsRecentFramesThenSectionsByCategory() {
		// Rows are 0 ORIGINAL, 1 to 2 the history frames b and x, 3 the history fold button, 4 to
		// 7 frames a to d, 8 their fold button and 9 GO_CATEGORY; so b is at 5 under SIMPLE and at
		// 1 under HISTORY, and SIMPLE starts at 4.
		assertEquals(Arrays.asList(ItemType.ORIGINAL, ItemType.FRAME, ItemType.FRAME, ItemType.SECTION_FOLD_BUTTON,
				ItemType.FRAME, ItemType.FRAME, ItemType.FRAME, ItemType.FRAME, ItemType.SECTION_FOLD_BUTTON,
				ItemType.GO_CATEGORY), rows());
		assertTrue(adapter.isHistory(adapter.getFrameItem(2)));
		assertEquals(5, adapter.getItemPosition(frame("b", 7), FrameTabType.SIMPLE.getCategoryId()));
		assertEquals(1, adapter.getItemPosition(frame("b", 7), FrameTabType.HISTORY.getCategoryId()));
		assertEquals(4, adapter.getPositionByCategory(FrameTabType.SIMPLE));
	}

	@Test
	public void foldingASectionLeavesOneRowBeforeItsButton() {
		int before = adapter.getItemCount();
		// The folded section keeps a single FOLDED_SECTION row showing frame c, so the count drops
		// by 4 - 1 = 3 and the button moves up to 5.
		section.getSectionMeta().folded = true;
		section.setFoldedFrame(section.getFrames().get(2));
		adapter.makeOverallList();
		assertEquals(before - (section.getFrames().size() - 1), adapter.getItemCount());
		assertEquals(ItemType.FOLDED_SECTION, adapter.getFrameItem(4).itemType);
		assertEquals("c", adapter.getFrameItem(4).frame.name);
		assertEquals(ItemType.SECTION_FOLD_BUTTON, adapter.getFrameItem(5).itemType);

		// History folds separately: after the rebuild its two rows become one FOLDED_SECTION row
		// at 1, followed by its button at 2.
		assertTrue(adapter.toggleHistoryFolded());
		adapter.makeOverallList();
		assertEquals(ItemType.FOLDED_SECTION, adapter.getFrameItem(1).itemType);
		assertEquals(ItemType.SECTION_FOLD_BUTTON, adapter.getFrameItem(2).itemType);
	}
}
