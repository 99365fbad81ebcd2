package jp.quatenex.linecamera.android.resource.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A serializable list, for handing a list to another activity.
 */
public class SimpleListContainer<T> implements Serializable {
	private final ArrayList<T> list;

	public SimpleListContainer(List<T> list) {
		this.list = new ArrayList<T>(list);
	}

	public List<T> getList() {
		return list;
	}

	private static final long serialVersionUID = 1L;
}
