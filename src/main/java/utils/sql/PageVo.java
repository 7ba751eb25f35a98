package utils.sql;

import java.util.List;

/**
 * One page of a query: the rows, the total row count and the page count.
 */
public class PageVo<T> {
    private Integer totalCount;
    private Integer pageSize;
    private Integer pageNum = 0;
    private List<T> result;

    public PageVo(Integer totalCount, Integer pageSize) {
        this.totalCount = totalCount;
        this.pageSize = pageSize;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Integer totalCount) {
        this.totalCount = totalCount;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    /**
     * The number of pages, rounded up.
     */
    public Integer getPageNum() {
        return pageNum;
    }

    public void setPageNum(Integer pageNum) {
        this.pageNum = pageNum;
    }

    public List<T> getResult() {
        return result;
    }

    public void setResult(List<T> result) {
        this.result = result;
    }
}
