/*
 * Spring Data repository for Item; JpaSpecificationExecutor adds the findAll by specification that
 * the tests use.
 */
package utils.sql;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface ItemRepository extends JpaRepository<Item, Long>, JpaSpecificationExecutor<Item> {
}
