package jp.quatenex.linecamera.android.resource.dao;

import jp.quatenex.linecamera.android.common.db.DBLazyLoadable;
import jp.quatenex.linecamera.android.common.db.table.DateTimeFontTable;

/**
 * DAO for date_font, the date-time font settings of date stamps.
 */
public class DateTimeFontDaoImpl extends BaseDao implements DateTimeFontDao {

	public DateTimeFontDaoImpl(DBLazyLoadable dbLazyLoadable) {
		super(dbLazyLoadable);
	}

	@Override
	public void delete() {
		doLazyLoad();
		getDB().delete(DateTimeFontTable.TABLE_NAME, null, null);
	}
}
