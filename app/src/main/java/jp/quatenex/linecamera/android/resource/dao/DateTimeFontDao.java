/*
 * Exposes only a delete of every date-time font row.
 */
package jp.quatenex.linecamera.android.resource.dao;

public interface DateTimeFontDao {
	void delete();
}
