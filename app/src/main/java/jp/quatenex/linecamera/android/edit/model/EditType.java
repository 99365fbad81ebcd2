package jp.quatenex.linecamera.android.edit.model;

import android.view.View;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.attribute.ViewFindableById;
import jp.quatenex.linecamera.android.common.helper.AnimationHelper;
import jp.quatenex.linecamera.android.common.model.NewMarkType;

/**
 * The tabs of the edit and beauty screens. Each names its menu-bar button (btnId), its bottom
 * layout (viewId) and the stub that layout is inflated from (viewStubId, 0 when it is part of the
 * screen's layout), and the area code its statistics go under. The tabs with a menu-bar button
 * come first: EditUIChanger stops at the first type whose btnId is 0 (NONE); the beauty tabs after
 * it name their buttons in the beauty screen's menu bar.
 */
public enum EditType {
	FILTER(R.id.filter_btn, R.id.edit_filter_layout, 0, 0, "cmr_flt"),
	FILTER_FX2(R.id.filter_fx2_btn, R.id.edit_fx2_layout_inflated_id, R.id.edit_fx2_layout_stub, 0, "cmr_vof"),
	TRANSFORM(R.id.transform_btn, R.id.edit_transform_layout_inflated_id, R.id.edit_transform_layout_stub, 0, "cmr_crp"),
	FRAME(R.id.frame_btn, R.id.edit_frame_layout_inflated_id, R.id.edit_frame_layout_stub, 0, "cmr_frm"),
	STAMP(R.id.stamp_btn, R.id.deco_stamp_bottom_btn_layout_inflated_id, R.id.deco_stamp_bottom_btn_layout_stub, 0, "cmr_stp"),
	BRUSH(R.id.brush_btn, R.id.deco_brush_bottom_btn_layout, R.id.deco_brush_bottom_btn_layout_stub, 0, "cmr_brs"),
	TEXT(R.id.text_btn, R.id.deco_stamp_bottom_btn_layout_inflated_id, R.id.deco_stamp_bottom_btn_layout_stub, 0, "cmr_txt"),
	WATERMARK(R.id.watermark_btn, R.id.edit_watermark_layout_inflated_id, R.id.edit_watermark_layout_stub, 0, "cmr_wmk"),
	BEAUTY(R.id.beauty_btn, R.id.edit_beauty_layout, 0, 0, "cmr_bty"),
	COLLAGE_LIST(R.id.collage_layout_btn, R.id.edit_collage_list_layout_inflated_id, R.id.edit_collage_list_layout_stub, 0, "cmr_cll"),
	COLLAGE_DETAIL(R.id.collage_detail_btn, R.id.edit_collage_detail_layout_inflated_id, R.id.edit_collage_detail_layout_stub, 0, "cmr_cld"),
	NONE(0, 0, 0, 0, ""),
	BEAUTY_SKIN(R.id.beauty_skin_btn, R.id.beauty_skin_layout_inflated_id, R.id.beauty_skin_layout_stub, R.id.beauty_skin_btn_layout, "cmr_bsk"),
	BEAUTY_FACE(R.id.beauty_face_btn, R.id.beauty_face_layout_inflated_id, R.id.beauty_face_layout_stub, R.id.beauty_face_btn_layout, "cmr_bfc"),
	BEAUTY_EYES(R.id.beauty_eyes_btn, R.id.beauty_eyes_layout_inflated_id, R.id.beauty_eyes_layout_stub, R.id.beauty_eyes_btn_layout, "cmr_bey"),
	BEAUTY_COLOR(R.id.beauty_color_btn, R.id.beauty_color_layout_inflated_id, R.id.beauty_color_layout_stub, R.id.beauty_color_btn_layout, "cmr_bcl"),
	BEAUTY_TOUCH_SHAPE(R.id.beauty_touch_shape_btn, R.id.beauty_touch_shape_layout_inflated_id, R.id.beauty_touch_shape_layout_stub, R.id.beauty_touch_shape_btn_layout, "cmr_bts"),
	BEAUTY_TOUCH_SKIN(R.id.beauty_touch_skin_btn, R.id.beauty_touch_skin_layout_inflated_id, R.id.beauty_touch_skin_layout_stub, R.id.beauty_touch_skin_btn_layout, "cmr_btk");

	public final int btnId;
	public final int viewId;
	public final int viewStubId;
	/** The beauty tab's button layout (0 for the edit tabs). */
	public final int btnLayoutId;
	public final String nStatAreaCode;

	private EditType(int btnId, int viewId, int viewStubId, int btnLayoutId, String nStatAreaCode) {
		this.btnId = btnId;
		this.viewId = viewId;
		this.viewStubId = viewStubId;
		this.btnLayoutId = btnLayoutId;
		this.nStatAreaCode = nStatAreaCode;
	}

	public boolean isFilter() {
		return this == FILTER || this == FILTER_FX2;
	}

	public boolean isCollageType() {
		return this == COLLAGE_LIST || this == COLLAGE_DETAIL;
	}

	/** The tabs whose long press (or compare button) shows the unedited photo. */
	public boolean ableToSeeOriginal() {
		return this == FILTER || this == FILTER_FX2;
	}

	/** The tabs that show the zoom buttons over the photo. */
	public boolean hasDecoZoomBtnLayout() {
		return this == STAMP || this == TEXT || this == BRUSH;
	}

	public boolean isBeautyType() {
		return this == BEAUTY_SKIN || this == BEAUTY_FACE || this == BEAUTY_EYES || this == BEAUTY_COLOR
				|| this == BEAUTY_TOUCH_SHAPE || this == BEAUTY_TOUCH_SKIN;
	}

	/** Shows this tab's bottom layout, sliding it in sideways when animated. */
	public void activateUIWithHorizontalityAni(ViewFindableById owner, boolean withAnimation, boolean reverse) {
		View view = owner.findViewById(viewId);
		if (view == null) {
			return;
		}
		if (withAnimation) {
			AnimationHelper.switchHorizontalityAnimation(view, true, reverse, null);
		}
		view.setVisibility(View.VISIBLE);
	}

	/** Hides this tab's bottom layout, sliding it out sideways when animated. */
	public void deactivateUIWithHorizontalityAni(ViewFindableById owner, boolean withAnimation, boolean reverse) {
		View view = owner.findViewById(viewId);
		if (view == null) {
			return;
		}
		if (withAnimation) {
			AnimationHelper.switchHorizontalityAnimation(view, false, reverse, null);
		}
		view.setVisibility(View.INVISIBLE);
	}

	/** The edit tab a new mark belongs to; NONE for marks outside the editor. */
	public static EditType getDecoTypeFromNewMarkType(NewMarkType newMarkType) {
		switch (newMarkType) {
		case STAMP:
			return STAMP;
		case FRAME:
			return FRAME;
		case FILTER:
			return FILTER;
		case BRUSH:
			return BRUSH;
		case TEXT:
			return TEXT;
		case WATERMARK:
			return WATERMARK;
		case BEAUTY:
			return BEAUTY;
		default:
			return NONE;
		}
	}
}
