package jp.quatenex.linecamera.android.common.model;

import java.io.Serializable;
import java.util.ArrayList;

import jp.quatenex.linecamera.android.edit.stamp.StampSaveInstance;

/**
 * The stamps on the photo, kept across a switch of edit screens, with the state last compared
 * for changes.
 */
public class StampStateData implements Serializable {
	private static final long serialVersionUID = 1L;

	public ArrayList<StampSaveInstance> savedStampList;
	public ArrayList<StampSaveInstance> prevStampInfoList;
}
