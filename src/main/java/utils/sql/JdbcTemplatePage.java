/*
 * Runs a paged query with named parameters, using Oracle ROWNUM. query lowercases the SQL, then
 * SqlReCreateFactory counts all matching rows and stores the total and page count in a PageVo. It
 * then adds pagemin and pagemax to the caller's map and wraps the SQL in a ROWNUM window, which
 * query runs and maps into the page result.
 */
package utils.sql;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * 分页查询
 */
@Component
public class JdbcTemplatePage {

    private static final Logger log = LoggerFactory.getLogger(JdbcTemplatePage.class);
    @Autowired
    JdbcTemplate jdbcTemplate;

    public <T> PageVo<T> query(String sql, Class<T> elementType, Integer page, Integer pageSize,
                               Map<String, Object> args) throws Exception {
        NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate.getDataSource());
        // Placeholder names are lowercased too, so :userId becomes :userid and the args map needs
        // lowercase keys; string literals change case as well.
        sql = sql.toLowerCase();
        log.info("query sql:" + sql);

        SqlReCreateFactory sqlReCreateFactory = new SqlReCreateFactory(sql, page, pageSize, args).invoke();

        sql = sqlReCreateFactory.getSql();
        PageVo<T> pageVo = sqlReCreateFactory.getPageVo();
        
        List<T> result = namedParameterJdbcTemplate.query(sql, args, new BeanPropertyRowMapper<T>(elementType));
        pageVo.setResult(result);
        return pageVo;
    }

    private class SqlReCreateFactory<T> {
        private String sql;
        private Integer page;
        private Integer pageSize;
        private Map<String, Object> args;
        private PageVo<T> pageVo;

        public SqlReCreateFactory(String sql, Integer page, Integer pageSize, Map<String, Object> args) {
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

        public SqlReCreateFactory invoke() {
            NamedParameterJdbcTemplate namedParameterJdbcTemplate = new NamedParameterJdbcTemplate(jdbcTemplate.getDataSource());
            pageVo = new PageVo<T>(0, pageSize);

            String sqlCount = "select count(*) from (" + sql + ")  ";
            long startTime = System.currentTimeMillis();
            Integer count = namedParameterJdbcTemplate.queryForObject(sqlCount, args, Integer.class);
            log.info("===============count(*)耗时{}",System.currentTimeMillis()-startTime);
            pageVo.setTotalCount(count);

            int pageNum = 0;
            // Page count rounds up: 25 rows at pageSize 10 give 25 / 10 + 1 = 3 pages. With no
            // rows it stays unset, and pageSize 0 throws ArithmeticException once rows exist.
            if (count != null && count > 0) {
                if (count % pageSize == 0) {
                    pageNum = count / pageSize;
                } else {
                    pageNum = count / pageSize + 1;
                }

                pageVo.setPageNum(pageNum);
            }
            // page is 1-based: page 3 at pageSize 10 gives pageMin 20 and pageMax 30, selecting
            // rows 21 to 30.
            int pageMin = (page - 1) * pageSize;
            int pageMax = pageMin + pageSize;

            // These go into the caller's own map, which must be mutable; existing pagemin or
            // pagemax entries are replaced.
            args.put("pagemin", pageMin);
            args.put("pagemax", pageMax);

            // ROWNUM is capped at pagemax inside and the saved rownumber filtered above pagemin
            // outside, since ROWNUM cannot take a lower bound directly.
            sql = "select p.* from (select t.* ,rownum rownumber from  (" + sql + ") t where rownum<=:pagemax) p " +
                    "where p.rownumber>:pagemin  ";
            return this;
        }
    }


}
