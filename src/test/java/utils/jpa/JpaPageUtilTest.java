/*
 * Checks JpaPageUtil's page helpers. convertPage copies each element into the target class by
 * property name and keeps the page number, size, sort and total. getPage wraps a list with the
 * paging of another page, and when given nulls it returns an empty page.
 */
package utils.jpa;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

import utils.sql.BaseDomain;
import utils.sql.Item;

public class JpaPageUtilTest {
	/**
	 * This is page index 1 with size 2, sorted by name, with 7 rows in total; each item's third
	 * constructor argument ends up as its isDelete value.
	 */
	private final Page<Item> itemPage = new PageImpl<>(Arrays.asList(new Item("a", 1, true), new Item("b", 2, false)),
			PageRequest.of(1, 2, Sort.by("name")), 7);

	@Test
	public void convertPageMapsTheContentAndKeepsThePaging() {
		Page<BaseDomain> page = JpaPageUtil.convertPage(itemPage, Item.class, BaseDomain.class);
		assertEquals(BaseDomain.class, page.getContent().get(0).getClass());
		// The copied isDelete follows each source item's third argument, true then false.
		assertEquals(true, page.getContent().get(0).getIsDelete());
		assertEquals(false, page.getContent().get(1).getIsDelete());
		assertEquals(1, page.getNumber());
		assertEquals(2, page.getSize());
		assertEquals(Sort.by("name"), page.getSort());
		assertEquals(7, page.getTotalElements());
	}

	@Test
	public void getPageWrapsAListWithOrWithoutPaging() {
		Page<String> paged = JpaPageUtil.getPage(Arrays.asList("x"), itemPage);
		assertEquals(Arrays.asList("x"), paged.getContent());
		assertEquals(1, paged.getNumber());
		assertEquals(7, paged.getTotalElements());

		// A null list and a null page give an empty page with a total of 0.
		Page<String> plain = JpaPageUtil.getPage(null, null);
		assertEquals(Collections.emptyList(), plain.getContent());
		assertEquals(0, plain.getTotalElements());
	}
}
