package jp.quatenex.linecamera.android.edit.stamp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecamera.android.activity.param.BorderParam;
import jp.quatenex.linecamera.android.activity.param.PhotoStampEditParam;
import jp.quatenex.linecamera.android.edit.collage.controller.CollageCtrlImpl;
import jp.quatenex.linecamera.android.edit.collage.controller.CollageImageLoaderWithCache;
import jp.quatenex.linecamera.android.edit.collage.controller.CollagePathListCtrl;
import jp.quatenex.linecamera.android.edit.collage.controller.CollageTrashCtrl;
import jp.quatenex.linecamera.android.edit.collage.model.CollageModel;
import jp.quatenex.linecamera.android.edit.listener.EditListener;
import jp.quatenex.linecamera.android.edit.model.EditLayoutHolder;
import jp.quatenex.linecamera.android.edit.model.EditType;
import jp.quatenex.linecamera.android.resource.model.stamp.Stamp;

/**
 * Stamp strategy of the free collage layout: every photo of the collage is a CollageStampObject
 * that can be moved, scaled and turned. Photos are laid out spread over the layout, a cropped
 * photo replaces its stamp's image, and a stamp dragged onto the trash area is left to the
 * collage controller, which deletes it. Collage stamps take no undo entries and never change the menu.
 */
public class CollageStampController extends ControlDefaultStrategy {

    /** How the stamps are laid out when generated. */
    public enum SpreadAnimationType {
        /** Every stamp is laid out again. */
        ALL,
        /** Only new photos get a place; the others stay. */
        NEW_ONLY,
        /** As NEW_ONLY, after a photo was removed. */
        NONE
    }

    /** Longest side of a collage photo stamp, in px; set from the screen width. */
    public static int stampMaxSize = 480;
    /** Margin between a photo and the edge of its stamp form, in px. */
    public static int stampFormMargin = 0;

    private static final String PARAM_CROPPED_STAMPS = "paramCollageCroppedStamps";
    private static final String KEY_GENERATED_TIME = "generatedTime";
    private static final String KEY_BORDER = "border";
    private static final String KEY_EDIT = "edit";

    private final Activity owner;
    private final CollageCtrlImpl collageCtrl;
    private final CollagePathListCtrl pathListController;
    private final CollageImageLoaderWithCache imageLoaderWithCache;
    private final CollageModel collageModel;
    private final CollageTrashCtrl trashController;

    public CollageStampController(Activity owner, CollageCtrlImpl collageCtrl, CollagePathListCtrl pathListController,
                                  CollageImageLoaderWithCache imageLoaderWithCache, EditListener editListener,
                                  EditLayoutHolder layoutHolder, StampCtrl stampCtrl, CollageModel collageModel,
                                  CollageTrashCtrl trashController) {
        super(stampCtrl, editListener, layoutHolder);
        this.owner = owner;
        this.collageCtrl = collageCtrl;
        this.pathListController = pathListController;
        this.imageLoaderWithCache = imageLoaderWithCache;
        this.collageModel = collageModel;
        this.trashController = trashController;
        int screenWidth = owner.getResources().getDisplayMetrics().widthPixels;
        stampMaxSize = Math.max(1, screenWidth / 2);
        stampFormMargin = (int) (2 * owner.getResources().getDisplayMetrics().density);
        stampCtrl.registerControlStrategy(ControlStrategyType.COLLAGE, this);
    }

    public StampCtrl getStampCtrl() {
        return stampCtrl;
    }

    @Override
    protected boolean isOwnStamp(StampObject stampObj) {
        return stampObj.type.isCollageType();
    }

    private List<CollageStampObject> getCollageStamps() {
        List<CollageStampObject> list = new ArrayList<CollageStampObject>();
        for (StampObject stamp : stampCtrl.stampList) {
            if (stamp instanceof CollageStampObject) {
                list.add((CollageStampObject) stamp);
            }
        }
        return list;
    }

    public CollageStampObject getFocusedStamp() {
        StampObject focused = stampCtrl.getFocusedStamp();
        return focused instanceof CollageStampObject ? (CollageStampObject) focused : null;
    }

    public boolean isCollageStampFocused() {
        return getFocusedStamp() != null;
    }

    public CollageStampObject findStampObjByGeneratedTime(long generatedTime) {
        for (CollageStampObject stamp : getCollageStamps()) {
            if (stamp.generatedTime == generatedTime) {
                return stamp;
            }
        }
        return null;
    }

