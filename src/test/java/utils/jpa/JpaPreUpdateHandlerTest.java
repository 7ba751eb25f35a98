/*
 * Calls JpaPreUpdateHandler.handlePrePersistentObject with a live EntityManager inside a
 * transaction. It expects a RuntimeException for a detached entity, whether that entity is passed
 * alone or in a list, and no exception for a new or a managed one. The class-level @Transactional
 * rolls back the persisted items after the test.
 */
package utils.jpa;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

import utils.TestApplication;
import org.springframework.transaction.annotation.Transactional;

import utils.sql.Item;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = TestApplication.class)
@Transactional
public class JpaPreUpdateHandlerTest {
	@PersistenceContext
	EntityManager entityManager;

	/**
	 * Any RuntimeException counts as a refusal; a normal return counts as accepted.
	 */
	private boolean refused(Object o) {
		try {
			JpaPreUpdateHandler.handlePrePersistentObject(o, entityManager);
			return false;
		} catch (RuntimeException e) {
			return true;
		}
	}

	@Test
	public void refusesOnlyADetachedEntity() {
		Item managed = new Item("managed", 1, null);
		entityManager.persist(managed);
		Item detached = new Item("detached", 2, null);
		entityManager.persist(detached);
		// Persisting and then detaching gives an entity the context once managed but no longer
		// tracks.
		entityManager.detach(detached);

		assertFalse(refused(new Item("new", 3, null)));
		assertFalse(refused(managed));
		assertTrue(refused(detached));
		// A list that holds a detached entity is refused even when a managed one sits beside it.
		assertTrue(refused(Arrays.asList(detached, managed)));
	}
}
