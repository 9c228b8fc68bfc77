/*
 * Splits an in-memory list into fixed-size pages and copies each page into a new list.
 */
package cn.elnorix.runtime.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 内存中的列表分页
 */
public class Pager<T> {

    private final List<T> data;

    private final int pageSize;

    private Pager(List<T> data, int pageSize) {
        this.data = data;
        this.pageSize = pageSize;
    }

    public static <T> Pager<T> create(List<T> data, int pageSize) {
        return new Pager<>(data, pageSize);
    }

    /** 第 pageNum 页(从 1 起), 越界为空列表 */
    public List<T> getPagedList(int pageNum) {
        // With pageSize 10, page 2 covers indexes 10 to 19, and the last page stops at the list
        // size.
        int from = (pageNum - 1) * pageSize;
        if (pageNum < 1 || from >= data.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(data.subList(from, Math.min(from + pageSize, data.size())));
    }

    public int getPageCount() {
        // Ceiling division: 15 items at 10 per page give (15+9)/10 = 2, and an empty list gives 0.
        return (data.size() + pageSize - 1) / pageSize;
    }
}
