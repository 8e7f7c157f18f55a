/*
 * Removes, per element of list2, one matching occurrence from a copy of list1, keeping order. A
 * null list1 gives null, and a null list2 returns list1 itself.
 */
package ag.shape.groupvox.base.utils;

import java.util.ArrayList;
import java.util.List;

public class LangUtils<T>
{
	public static <T> List<T> subtract(List<T> list1, List<T> list2)
	{
		if (list1 == null)
		{
			return null;
		}

		if (list2 == null)
		{
			return list1;
		}

		List<T> result = new ArrayList<T>(list1);

		for (T c2 : list2)
		{
			// For example, [a,b,a] minus [a] gives [b,a].
			result.remove(c2);
		}

		return result;
	}
}
