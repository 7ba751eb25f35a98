/*
 * Builds SerialPageImpl pages, either by mapping a page's content to another class with BeanMapper
 * or by wrapping a given list. The page number, size, sort and total are copied from the source
 * page. Content that CollectionUtil reports empty is replaced by a new empty list.
 */
package utils.jpa;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;

import utils.collection.CollectionUtil;
import utils.data.BeanMapper;

public class JpaPageUtil {

	public static <S, T> Page<T> convertPage(Page<S> orgPage, Class<S> sourceClass, Class<T> destinationClass) {
		return new SerialPageImpl<T>(
				CollectionUtil.isEmpty(orgPage.getContent()) ? new ArrayList<T>() : BeanMapper.mapList(orgPage.getContent(), sourceClass, destinationClass),
				new PageRequest(orgPage.getNumber(), orgPage.getSize(), orgPage.getSort()), orgPage.getTotalElements());
	}

	public static <T> Page<T> getPage(List<T> content, Page orgPage) {
		// Without a source page, the list is wrapped with no paging data through the
		// single-argument overload.
		if (orgPage == null) {
			return getPage(content);
		}
		return new SerialPageImpl<T>(
				CollectionUtil.isEmpty(content) ? new ArrayList<T>() : content,
				new PageRequest(orgPage.getNumber(), orgPage.getSize(), orgPage.getSort()), orgPage.getTotalElements());
	}

	public static <T> Page<T> getPage(List<T> content) {
		return new SerialPageImpl<T>(
				CollectionUtil.isEmpty(content) ? new ArrayList<T>() : content);
	}

}
