package jp.quatenex.linecamera.android.common.helper.newmark;

import android.app.Activity;

import jp.quatenex.linecamera.android.common.helper.NewMarkHelper;
import jp.quatenex.linecamera.android.common.model.NewMarkType;
import jp.quatenex.linecamera.android.edit.helper.EditUIChanger;

/**
 * Keeps the new marks of the edit screen's bottom menu (GNB) buttons in step with the new mark
 * store: refreshed on resume and whenever the store changes, until released.
 */
public class GnbNewMarkUpdater implements NewMarkHelper.OnNewMarkUpdated {

	static final NewMarkType[] GNB_TYPES = {
			NewMarkType.STAMP, NewMarkType.FRAME, NewMarkType.FILTER, NewMarkType.BRUSH, NewMarkType.TEXT };

	private final Activity owner;

	public GnbNewMarkUpdater(Activity owner) {
		this.owner = owner;
		NewMarkHelper.instance().registerListener(this);
	}

	public void updateNewMarkAtOnResume() {
		update();
	}

	@Override
	public void onNewMarkUpdated() {
		update();
	}

	private void update() {
		NewMarkHelper helper = NewMarkHelper.instance();
		for (NewMarkType type : GNB_TYPES) {
			EditUIChanger.setGnbNewMarkEnable(owner, type, helper.isNewMarkVisible(type));
		}
	}

	public void release() {
		NewMarkHelper.instance().unregisterListener(this);
	}
}