    /**
     * Makes a stamp for every photo of the collage that has none, drops the stamps of removed
     * photos and shows them all. ALL lays every stamp out again.
     */
    public void generateCollageStamps(SpreadAnimationType type) {
        List<String> paths = new ArrayList<String>(pathListController.getPathList());
        List<CollageStampObject> stamps = getCollageStamps();
        for (CollageStampObject stamp : stamps) {
            if (!paths.contains(stamp.getOriginalImagePath())) {
                removeStamp(stamp);
            }
        }
        stamps = getCollageStamps();
        List<String> existing = new ArrayList<String>();
        for (CollageStampObject stamp : stamps) {
            existing.add(stamp.getOriginalImagePath());
        }
        int index = 0;
        for (String path : paths) {
            if (type == SpreadAnimationType.ALL || !existing.contains(path)) {
                PointF center = getSpreadCenter(index, paths.size());
                CollageStampObject stamp = findStampByPath(path);
                if (stamp == null) {
                    stamp = createStamp(path, center);
                    if (stamp != null) {
                        stampCtrl.onAddStamp(stamp);
                    }
                } else {
                    stamp.move(new PointF(center.x - stamp.getCenterX(), center.y - stamp.getCenterY()), true);
                }
            } else {
                // a stamp restored before its photo was loaded gets the photo now
                CollageStampObject stamp = findStampByPath(path);
                if (stamp != null && stamp.stampImageView != null && stamp.stampImageView.getDrawable() == null && !stamp.isCropped()) {
                    stamp.setBitmap(imageLoaderWithCache.getBitmap(path));
                }
            }
            index++;
        }
        for (CollageStampObject stamp : getCollageStamps()) {
            // the photo is already in the view; only the hidden flag and visibility change
            stamp.isVisible = true;
            stamp.setStampImageViewVisibility(true);
        }
        updateCollageLayout();
    }

    private CollageStampObject findStampByPath(String path) {
        for (CollageStampObject stamp : getCollageStamps()) {
            if (path.equals(stamp.getOriginalImagePath())) {
                return stamp;
            }
        }
        return null;
    }

    /** Places are spread on a grid over the layout: 4 photos take the centers of a 2x2 grid. */
    PointF getSpreadCenter(int index, int count) {
        ViewGroup parent = layoutHolder.getParentLayout();
        int width = Math.max(1, parent.getWidth());
        int height = Math.max(1, parent.getHeight());
        int columns = (int) Math.ceil(Math.sqrt(Math.max(1, count)));
        int rows = (int) Math.ceil(count / (float) columns);
        int col = index % columns;
        int row = index / columns;
        return new PointF(width * (col + 0.5f) / columns, height * (row + 0.5f) / Math.max(1, rows));
    }

    private CollageStampObject createStamp(String path, PointF center) {
        Bitmap bitmap = imageLoaderWithCache.getBitmap(path);
        if (bitmap == null) {
            return null;
        }
        CollageStampSaveInstance info = makeSaveInstance(path, bitmap);
        return build(info, bitmap, new Point((int) center.x, (int) center.y));
    }

    private CollageStampSaveInstance makeSaveInstance(String path, Bitmap bitmap) {
        float scale = stampMaxSize / (float) Math.max(bitmap.getWidth(), bitmap.getHeight());
        CollageStampSaveInstance info = new CollageStampSaveInstance();
        info.stampItem = Stamp.valueOf(path, scale, bitmap.getWidth(), bitmap.getHeight());
        info.type = EditType.COLLAGE_LIST;
        info.imageUri = path;
        info.path = path;
        info.borderSize = collageModel.getFreeBorderMarginPixel(false);
        return info;
    }

    private CollageStampObject build(CollageStampSaveInstance info, Bitmap bitmap, Point coord) {
        CollageStampObject.Builder builder = new CollageStampObject.Builder(info, layoutHolder.getParentLayout(),
                stampCtrl.transformHandler.stampHandler, coord, collageModel);
        builder.bitmap(bitmap);
        builder.screenScaleMatrix(getScreenScaleMatrix());
        if (info.generatedTime != 0) {
            builder.setGeneratedTime(info.generatedTime);
        }
        return builder.build(false, false, false);
    }

    private void removeStamp(CollageStampObject stamp) {
        if (stampCtrl.getFocusedStamp() == stamp) {
            stampCtrl.setFocusStamp(null);
        }
        stamp.destroy();
        stampCtrl.stampList.remove(stamp);
    }

    public void hideAllCollageStamps() {
        if (getFocusedStamp() != null) {
            stampCtrl.setFocusStamp(null);
        }
        for (CollageStampObject stamp : getCollageStamps()) {
            stamp.hide(false, false);
        }
    }

    /** Applies the border size and colours of the free layout to every photo. */
    public void updateCollageLayout() {
        int borderSize = collageModel.getFreeBorderMarginPixel(false);
        for (CollageStampObject stamp : getCollageStamps()) {
            stamp.setBorderSize(borderSize);
        }
    }

    public void invalidateAllCollageStamp() {
        for (CollageStampObject stamp : getCollageStamps()) {
            stamp.collageStampImageView.invalidate();
        }
    }

    /** Deletes the file of the stamp's earlier crop, if it has one. */
    public void deleteCroppedBitampIfNecessary(CollageStampObject stamp) {
        if (stamp != null && stamp.isCropped()) {
            String croppedPath = stamp.getCroppedImagePath();
            if (croppedPath != null && croppedPath.length() > 0) {
                new File(croppedPath).delete();
            }
        }
    }

