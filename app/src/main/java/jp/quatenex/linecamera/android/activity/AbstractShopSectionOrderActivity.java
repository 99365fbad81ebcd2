/*
 * Lets the user reorder a list of sections by dragging rows, then saves the new order. The
 * original list arrives compressed in the launching intent and stays fixed as the baseline, while
 * the adapter holds the working order, which is carried across recreation in the saved-instance
 * bundle. The inner drag controller starts drags, limits where rows may go and re-checks the done
 * button after each drop. Done writes the order through the resource type's DAO on a background
 * task and finishes with RESULT_OK; back asks for confirmation only when the order differs from
 * the baseline.
 */
package jp.quatenex.linecamera.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.ImageDownloader;
import jp.quatenex.common.android.utils.helper.CommonTitleHelper;
import jp.quatenex.common.android.utils.helper.HandyAsyncCommandEx;
import jp.quatenex.common.android.utils.helper.ImageCacheHelper;
import jp.quatenex.common.android.utils.helper.ObjectSerializerHelper;
import jp.quatenex.common.android.utils.helper.OnDownloadExceptionListenerImpl;
import jp.quatenex.common.android.utils.widget.CustomAlertDialog;
import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.attribute.ResourceTypeAware;
import jp.quatenex.linecamera.android.common.db.DBContainer;
import jp.quatenex.linecamera.android.common.helper.SimpleProgressAsyncTask;
import jp.quatenex.linecamera.android.common.model.ResourceType;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.edit.adapter.ShopSectionOrderAdapter;
import jp.quatenex.linecamera.android.edit.widget.DragSortController;
import jp.quatenex.linecamera.android.edit.widget.DragSortListView;
import jp.quatenex.linecamera.android.resource.dao.SectionMetaDao;
import jp.quatenex.linecamera.android.resource.model.AbstractSectionSummary;
import jp.quatenex.linecamera.android.resource.model.SectionMeta;
import jp.quatenex.linecamera.android.resource.model.SimpleListContainer;

