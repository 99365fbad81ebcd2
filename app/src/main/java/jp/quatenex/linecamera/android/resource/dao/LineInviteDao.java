package jp.quatenex.linecamera.android.resource.dao;

import jp.quatenex.linecamera.android.common.db.DBLazyLoadable;

/**
 * DAO for line_invite. DBContainer.delete leaves its rows in place.
 */
public class LineInviteDao extends BaseDao {

	public LineInviteDao(DBLazyLoadable dbLazyLoadable) {
		super(dbLazyLoadable);
	}
}
