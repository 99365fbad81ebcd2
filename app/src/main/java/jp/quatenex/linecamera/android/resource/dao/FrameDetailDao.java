/*
 * BHSTProperties kept per frame file name, read back as one map or cleared.
 */
package jp.quatenex.linecamera.android.resource.dao;

import java.util.Map;

import jp.quatenex.linecamera.android.edit.model.BHSTProperties;

public interface FrameDetailDao {
	void update(String fname, BHSTProperties detail);

	Map<String, BHSTProperties> getMap();

	void delete();
}
