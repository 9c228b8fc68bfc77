/*
 * Serializable page of results carrying the items, the total row count, the page size and the
 * current page, with the page count derived from them.
 */
package cn.elnorix.common.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * 分页数据包
 */
public class DataPackage<E> implements Serializable {

    private static final long serialVersionUID = 1L;

    public Collection<E> datas = new ArrayList<>();

    public int rowCount;

    public int linesPerPage;

    public int pageNo = 1;

    public Collection<E> getDatas() {
        return datas;
    }

    public void setDatas(Collection<E> datas) {
        this.datas = datas;
    }

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public int getLinesPerPage() {
        return linesPerPage;
    }

    public void setLinesPerPage(int linesPerPage) {
        this.linesPerPage = linesPerPage;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageCount() {
        // Ceiling division: 45 rows at 20 per page gives (45+19)/20 = 3; a page size of zero or
        // less counts as one page, and 0 rows with a positive size gives 0.
        return linesPerPage <= 0 ? 1 : (rowCount + linesPerPage - 1) / linesPerPage;
    }
}
