/*
 * Tests QueryByPage and JdbcTemplatePage on seven Item rows named A1 to A7 with prices 1 to 7.
 * Each query asks for page 2 with three rows per page, ordered by name, and expects A4 to A6.
 * Results come back either as Item beans or as maps keyed by column name.
 */
package utils.sql;

import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

import utils.TestApplication;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = TestApplication.class)
public class PagedQueryTest {
    /**
     * The tests bind 0 to the placeholder, so all seven rows qualify.
     */
    private static final String SQL = "select name, price from item where price > ? order by name";
    private static final List<String> PAGE_TWO = Arrays.asList("A4", "A5", "A6");

    @Autowired
    ItemRepository repository;
    @Autowired
    QueryByPage queryByPage;
    @Autowired
    JdbcTemplatePage jdbcTemplatePage;

    @Before
    public void addSevenItems() {
        for (int i = 1; i <= 7; i++) {
            repository.save(new Item("A" + i, i, null));
        }
    }

    @After
    public void removeItems() {
        repository.deleteAll();
    }

    private static void assertPageTwo(PageVo<?> page, List<?> names) {
        assertEquals(PAGE_TWO, names);
        assertEquals(Integer.valueOf(7), page.getTotalCount());
        // Seven rows at three per page round up to three pages, so getPageNum holds the page
        // count, not the requested page 2.
        assertEquals(Integer.valueOf(3), page.getPageNum());
    }

    private static List<String> beanNames(PageVo<Item> page) {
        return page.getResult().stream().map(Item::getName).collect(toList());
    }

    @SuppressWarnings("unchecked")
    private static List<Object> mapNames(PageVo page) {
        // The map variants return raw rows, so the result is cast to maps and read by the "name"
        // key.
        return ((List<Map<String, Object>>) page.getResult()).stream().map(row -> row.get("name")).collect(toList());
    }

    @Test
    public void queryByPageReturnsOnePageAsBeansOrMaps() throws Exception {
        // The arguments are the page number 2, the page size 3, then 0 bound to the placeholder.
        PageVo<Item> beans = queryByPage.query(SQL, Item.class, 2, 3, 0);
        assertPageTwo(beans, beanNames(beans));
        PageVo maps = queryByPage.query(SQL, 2, 3, 0);
        assertPageTwo(maps, mapNames(maps));
        PageVo<Item> caseKeptBeans = queryByPage.querySqlCaseNoConvert(SQL, Item.class, 2, 3, 0);
        assertPageTwo(caseKeptBeans, beanNames(caseKeptBeans));
        PageVo caseKeptMaps = queryByPage.querySqlCaseNoConvert(SQL, 2, 3, 0);
        assertPageTwo(caseKeptMaps, mapNames(caseKeptMaps));
    }

    @Test
    public void onlyQueryLowercasesTheLiterals() throws Exception {
        String sql = "select name from item where name = 'A1' and price > ?";
        // query finds no row for 'A1' while querySqlCaseNoConvert finds it, which fits query
        // lowering the case of the SQL text.
        assertEquals(Collections.emptyList(), mapNames(queryByPage.query(sql, 1, 10, 0)));
        assertEquals(Arrays.asList("A1"), mapNames(queryByPage.querySqlCaseNoConvert(sql, 1, 10, 0)));
    }

    @Test
    public void jdbcTemplatePageBindsNamedParameters() throws Exception {
        Map<String, Object> args = new HashMap<>();
        // The map key matches the :minprice placeholder in the SQL.
        args.put("minprice", 0);
        PageVo<Item> page = jdbcTemplatePage.query("select name, price from item where price > :minprice order by name",
                Item.class, 2, 3, args);
        assertPageTwo(page, beanNames(page));
    }
}
