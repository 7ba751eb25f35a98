/*
 * Runs GenericSpecification against a Spring Boot context holding four Item rows, queries through
 * ItemRepository sorted by price, and compares the prices returned. Example objects carry filter
 * values in fields read through getters: a set field must match, priceLower and priceHerghter
 * bound the price, notNullFeilds requires non-null columns, and inFeildList gives allowed values.
 * The row with isDelete true never appears. deleteAll in the @After step empties the table, so
 * each test starts from the same four rows.
 */
package utils.sql;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Sort;
import org.springframework.test.context.junit4.SpringRunner;

import utils.TestApplication;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = TestApplication.class)
public class GenericSpecificationTest {

    /**
     * Null fields add no condition; the Lower and Herghter suffixes turn the fields into bounds on
     * price.
     */
    public static class ItemExample extends BaseDomain {
        String name;
        Integer price;
        Integer priceLower;
        Integer priceHerghter;
        List<String> notNullFeilds;
        List<Map<String, Object>> inFeildList;

        public String getName() {
            return name;
        }

        public Integer getPrice() {
            return price;
        }

        public Integer getPriceLower() {
            return priceLower;
        }

        public Integer getPriceHerghter() {
            return priceHerghter;
        }

        public List<String> getNotNullFeilds() {
            return notNullFeilds;
        }

        public List<Map<String, Object>> getInFeildList() {
            return inFeildList;
        }
    }

    /**
     * Declares only the lower bound, with no matching Herghter field, to show that one bound works
     * without the other.
     */
    public static class LowerPriceExample extends BaseDomain {
        Integer price;
        Integer priceLower;

        public Integer getPrice() {
            return price;
        }

        public Integer getPriceLower() {
            return priceLower;
        }
    }

    @Autowired
    ItemRepository repository;

    @Before
    public void addItems() {
        // Prices 10 (a, not flagged), 20 (b, false), 30 (c, deleted) and 40 (no name, not
        // flagged).
        repository.saveAll(Arrays.asList(new Item("a", 10, null), new Item("b", 20, false), new Item("c", 30, true),
                new Item(null, 40, null)));
    }

    @After
    public void removeItems() {
        repository.deleteAll();
    }

    @SuppressWarnings("unchecked")
    private List<Integer> prices(GenericSpecification<?> specification) {
        // Sorting by price keeps the expected list order fixed.
        List<Item> items = repository.findAll(specification, Sort.by("price"));
        return items.stream().map(Item::getPrice).collect(toList());
    }

    private List<Integer> prices(ItemExample example) {
        return prices(new GenericSpecification<>(example));
    }

    @Test
    public void matchesSetFieldsAndLeavesDeletedRowsOut() {
        ItemExample example = new ItemExample();
        // An empty example leaves only the deleted row out: 10, 20, 40.
        assertEquals(Arrays.asList(10, 20, 40), prices(example));
        example.name = "b";
        assertEquals(Arrays.asList(20), prices(example));
        example.name = "c";
        // Only the deleted row has name c, so nothing is returned.
        assertEquals(Collections.emptyList(), prices(example));
    }

    @Test
    public void notNullAndInFieldLists() {
        ItemExample example = new ItemExample();
        example.notNullFeilds = Arrays.asList("name");
        // Requiring a non-null name drops price 40.
        assertEquals(Arrays.asList(10, 20), prices(example));
        example.notNullFeilds = null;
        example.inFeildList = Arrays.asList(Collections.singletonMap("price", Arrays.asList(10, 30, 40)));
        // Of 10, 30 and 40, price 30 is on the deleted row, leaving 10 and 40.
        assertEquals(Arrays.asList(10, 40), prices(example));
    }

    @Test
    public void rangesWithBothBoundsOrOne() {
        ItemExample example = new ItemExample();
        example.priceLower = 15;
        example.priceHerghter = 40;
        // Bounds 15 and 40 return 40, so the upper bound is inclusive; 30 is missing only because
        // it is deleted.
        assertEquals(Arrays.asList(20, 40), prices(example));
        example.priceLower = 25;
        example.priceHerghter = null;
        assertEquals(Arrays.asList(40), prices(example));
        example.priceLower = null;
        example.priceHerghter = 15;
        assertEquals(Arrays.asList(10), prices(example));
        LowerPriceExample lowerOnly = new LowerPriceExample();
        lowerOnly.priceLower = 25;
        assertEquals(Arrays.asList(40), prices(new GenericSpecification<>(lowerOnly)));
    }

    @Test
    public void aSpecificationUsedAgainReadsTheExampleAgain() {
        ItemExample example = new ItemExample();
        example.priceLower = 15;
        GenericSpecification<ItemExample> specification = new GenericSpecification<>(example);
        assertEquals(Arrays.asList(20, 40), prices(specification));
        example.priceLower = 25;
        // The same specification gives a new result after the example changes, so the example is
        // read at query time, not when the specification is built.
        assertEquals(Arrays.asList(40), prices(specification));
    }

    @Test
    public void customPredicateTakesOverAField() {
        ItemExample example = new ItemExample();
        // As an equality test, "%" would match no name; as a LIKE pattern it matches a and b,
        // while the null name and the deleted row stay out.
        example.name = "%";
        assertEquals(Arrays.asList(10, 20), prices(new GenericSpecification<ItemExample>(example) {
            @Override
            protected void customPredicate(Root root, CriteriaQuery query, CriteriaBuilder cb) {
                // Registering under "name" replaces the default equality test for that field; if
                // both applied, no row would match.
                addExpression("name", cb.like(root.get("name"), this.example.getName()));
            }
        }));
    }
}
