/*
 * Keeps the item list behind a list adapter, either ordered by a comparator through
 * SortedArrayList or in plain insertion order when no comparator is given. Callers add, remove,
 * look up and iterate items. Lookups by position return null for an index out of range instead of
 * throwing. reOrderList re-sorts only the comparator-backed variant.
 */
package ag.shape.groupvox.base.visual.base;

import ag.shape.groupvox.base.utils.SortedArrayList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public abstract class PTTBaseAdapterData<T>{
    private final List<T> mItems;

    /**
     * A null comparator gives an unsorted ArrayList, so items stay in the order they were added.
     */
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
        // Out of range yields null: with 3 items, positions -1 and 3 both return null and position
        // 2 returns the last item.
        return (position >= 0 && position < mItems.size())? mItems.get(position) : null;
    }

    public T getLastItem() {
        final int size = getItemsCount();
        return (size > 0)? mItems.get(size - 1) : null;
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

    protected void addItemsList(List<T> items) {
        mItems.addAll(items);
    }

    /**
     * Has no effect on the plain ArrayList variant.
     */
    protected void reOrderList() {
        if (mItems instanceof SortedArrayList) {
            ((SortedArrayList<T>) mItems).sort();
        }
    }

    /**
     * The returned list is a new ArrayList, so adding or removing entries on it leaves mItems
     * unchanged.
     */
    protected List<T> getItemsCopy() {
        return new ArrayList<T>(mItems);
    }
}