@SuppressLint("ClickableViewAccessibility")
public abstract class AbstractShopSectionOrderActivity extends BaseActivity
        implements ResourceTypeAware {
    /* package */static final String PARAM_LIST_CONTAINER = "listContainer";
    /**
     * Bundle key for the adapter's current order. It is kept apart from PARAM_LIST_CONTAINER so
     * that the intent's original list remains the comparison baseline after recreation.
     */
    private static final String PARAM_SAVED_LIST_CONTAINER = "savedListContainer";
    private final BeanContainer container = BeanContainerImpl.instance();
    private ShopSectionOrderAdapter adapter;
    private DragSortListView listView;

    private View doneBtn;
    private ImageDownloader imageDownloader;

    /* package */SimpleListContainer<? extends AbstractSectionSummary> listContainer;
    private SectionOrderController sectionController;

    /**
     * Compresses the container into the intent extra that onCreate decodes; activityClass must be
     * a concrete subclass, and the caller gets RESULT_OK once the order has been saved.
     */
    public static void startActivityForResult(Activity context, int requestCode,
            SimpleListContainer<? extends AbstractSectionSummary> listContainer,
            Class<? extends AbstractShopSectionOrderActivity> activityClass) {
        final Intent intent = new Intent(context, activityClass);
        intent.putExtra(PARAM_LIST_CONTAINER, ObjectSerializerHelper.compress(listContainer));
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_section_order_layout);

        TextView tv = (TextView) findViewById(R.id.deco_title_text);
        tv.setText(getResourceType().string.editTitile);

        imageDownloader = getResourceType().getThumbImageDownloader(ResourceType.LocationType.REMOTE, true);

        doneBtn = findViewById(R.id.done_btn);
        ResType.TEXT.apply(doneBtn, StyleGuide.SIMPLE_FG);

        listView = (DragSortListView) findViewById(R.id.section_order_list);
        listView.setSelector(R.drawable.camera_empty_selector);
        // Decoded even when restoring, because the baseline must always be the caller's list and
        // not the saved working order.
        listContainer = (SimpleListContainer<? extends AbstractSectionSummary>) ObjectSerializerHelper.upcompress(getIntent().getByteArrayExtra(PARAM_LIST_CONTAINER));

        // On restore the adapter starts from the saved order, which may already differ from the
        // baseline, so the done button state is recomputed here; on a fresh start the button keeps
        // its layout state.
        if (savedInstanceState != null && savedInstanceState.containsKey(PARAM_SAVED_LIST_CONTAINER)) {
            SimpleListContainer<? extends AbstractSectionSummary>
            restored = (SimpleListContainer<? extends AbstractSectionSummary>)
                ObjectSerializerHelper.upcompress(savedInstanceState.getByteArray(PARAM_SAVED_LIST_CONTAINER));
            adapter = new ShopSectionOrderAdapter(this, imageDownloader, restored.getList(), getResourceType().string);
            setDoneBtnEnabled();
        } else {
            adapter = new ShopSectionOrderAdapter(this, imageDownloader, listContainer.getList(), getResourceType().string);
        }

        // One controller object is both float view manager and touch listener, so its
        // startDragPosition check sees the touches that begin drags.
        sectionController = new SectionOrderController(listView, adapter);
        listView.setFloatViewManager(sectionController);
        listView.setOnTouchListener(sectionController);

        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CommonTitleHelper.initHeaderListenerForContainedActivity(this, listView);
        container.getBean(OnDownloadExceptionListenerImpl.class).enableErrorToast(this);
    }

    @Override
    protected void onDestroy() {
        // Releases the bitmaps of the adapter's image views before the framework tears the
        // activity down.
        ImageCacheHelper.releaseBitmapInHashSet(adapter.imageViewSet);

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps any options menu from being shown.
        return false;
    }

    private void setDoneBtnEnabled() {
        doneBtn.setEnabled(isDataChanged());
    }

    /**
     * Returns true when the sizes differ or when any position holds a different section id; for
     * example, baseline ids [3,5,7] against [3,7,5] differ at index 1, giving true, while an
     * identical order falls through to false.
     */
    private boolean isDataChanged() {
        boolean result = true;

        List<? extends AbstractSectionSummary> originList = listContainer.getList();
        List<? extends AbstractSectionSummary> list = adapter.getItemList();

        final int originSize = originList.size();
        final int size = list.size();
        if (originSize == size) {
            for (int i = 0; i < size; i++) {
                AbstractSectionSummary originSection = originList.get(i);
                AbstractSectionSummary section = list.get(i);
                if (originSection.getSectionMeta().getSectionId() != section.getSectionMeta().getSectionId()) {
                    return result;
                }
            }
            result = false;
        }

        return result;
    }

    /**
     * Collects each non-null section's meta in the adapter's current order and passes the list to
     * the DAO on a worker thread through SimpleProgressAsyncTask. onResult sets RESULT_OK and
     * finishes whatever the result or thrown exception is.
     */
    public void onClickDoneBtn(View v) {
        SimpleProgressAsyncTask task = new SimpleProgressAsyncTask(this,
                new HandyAsyncCommandEx() {
                    @Override
                    public boolean executeExceptionSafely() throws Exception {
                        DBContainer dbContainer = DBContainer.instance();

                        final List<? extends AbstractSectionSummary> summaryList = adapter.getItemList();
                        final List<SectionMeta> metaList = new ArrayList<SectionMeta>();
                        for (AbstractSectionSummary section : summaryList) {
                            if(section != null ){
                                metaList.add(section.getSectionMeta());
                            }
                        }

                        SectionMetaDao dao = getResourceType().getSectionMetaDao(dbContainer);
                        dao.updateSectionIndex(metaList);

                        return true;
                    }

                    @Override
                    public void onResult(boolean result, Exception thrown) {
                        AbstractShopSectionOrderActivity.this.setResult(RESULT_OK);
                        AbstractShopSectionOrderActivity.this.finish();
                    }
                });
        task.executeOnMultiThreaded();
    }

    @Override
    public void onBackPressed() {
        // Leaves without asking when nothing has moved; otherwise the user must confirm discarding
        // the new order.
        if (isDataChanged()) {
            showCancelDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The positive button finishes without saving; no listener is given for the negative button.
     */
    private void showCancelDialog() {
        new CustomAlertDialog.Builder(this)
                .contentText(getResourceType().string.editCancel)
                .positiveStyle(StyleGuide.RED)
                .positiveText(R.string.alert_cancel_message_positive)
                .positiveListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .negativeText(R.string.no)
                .show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies the adapter's list into a new ArrayList so the serialized container is a snapshot
        // of the current order.
        outState.putByteArray(PARAM_SAVED_LIST_CONTAINER, ObjectSerializerHelper.compress(new SimpleListContainer<AbstractSectionSummary>(new ArrayList<AbstractSectionSummary>(adapter.getItemList()))));
    }

    /**
     * Subclasses fill faceIcon inside rootView for the given section.
     */
    public abstract void updateImageView(View rootView, ImageView faceIcon, AbstractSectionSummary section);

    /**
     * Drag rules: a drag starts only from the section_order_drag_icon handle in the left third of
     * the list, removal is disabled, the floating row grows taller as the finger moves right, and
     * it is held on its own side of the info row.
     */
    private class SectionOrderController extends DragSortController {

        private DragSortListView listView;
        private ShopSectionOrderAdapter adapter;
        /**
         * Adapter position of the info row, read once at construction, so it assumes the row does
         * not move while this screen is open.
         */
        private int infoPosition;
        private int position;
        /**
         * -1 means not yet measured; set on the first drag callback and never reset, so later
         * drags scale from that first height.
         */
        private int origHeight = -1;


        public SectionOrderController(DragSortListView listview, ShopSectionOrderAdapter adapter) {
            super(listview, R.id.section_order_drag_icon, 0, 0);
            setRemoveEnabled(false);
            this.listView = listview;
            this.adapter = adapter;
            this.infoPosition = adapter.getInfoPosition();
        }

        @Override
        public int startDragPosition(MotionEvent ev) {
            // Rejects touches at or beyond a third of the width: with a width of 900, x of 300 or
            // more returns -1 even when the handle was hit.
            int res = super.dragHandleHitPosition(ev);
            int width = listView.getWidth();
            if ((int) ev.getX() >= (width / 3)) {
                res = -1;
            }
            return res;
        }

        @Override
        public View onCreateFloatView(int position) {
            // Records the dragged row's position for the clamping in onDragFloatView; the float
            // view is a fresh view built by the adapter.
            this.position = position;
            return adapter.getView(position, null, listView);
        }

        @Override
        public void onDestroyFloatView(View floatView) {
            // Runs when a drop ends, so the done button follows every reorder.
            AbstractShopSectionOrderActivity.this.setDoneBtnEnabled();
        }

        @Override
        public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {
            final int first = listView.getFirstVisiblePosition();
            final int lvDivHeight = listView.getDividerHeight();

            if (origHeight == -1) {
                origHeight = floatView.getHeight();
            }

            // Converts the adapter position to a child index among visible rows; when the info row
            // is scrolled off, this is null and no clamping happens.
            View info = listView.getChildAt(infoPosition - first);

            // Scales the height by how far past the middle the finger is, in units of a fifth of
            // the width: with width 1000 and x 800, scale = 300 / 200 = 1.5, giving 1.5 times
            // origHeight; at x 600, scale is 0.5 and Math.max keeps origHeight.
            if (touchPoint.x > listView.getWidth() / 2) {
                float scale = touchPoint.x - listView.getWidth() / 2;
                scale /= (float) (listView.getWidth() / 5);
                ViewGroup.LayoutParams lp = floatView.getLayoutParams();
                lp.height = Math.max(origHeight, (int) (scale * origHeight));
                floatView.setLayoutParams(lp);
            }

            // keep the dragged item on its side of the info row
            if (info != null) {
                // A row from below the info row cannot rise above its bottom plus the divider
                // (bottom 400, divider 2 puts y at least 402); other rows must end above its top
                // minus the divider and their own height.
                if (position > infoPosition) {
                    final int limit = info.getBottom() + lvDivHeight;
                    if (floatPoint.y < limit) {
                        floatPoint.y = limit;
                    }
                } else {
                    final int limit = info.getTop() - lvDivHeight - floatView.getHeight();
                    if (floatPoint.y > limit) {
                        floatPoint.y = limit;
                    }
                }
            }
        }
    }
}
