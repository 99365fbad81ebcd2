package jp.quatenex.linecamera.android.edit.beauty;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Undo history made of steps. Each step adds zero or more items; the current position is a step
 * index (0 is the first step). Undo and redo move the position; adding a step after an undo drops
 * the steps after the position. Only moveCapacity steps can be undone: when more are added, the
 * oldest two steps are joined into one, so their items stay in getCurrentList() but can no longer
 * be undone separately.
 */
public abstract class HistoryList<T> implements Parcelable {
	protected final List<T> items = new ArrayList<T>();
	/** Number of items through each step: step i holds items [stepEnds[i-1], stepEnds[i]). */
	private final List<Integer> stepEnds = new ArrayList<Integer>();
	private final int moveCapacity;
	private int position = -1;

	public HistoryList(int moveCapacity) {
		this.moveCapacity = moveCapacity;
	}

	/** Reads the state written by writeToParcel; the subclass reads the items after it. */
	protected HistoryList(Parcel in) {
		moveCapacity = in.readInt();
		position = in.readInt();
		for (int end : in.createIntArray()) {
			stepEnds.add(end);
		}
	}

	public void add(T item) {
		List<T> step = new ArrayList<T>(1);
		step.add(item);
		addStep(step);
	}

	/** Adds one step holding the given items; null adds an empty step. */
	protected void addStep(Collection<? extends T> stepItems) {
		while (stepEnds.size() > position + 1) {
			stepEnds.remove(stepEnds.size() - 1);
		}
		int end = position < 0 ? 0 : stepEnds.get(position);
		while (items.size() > end) {
			items.remove(items.size() - 1);
		}
		if (stepItems != null) {
			items.addAll(stepItems);
		}
		stepEnds.add(items.size());
		position = stepEnds.size() - 1;
		if (position > moveCapacity) {
			stepEnds.remove(0);
			position--;
		}
	}

	/** Moves the position by diff steps (negative is undo), kept within the history. */
	public void move(int diff) {
		position = Math.max(0, Math.min(stepEnds.size() - 1, position + diff));
	}

	public void moveToFirst() {
		position = stepEnds.isEmpty() ? -1 : 0;
	}

	public int getCurrentPosition() {
		return position;
	}

	/** Steps that can be undone. */
	public int getPrevSize() {
		return Math.max(0, position);
	}

	/** Steps that can be redone. */
	public int getNextSize() {
		return stepEnds.size() - 1 - position;
	}

	/** Number of steps. */
	public int size() {
		return stepEnds.size();
	}

	/** The last item up to the current position. */
	public T getCurrentItem() {
		return items.get(stepEnds.get(position) - 1);
	}

	/** Every item up to the current position, oldest first. */
	public List<T> getCurrentList() {
		int end = position < 0 ? 0 : stepEnds.get(position);
		return new ArrayList<T>(items.subList(0, end));
	}

	public void reset() {
		items.clear();
		stepEnds.clear();
		position = -1;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(moveCapacity);
		out.writeInt(position);
		int[] ends = new int[stepEnds.size()];
		for (int i = 0; i < ends.length; i++) {
			ends[i] = stepEnds.get(i);
		}
		out.writeIntArray(ends);
	}
}
