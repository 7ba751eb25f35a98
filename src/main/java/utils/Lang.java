package utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.BeanWrapperImpl;

/**
 * Small helpers used across the utils packages.
 */
public class Lang {

	/**
	 * True for null, an empty string, an empty collection or map, and an empty array.
	 */
	public static boolean isEmpty(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof CharSequence) {
			return ((CharSequence) obj).length() == 0;
		}
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
		}
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		if (obj.getClass().isArray()) {
			return Array.getLength(obj) == 0;
		}
		return false;
	}

	/**
	 * A map that keeps only the newest maxSize entries, dropping the eldest on insert.
	 */
	public static <K, V> Map<K, V> newLRUMap(int maxSize) {
		return new LRUMap<K, V>(maxSize);
	}

	/**
	 * The first bean whose property equals value, else null.
	 */
	public static <T> T findInBeanList(T[] beans, String propertyName, Object value) {
		for (T bean : beans) {
			if (value.equals(new BeanWrapperImpl(bean).getPropertyValue(propertyName))) {
				return bean;
			}
		}
		return null;
	}

	private static class LRUMap<K, V> extends LinkedHashMap<K, V> {
		private static final long serialVersionUID = 1L;
		private final int maxSize;

		LRUMap(int maxSize) {
			this.maxSize = maxSize;
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
			return size() > maxSize;
		}
	}
}
