/*
 * Lists one button per Fx2EditType in enum order and highlights each effect the given Fx2Model
 * marks as edited. update recomputes one flag per type and redraws the list. onBindViewHolder
 * indexes the enum by adapter position, so positions and ordinals line up.
 */
package jp.quatenex.linecamera.android.edit.fx;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.quatenex.linecamera.android.R;
import jp.quatenex.linecamera.android.common.skin.Option;
import jp.quatenex.linecamera.android.common.skin.ResType;
import jp.quatenex.linecamera.android.common.skin.StyleGuide;
import jp.quatenex.linecamera.android.edit.fx.model.Fx2EditType;
import jp.quatenex.linecamera.android.edit.fx.model.Fx2Model;
import jp.quatenex.linecamera.android.edit.fx.model.Fx2Type;

public class Fx2EditAdapter extends RecyclerView.Adapter<Fx2EditAdapter.Fx2ViewHolder> {

	/**
	 * Indexed by enum ordinal; every entry stays false until update is first called.
	 */
	private boolean[] selected = new boolean[Fx2EditType.values().length];
	
	public void update(Fx2Model model) {
		for (Fx2EditType fx2Type : Fx2EditType.values()) {
			if (fx2Type == Fx2EditType.BRIGHTNESS_CONTRAST) {
				// The combined row is highlighted when either brightness or contrast is edited.
				selected[fx2Type.ordinal()] = model.isEdited(Fx2Type.BRIGHTNESS) || model.isEdited(Fx2Type.CONTRAST);
			} else {
				selected[fx2Type.ordinal()] = model.isEdited(fx2Type.getFx2Type());
			}
		}
		
		notifyDataSetChanged();
	}
	
	public static class Fx2ViewHolder extends RecyclerView.ViewHolder {

		public View root;
		public ImageView imageView;
		public TextView textview;

		public Fx2ViewHolder(View itemView) {
			super(itemView);
			root = itemView;
			imageView = (ImageView) itemView.findViewById(R.id.fx2_item_image);
			textview = (TextView) itemView.findViewById(R.id.fx2_item_title);
		}
	}

	@Override
	public Fx2ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_item_button_fx2, parent, false);

		return new Fx2ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(Fx2ViewHolder holder, int position) {
		Fx2EditType editType = Fx2EditType.values()[position];

		holder.imageView.setImageResource(editType.getIconRes());

		holder.textview.setText(editType.getTitleRes());
		
		// Only types that report needToSkinApply get their icon tinted; the title text is always
		// tinted.
		if (editType.needToSkinApply()) {
			ResType.IMAGE.apply(holder.imageView, Option.DEEPCOPY, StyleGuide.SELECTABLE_FG);
		}
		
		ResType.TEXT.apply(holder.textview, Option.DEEPCOPY, StyleGuide.SELECTABLE_FG);
		
		// Indexing by position works because the position equals the type's ordinal.
		holder.itemView.setSelected(selected[position]);
	}

	@Override
	public int getItemCount() {
		return Fx2EditType.values().length;
	}
}
