package jp.quatenex.linecamera.android.common.db.table;

/**
 * Tables of earlier schema versions that no current DAO reads. onUpgrade drops each of them (DROP
 * TABLE IF EXISTS), so a name here must never be one of the current tables.
 */
public class OldTables {
	public static final String[] tableNames = {
		"section",
		"stamp_history",
		"brush_history",
		"font",
	};

	private OldTables() {
	}
}
