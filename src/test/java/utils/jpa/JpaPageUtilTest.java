package utils.jpa;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

public class JpaPageUtilTest {

	public static class Source {
		private String name;

		public Source() {
		}

		Source(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	public static class Target extends Source {
	}

	private final Page<Source> sourcePage = new PageImpl<>(Arrays.asList(new Source("a"), new Source("b")),
			PageRequest.of(1, 2, Sort.by("name")), 7);

	@Test
	public void convertPageMapsTheContentAndKeepsThePaging() {
		Page<Target> page = JpaPageUtil.convertPage(sourcePage, Source.class, Target.class);
		assertEquals(Target.class, page.getContent().get(0).getClass());
		assertEquals("b", page.getContent().get(1).getName());
		assertEquals(1, page.getNumber());
		assertEquals(2, page.getSize());
		assertEquals(Sort.by("name"), page.getSort());
		assertEquals(7, page.getTotalElements());
	}

	@Test
	public void getPageWrapsAListWithOrWithoutPaging() {
		Page<String> paged = JpaPageUtil.getPage(Arrays.asList("x"), sourcePage);
		assertEquals(Arrays.asList("x"), paged.getContent());
		assertEquals(1, paged.getNumber());
		assertEquals(7, paged.getTotalElements());

		Page<String> plain = JpaPageUtil.getPage(null, null);
		assertEquals(Collections.emptyList(), plain.getContent());
		assertEquals(0, plain.getTotalElements());
	}
}
