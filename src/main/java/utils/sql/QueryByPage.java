/*
 * Runs paged queries with positional ? parameters, returning a PageVo whose result is either beans
 * of a given class or one column map per row. The two query methods lowercase the SQL first, while
 * the two querySqlCaseNoConvert methods keep it as given. Each builds a SqlReCreateFactory, whose
 * invoke counts rows over the original SQL and arguments, fills the total and page count, and
 * wraps the SQL in a ROWNUM window. The method then runs the wrapped SQL with the caller's
 * arguments followed by the window bounds.
 */
package utils.sql;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

import utils.log.Log;
import utils.log.Logs;

@Component
public class QueryByPage {
    private final static Log log = Logs.getLog(QueryByPage.class.getName());
    @Autowired
    JdbcTemplate jdbcTemplate;

    public <T> PageVo<T> query(String sql, Class<T> elementType, Integer page, Integer pageSize,
                               Object... args) throws Exception {
        // The whole statement is lowercased, string literals included, so a literal 'Y' becomes
        // 'y'; querySqlCaseNoConvert keeps case.
        sql = sql.toLowerCase();
        log.info("query sql:" + sql);

        // invoke has to run before the getters, since it fills the SQL, argument list and PageVo
        // they return.
        SqlReCreateFactory sqlReCreateFactory = new SqlReCreateFactory(sql, page, pageSize, args).invoke();

        sql = sqlReCreateFactory.getSql();
        List<Object> argsList = sqlReCreateFactory.getArgsList();
        PageVo<T> pageVo = sqlReCreateFactory.getPageVo();

        List<T> result = jdbcTemplate.query(sql, new BeanPropertyRowMapper<T>(elementType), argsList.toArray());
        pageVo.setResult(result);
        return pageVo;
    }

    /**
     * 返回list类型 {{"name":"1","age":22},{"name":"2","age":23}}
     *
     * @param sql
     * @param page
     * @param pageSize
     * @param args
     * @return
     * @throws Exception
     */
    public PageVo query(String sql, Integer page, Integer pageSize,
                        Object... args) throws Exception {
        sql = sql.toLowerCase();
        log.info("query sql:" + sql);

        SqlReCreateFactory sqlReCreateFactory = new SqlReCreateFactory(sql, page, pageSize, args).invoke();

        sql = sqlReCreateFactory.getSql();
        List<Object> argsList = sqlReCreateFactory.getArgsList();
        PageVo<Map<String, Object>> pageVo = sqlReCreateFactory.getPageVo();

        // Each row map also carries the rownumber column added by the wrapping.
        List<Map<String, Object>> result = jdbcTemplate.queryForList(sql, argsList.toArray());
        pageVo.setResult(result);
        return pageVo;
    }

    public PageVo querySqlCaseNoConvert(String sql, Integer page, Integer pageSize,
                           Object... args) throws Exception {
        log.info("SQL IS {}", sql);
        SqlReCreateFactory sqlReCreateFactory = new SqlReCreateFactory(sql, page, pageSize, args).invoke();

        sql = sqlReCreateFactory.getSql();
        List<Object> argsList = sqlReCreateFactory.getArgsList();
        PageVo<Map<String, Object>> pageVo = sqlReCreateFactory.getPageVo();

        List<Map<String, Object>> result = jdbcTemplate.queryForList(sql, argsList.toArray());
        pageVo.setResult(result);
        return pageVo;
    }

    /**
     * 返回数据类型为实体类
     *
     * @param sql
     * @param elementType
     * @param page
     * @param pageSize
     * @param args
     * @param <T>
     * @return
     */
    public <T> PageVo<T> querySqlCaseNoConvert(String sql, Class<T> elementType, Integer page, Integer pageSize,
                                  Object... args) {
        log.info("SQL IS {}", sql);

        SqlReCreateFactory<T> sqlReCreateFactory = new SqlReCreateFactory(sql, page, pageSize, args).invoke();
        sql = sqlReCreateFactory.getSql();
        List<Object> argsList = sqlReCreateFactory.getArgsList();
        PageVo<T> pageVo = sqlReCreateFactory.getPageVo();

        List<T> result = jdbcTemplate.query(sql, new BeanPropertyRowMapper<T>(elementType), argsList.toArray());
        pageVo.setResult(result);
        return pageVo;
    }

    private class SqlReCreateFactory<T> {
        private String sql;
        private Integer page;
        private Integer pageSize;
        private Object[] args;
        private PageVo<T> pageVo;
        private List<Object> argsList;

        public SqlReCreateFactory(String sql, Integer page, Integer pageSize, Object... args) {
            this.sql = sql;
            this.page = page;
            this.pageSize = pageSize;
            this.args = args;
        }

        public String getSql() {
            return sql;
        }

        public PageVo<T> getPageVo() {
            return pageVo;
        }

        public List<Object> getArgsList() {
            return argsList;
        }

        public SqlReCreateFactory invoke() {
            pageVo = new PageVo<T>(0, pageSize);

            String sqlCount = "select count(*) from (" + sql + ")  ";
            // The count binds only the caller's arguments, because the window placeholders are not
            // in the SQL yet.
            Integer count = jdbcTemplate.queryForObject(sqlCount, args, Integer.class);
            pageVo.setTotalCount(count);

            int pageNum = 0;
            if (count != null && count > 0) {
                // Rounds up like a ceiling division: 21 rows at pageSize 10 give 3 pages.
                if (count % pageSize == 0) {
                    pageNum = count / pageSize;
                } else {
                    pageNum = count / pageSize + 1;
                }

                pageVo.setPageNum(pageNum);
            }
            // Example: page 2 at pageSize 20 gives pageMin 20 and pageMax 40, so rows 21 through
            // 40 come back; a null page or pageSize fails on unboxing.
            int pageMin = (page - 1) * pageSize;
            int pageMax = pageMin + pageSize;

            argsList = new ArrayList<>();
            for (Object arg : args) {
                argsList.add(arg);
            }
            // The bounds go last because the two new placeholders come after all of the caller's
            // placeholders in the wrapped SQL.
            argsList.add(pageMin);
            argsList.add(pageMax);

            // The inner query numbers every row, and both bounds are applied to rownumber in the
            // outer query.
            sql = "select p.* from (select t.* ,rownum rownumber from  (" + sql + ") t) p " +
                    "where p.rownumber>? and p.rownumber<=? ";
            return this;
        }
    }
}
