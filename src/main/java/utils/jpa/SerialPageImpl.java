/*
 * A serializable Spring Data PageImpl: it adds only a serialVersionUID, and both constructors pass
 * their arguments straight to PageImpl.
 */
package utils.jpa;

import java.util.List;

import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;

/**
 * The page JpaPageUtil returns.
 */
public class SerialPageImpl<T> extends PageImpl<T> {
	private static final long serialVersionUID = 1L;

	public SerialPageImpl(List<T> content, Pageable pageable, long total) {
		super(content, pageable, total);
	}

	public SerialPageImpl(List<T> content) {
		super(content);
	}
}
