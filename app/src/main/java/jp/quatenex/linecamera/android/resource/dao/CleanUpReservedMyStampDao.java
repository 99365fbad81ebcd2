/*
 * A list of names: add one or many, read all, clear all.
 */
package jp.quatenex.linecamera.android.resource.dao;

import java.util.List;

public interface CleanUpReservedMyStampDao {
	void insert(String name);

	void insert(List<String> names);

	List<String> getList();

	void delete();
}
