package jp.quatenex.linecamera.android.resource.dao;

import jp.quatenex.linecamera.android.common.db.DBLazyLoadable;
import jp.quatenex.linecamera.android.common.db.table.ExternalLinkedAppTable;

/**
 * DAO for the apps that linked photo stamps into this one.
 */
public class ExternalLinkedAppDao extends BaseDao {

	public ExternalLinkedAppDao(DBLazyLoadable dbLazyLoadable) {
		super(dbLazyLoadable);
	}

	public void delete() {
		doLazyLoad();
		getDB().delete(ExternalLinkedAppTable.TABLE_NAME, null, null);
	}
}