    /** Removes every collage photo stamp. */
    public void clear() {
        for (CollageStampObject stamp : getCollageStamps()) {
            removeStamp(stamp);
        }
    }

    /** Shows the cropped photo (border param's output file) in place of the stamp's photo. */
    public void replace(CollageStampObject stamp, BorderParam borderParam, PhotoStampEditParam photoStampEditParam) {
        if (stamp == null || borderParam == null || borderParam.outImageUri == null) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(borderParam.outImageUri.getPath());
        if (bitmap == null) {
            return;
        }
        String previous = stamp.isCropped() ? stamp.getCroppedImagePath() : null;
        stamp.setCropedPhoto(true, borderParam, photoStampEditParam);
        if (previous != null && previous.length() > 0 && !previous.equals(stamp.getCroppedImagePath())) {
            new File(previous).delete();
        }
        stamp.setBitmap(bitmap);
        stamp.updateStampFormForCollage(bitmap.getWidth(), bitmap.getHeight());
        stamp.prepareFramePaint();
    }

    /** Keeps the crops of the photos, which the stamp snapshots do not hold. */
    public void onSaveState(Bundle outState) {
        ArrayList<Bundle> list = new ArrayList<Bundle>();
        for (CollageStampObject stamp : getCollageStamps()) {
            if (stamp.isCropped()) {
                Bundle bundle = new Bundle();
                bundle.putLong(KEY_GENERATED_TIME, stamp.generatedTime);
                bundle.putParcelable(KEY_BORDER, stamp.collageStampImageView.cropBorderParam);
                bundle.putParcelable(KEY_EDIT, stamp.getPhotoStampEditParam());
                list.add(bundle);
            }
        }
        outState.putParcelableArrayList(PARAM_CROPPED_STAMPS, list);
    }

    public void onRestoreState(Bundle savedInstanceState) {
        ArrayList<Bundle> list = savedInstanceState.getParcelableArrayList(PARAM_CROPPED_STAMPS);
        if (list == null) {
            return;
        }
        for (Bundle bundle : list) {
            bundle.setClassLoader(BorderParam.class.getClassLoader());
            CollageStampObject stamp = findStampObjByGeneratedTime(bundle.getLong(KEY_GENERATED_TIME));
            BorderParam borderParam = bundle.getParcelable(KEY_BORDER);
            PhotoStampEditParam editParam = bundle.getParcelable(KEY_EDIT);
            replace(stamp, borderParam, editParam);
        }
    }

    @Override
    public StampSaveInstance obtainStampSaveInstance(StampObject stampObj) {
        if (stampObj instanceof CollageStampObject) {
            return new CollageStampSaveInstance((CollageStampObject) stampObj);
        }
        return super.obtainStampSaveInstance(stampObj);
    }

    @Override
    public StampObject restoreStampObject(StampSaveInstance info, Bundle savedInstanceState) {
        if (!(info instanceof CollageStampSaveInstance)) {
            return super.restoreStampObject(info, savedInstanceState);
        }
        CollageStampSaveInstance collageInfo = (CollageStampSaveInstance) info;
        Bitmap bitmap = imageLoaderWithCache.getBitmap(collageInfo.path);
        float[] pts = {info.centerX, info.centerY};
        getScreenScaleMatrix().mapPoints(pts);
        return build(collageInfo, bitmap, new Point((int) pts[0], (int) pts[1]));
    }

    @Override
    public void moveStamp(StampObject stampObj, PointF distance, Point touchPosition) {
        stampObj.move(distance, false);
        trashController.showTrashArea();
        trashController.changeTrashImage(trashController.isInTrashArea(touchPosition));
    }

    /**
     * The gesture ends here: the trash hides, the menus come back above the photos and no undo
     * entry is kept. A photo dropped on the trash is deleted by the collage controller once its
     * touch-up has made the photo the current one.
     */
    @Override
    public boolean onTransformEnd(EditType type) {
        boolean droppedOnTrash = trashController.trashContentView.isSelected();
        trashController.hideTrashArea();
        // the drag raised the photos; the menus go back above them
        stampCtrl.bringToFrontBottomLayout();
        StampObject focused = stampCtrl.getFocusedStamp();
        if (focused != null) {
            focused.onRotateEnd();
        }
        if (droppedOnTrash && focused instanceof CollageStampObject) {
            layoutHolder.getParentLayout().post(new Runnable() {
                @Override
                public void run() {
                    collageCtrl.onTapMenuDeletePhoto();
                }
            });
        }
        return true;
    }

    @Override
    public boolean preventAddStamp() {
        return true;
    }

    @Override
    public void setFocusStamp(StampObject stampObj, boolean changeGnb) {
        super.setFocusStamp(stampObj, false);
    }
}
