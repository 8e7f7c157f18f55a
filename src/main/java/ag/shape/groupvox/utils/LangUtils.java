/*
 * Subtracts one list from another, returning a new list except in the null cases.
 */
package ag.shape.groupvox.utils;

import java.util.ArrayList;
import java.util.List;

public class LangUtils<T> {

	public static <T> List<T> subtract(List<T> list1, List<T> list2) {
		if (list1 == null)
			return null;
		if (list2 == null)
			return list1;

		// Each element of list2 removes only one equal element, e.g. [a, a, b] minus [a] gives [a,
		// b].
		List<T> result = new ArrayList<T>(list1);
		for (T aList2 : list2) {
			result.remove(aList2);
		}
		return result;
	}
}
