/*
 * Holds a view id, a ResType, an Option and guides so the styling can be replayed later. apply
 * looks the view up through whichever ViewFindableById it receives and passes it to the ResType;
 * the one-guide constructor uses Option.DEFAULT.
 */
package jp.quatenex.linecamera.android.common.skin;

import android.view.View;

import jp.quatenex.linecamera.android.common.attribute.ViewFindableById;

public class ResourceItem {

	int resId;
	ResType resType;
	StyleGuide[] guides;
	Option option;

	public ResourceItem(int resId, ResType resType, StyleGuide guide) {
		this(resId, resType, Option.DEFAULT, guide);
	}

	public ResourceItem(int resId, ResType resType, Option option, StyleGuide... guides) {
		this.resId = resId;
		this.resType = resType;
		this.guides = guides;
		this.option = option;
	}

	public void apply(ViewFindableById findableById) {
		View v = findableById.findViewById(resId);
		resType.apply(v, option, guides);
	}

}
