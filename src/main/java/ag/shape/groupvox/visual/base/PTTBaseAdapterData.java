/*
 * Holds the item list behind an adapter. The constructor picks a SortedArrayList when a comparator
 * is given and a plain ArrayList otherwise, and every accessor then works on that one private
 * list. Subclasses call reOrderList to re-sort it after items change in place.
 */
package ag.shape.groupvox.visual.base;

import ag.shape.groupvox.utils.SortedArrayList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public abstract class PTTBaseAdapterData<T> {
	private final List<T> mItems;

	public PTTBaseAdapterData(Comparator<T> comparator) {
		if (comparator != null) {
			mItems = new SortedArrayList<T>(comparator);
		} else {
			mItems = new ArrayList<T>();
		}
	}

	public void addItem(T item) {
		mItems.add(item);
	}
	
	public void fillItems(List<T> items) {
		clearItems();
		mItems.addAll(items);
	}
	
	public int getItemsCount() {
		return mItems.size();
	}

	public T getItem(int position) {
		// Out-of-range positions return null instead of throwing; with three items, position 3 or
		// -1 gives null.
		return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
	}

	public T getLastItem() {
		int size = getItemsCount();
		return size > 0 ? mItems.get(size - 1) : null;
	}
	
	public int indexOfItem(T object) {
		return mItems.indexOf(object);
	}
	
	public Iterator<T> itemsIterator() {
		return mItems.iterator();
	}
	
	public boolean removeItem(T item) {
		return mItems.remove(item);
	}

	public void clearItems() {
		mItems.clear();
	}

	protected void reOrderList() {
		if (mItems instanceof SortedArrayList<?>) {
			((SortedArrayList<T>) mItems).sort();
		}
	}
}
