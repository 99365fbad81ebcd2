package jp.quatenex.linecamera.android.resource.dao;

public interface KeyValueDao {
	void put(String key, String value);

	/** Null when the key has no row. */
	String get(String key);
}
