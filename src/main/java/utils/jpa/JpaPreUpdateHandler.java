/*
 * Guards save calls by rejecting detached entities. An object whose declared id field is set but
 * that the given EntityManager does not manage causes a RuntimeException. For an Iterable
 * argument, only the first element is checked.
 */
package utils.jpa;

import java.lang.reflect.Field;
import java.util.Iterator;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JpaPreUpdateHandler {

	public static Logger logger = LoggerFactory.getLogger(JpaPreUpdateHandler.class);

	/**
	 * 普通save操作判断
	 * 
	 * @param o
	 *            实体对象
	 * @param entityManager
	 *            jpa提供
	 */
	public static void handlePrePersistentObject(Object o, EntityManager entityManager) {
		if (o == null) {
			return;
		}
		Class<?> clazz = o.getClass();
		if (o instanceof Iterable<?>) {
			Iterator<Object> iterator = (Iterator<Object>) ((Iterable<?>) o).iterator();
			if (iterator.hasNext()) {
				Object next = iterator.next();
				isPersistent(next, next.getClass(), entityManager);
			}
		} else {
			isPersistent(o, clazz, entityManager);
		}
	}

	private static void isPersistent(Object o, Class<?> clazz, EntityManager entityManager) {
		if (o == null) {
			return;
		}
		try {
			// The id field is looked up on the exact runtime class only, so an id declared in a
			// superclass raises NoSuchFieldException, which is wrapped below.
			Field field = clazz.getDeclaredField("id");
			field.setAccessible(true);
			Object id = field.get(o);
			// 已有id但不受EntityManager管理的对象为游离态
			if (!isNew(id) && !entityManager.contains(o)) {
				logger.error("出错对象 error Object {} is not a persistent object,cannot update in this way==============", o);
				throw new RuntimeException("对象为游离状态对象，不能使用save，saveAndFlush方法更新，save，saveAndFlush方法只能用于持久态对象");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Only a null id counts as new, so a primitive id of zero is boxed and treated as already
	 * assigned.
	 */
	private static boolean isNew(Object id) {
		return null == id;
	}
}
