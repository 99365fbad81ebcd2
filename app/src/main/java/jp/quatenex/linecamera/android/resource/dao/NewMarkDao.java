/*
 * Declares storage for items that still show their new mark, each keyed by the pair of id and
 * type. NewMarkInfo is the value that is read and written, and its equality lets callers compare
 * stored sets of marks.
 */
package jp.quatenex.linecamera.android.resource.dao;

import java.util.List;

import jp.quatenex.linecamera.android.common.model.NewMarkType;

public interface NewMarkDao {

	/**
	 * One item that still shows its new mark. Equal when id and type are equal.
	 */
	class NewMarkInfo {
		public final long id;
		public final NewMarkType type;

		public NewMarkInfo(long id, NewMarkType type) {
			this.id = id;
			this.type = type;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof NewMarkInfo)) {
				return false;
			}
			NewMarkInfo that = (NewMarkInfo) o;
			return id == that.id && type == that.type;
		}

		@Override
		public int hashCode() {
			// Folds the long id into an int the way Long.hashCode does, then mixes in the type, so
			// equal pairs hash alike; for id 5 the id part is 5, giving 155 plus the type's hash.
			return 31 * (int) (id ^ (id >>> 32)) + (type == null ? 0 : type.hashCode());
		}

		@Override
		public String toString() {
			return "NewMarkInfo " + type + ", " + id;
		}
	}

	List<NewMarkInfo> getList();

	void insert(List<NewMarkInfo> list);

	void delete(List<NewMarkInfo> list);

	void delete();
}
