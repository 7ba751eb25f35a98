/*
 * Null-safe emptiness check for collections that hands the work to Lang.isEmpty, so null and empty
 * both give true.
 */
package utils.collection;

import java.util.Collection;

import utils.Lang;

public class CollectionUtil {

	public static boolean isEmpty(Collection<?> collection) {
		return Lang.isEmpty(collection);
	}
}
