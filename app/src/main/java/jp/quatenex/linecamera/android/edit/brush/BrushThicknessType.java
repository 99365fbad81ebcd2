package jp.quatenex.linecamera.android.edit.brush;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecamera.android.R;

/**
 * Which thickness row the brush shows: the plain brush, the dashed-line brush (thinner steps so
 * the dashes stay visible) or the eraser. Each row has one button per BrushThickness.
 */
public enum BrushThicknessType {
    NORMAL(new int[]{R.id.brush_thickness_btn_1, R.id.brush_thickness_btn_2, R.id.brush_thickness_btn_3,
            R.id.brush_thickness_btn_4, R.id.brush_thickness_btn_5}, new int[]{6, 12, 18, 30, 48}),
    DASH(new int[]{R.id.brush_thickness_btn_1, R.id.brush_thickness_btn_2, R.id.brush_thickness_btn_3,
            R.id.brush_thickness_btn_4, R.id.brush_thickness_btn_5}, new int[]{4, 8, 12, 18, 24}),
    ERASER(new int[]{R.id.brush_eraser_thickness_btn_1, R.id.brush_eraser_thickness_btn_2, R.id.brush_eraser_thickness_btn_3,
            R.id.brush_eraser_thickness_btn_4, R.id.brush_eraser_thickness_btn_5}, new int[]{12, 24, 36, 60, 96});

    /** One thickness button: its view and the thickness it stands for. */
    public static class ThicknessInfo {
        public final int viewId;
        public final BrushThickness thickness;

        ThicknessInfo(int viewId, BrushThickness thickness) {
            this.viewId = viewId;
            this.thickness = thickness;
        }
    }

    private final int[] viewIds;
    final int[] pixels;

    BrushThicknessType(int[] viewIds, int[] pixels) {
        this.viewIds = viewIds;
        this.pixels = pixels;
    }

    public List<ThicknessInfo> getThicknessInfoList() {
        List<ThicknessInfo> list = new ArrayList<ThicknessInfo>();
        BrushThickness[] values = BrushThickness.values();
        for (int i = 0; i < values.length; i++) {
            list.add(new ThicknessInfo(viewIds[i], values[i]));
        }
        return list;
    }
}
