package utils.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.BeanUtils;

/**
 * Copies beans into other classes by property name.
 */
public class BeanMapper {

	/**
	 * A new destinationClass instance for each source element, with the properties of the same
	 * names copied.
	 */
	public static <S, T> List<T> mapList(Collection<S> sourceList, Class<S> sourceClass, Class<T> destinationClass) {
		List<T> destinationList = new ArrayList<T>();
		for (S source : sourceList) {
			T destination = BeanUtils.instantiateClass(destinationClass);
			BeanUtils.copyProperties(source, destination);
			destinationList.add(destination);
		}
		return destinationList;
	}
}
