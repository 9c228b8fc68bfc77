/*
 * Reads and writes T_DEPARTMENT rows through ConnectionManager's static helpers, with subclasses
 * setting schema. add, find, delete and get build SQL with positional parameters. Every read goes
 * through query, which turns each row into a Department. update takes a partial JSON object and
 * maps only the keys listed in COLUMNS.
 */
package cn.elnorix.runtime.rest.department.dao;

import cn.elnorix.authtime.common.dao.ConnectionManager;
import cn.elnorix.common.util.StringUtil;
import cn.elnorix.runtime.rest.department.model.Department;
import cn.elnorix.util.sequence.Sequence;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 部门DAO(系统库 T_DEPARTMENT)
 */
public abstract class AbstractDepartmentDAO {

    /** json 字段 -> 列 */
    private static final Map<String, String> COLUMNS = new LinkedHashMap<>();
    static {
        // id has no entry here; update passes it to updateById separately as the row key.
        COLUMNS.put("name", "NAME");
        COLUMNS.put("code", "CODE");
        COLUMNS.put("superiorId", "SUPERIOR");
        COLUMNS.put("domainId", "DOMAINID");
        COLUMNS.put("orderByNo", "ORDERBYNO");
    }

    protected String dbType;

    protected String schema;

    /**
     * A blank schema gives the bare table name; schema "APP" gives "APP.T_DEPARTMENT".
     */
    protected String table() {
        return (StringUtil.isBlank(schema) ? "" : schema + ".") + "T_DEPARTMENT";
    }

    public String add(Department dept) throws Exception {
        // A blank id is replaced by a new sequence value and written back onto dept, so the
        // caller's object carries the id that was stored.
        if (StringUtil.isBlank(dept.getId())) {
            dept.setId(Sequence.getSequence());
        }
        ConnectionManager.update("INSERT INTO " + table() + " (ID, NAME, CODE, SUPERIOR, DOMAINID, ORDERBYNO)"
                + " VALUES (?,?,?,?,?,?)", dept.getId(), dept.getName(), dept.getCode(), dept.getSuperiorId(),
                dept.getDomainId(), dept.getOrderByNo());
        return dept.getId();
    }

    public Department find(String id) throws Exception {
        List<Department> list = query("WHERE ID=?", id);
        return list.isEmpty() ? null : list.get(0);
    }

    /** 按 json 中给出的字段更新(id 必填) */
    public String update(JSONObject json) throws Exception {
        ConnectionManager.updateById(table(), json.getString("id"), ConnectionManager.columnValues(COLUMNS, json));
        return json.getString("id");
    }

    public String delete(String id) throws Exception {
        ConnectionManager.update("DELETE FROM " + table() + " WHERE ID=?", id);
        return id;
    }

    /** id 为空时取全部部门, 否则取其下级部门 */
    public Collection<Department> get(String id) throws Exception {
        // Both branches sort by ORDERBYNO. A blank id lists every department, not only top-level
        // ones.
        return StringUtil.isBlank(id) ? query("ORDER BY ORDERBYNO") : query("WHERE SUPERIOR=? ORDER BY ORDERBYNO", id);
    }

    private List<Department> query(String where, Object... params) throws Exception {
        List<Department> list = new ArrayList<>();
        // where is appended as written after the table name, so it must begin with WHERE or ORDER
        // BY and use ? placeholders for its values.
        for (Map<String, Object> r : ConnectionManager.query("SELECT * FROM " + table() + " " + where, params)) {
            Department d = new Department();
            d.setId((String) r.get("ID"));
            d.setName((String) r.get("NAME"));
            d.setCode((String) r.get("CODE"));
            d.setSuperiorId((String) r.get("SUPERIOR"));
            d.setDomainId((String) r.get("DOMAINID"));
            // ORDERBYNO is cast to Number and unboxed, so a NULL in that column makes the whole
            // query fail.
            d.setOrderByNo(((Number) r.get("ORDERBYNO")).intValue());
            list.add(d);
        }
        return list;
    }
}
