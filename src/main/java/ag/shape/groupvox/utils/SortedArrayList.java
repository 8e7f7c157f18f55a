package ag.shape.groupvox.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

/**
 * A list kept sorted by its comparator. add puts an item after the items that compare equal to
 * it, so equal items keep their insertion order. Items changed in place are put back in order by
 * sort().
 */
public class SortedArrayList<T> extends ArrayList<T> {
    private static final long serialVersionUID = 1L;

    private final Comparator<T> mComparator;

    public SortedArrayList(Comparator<T> comparator) {
        mComparator = comparator;
    }

    @Override
    public boolean add(T item) {
        // binary search for the first position whose item is greater than the new one
        int low = 0;
        int high = size();
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (mComparator.compare(get(mid), item) <= 0) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        super.add(low, item);
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends T> items) {
        boolean changed = super.addAll(items);
        sort();
        return changed;
    }

    public void sort() {
        super.sort(mComparator);
    }
}
