/*
 * Stores each document as one row in its form's table, made of the common columns plus one ITEM_
 * column per data field. T_DOCUMENT maps the document id to its form id. Reads and removals look
 * up the form id first, then load the form definition from the design-time service to get the
 * table name and fields. Creating a document inserts into both tables; updating touches only the
 * form table. All statements run on the connection given to setConnection, so that must be called
 * first.
 */
package cn.elnorix.runtime.dynaform.document.dao;

import cn.elnorix.authtime.common.dao.ConnectionManager;
import cn.elnorix.common.dao.IRuntimeDAO;
import cn.elnorix.common.model.ValueObject;
import cn.elnorix.designtime.common.service.DesignTimeServiceManager;
import cn.elnorix.runtime.common.dao.WrapConnection;
import cn.elnorix.runtime.dynaform.document.ejb.Document;
import cn.elnorix.runtime.dynaform.document.ejb.Item;
import cn.elnorix.runtime.dynaform.document.model.IDocument;
import cn.elnorix.runtime.dynaform.form.ejb.Form;
import cn.elnorix.runtime.dynaform.form.ejb.FormField;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 文档存于其表单的表(每个数据字段一列 ITEM_字段名), T_DOCUMENT 记录文档 id 所属的表单.
 * 公开方法由 DocumentDAOAspect 缓存.
 */
public abstract class AbstractDocStaticTblDAO implements IRuntimeDAO {

    /** 文档表的公共列 */
    public static final String COMMON_COLUMNS = "ID VARCHAR(100) PRIMARY KEY, FORMID VARCHAR(100), FORMNAME VARCHAR(200), "
            + "APPLICATIONID VARCHAR(100), DOMAINID VARCHAR(100), STATEID VARCHAR(100), PARENT VARCHAR(100), SIGN CLOB, "
            + "VERSIONS INT, AUTHOR VARCHAR(100), CREATED TIMESTAMP, LASTMODIFIED TIMESTAMP, LASTFLOWOPERATION VARCHAR(50)";

    /**
     * This order must match commonValues, because inserts and updates bind parameters by position
     * from that list.
     */
    private static final String COLUMNS = "ID,FORMID,FORMNAME,APPLICATIONID,DOMAINID,STATEID,PARENT,SIGN,VERSIONS,AUTHOR,"
            + "CREATED,LASTMODIFIED,LASTFLOWOPERATION";

    /**
     * One '?' per column, so "ID,FORMID" becomes "?,?".
     */
    private static final String MARKS = COLUMNS.replaceAll("[^,]+", "?");

    /**
     * Gives "ID=?,FORMID=?,...,LASTFLOWOPERATION=?". The final "=?" covers the last column, which
     * has no comma after it.
     */
    private static final String SETS = COLUMNS.replace(",", "=?,") + "=?";

    protected WrapConnection connection;

    @Override
    public WrapConnection getConnection() {
        return connection;
    }

    @Override
    public void setConnection(WrapConnection connection) {
        this.connection = connection;
    }

    public static String quote(String name) {
        return "\"" + name + "\"";
    }

    public static String columnName(FormField field) {
        // Upper-cased, so field "amount" maps to ITEM_AMOUNT.
        return "ITEM_" + field.getName().toUpperCase();
    }

    public static String sqlType(String fieldtype) {
        // Null is treated as VARCHAR. Every type other than TEXT, NUMBER and DATE becomes
        // VARCHAR(2000).
        switch (fieldtype == null ? "VARCHAR" : fieldtype) {
            case "TEXT":
                return "CLOB";
            case "NUMBER":
                return "DECIMAL(30,10)";
            case "DATE":
                return "TIMESTAMP";
            default:
                return "VARCHAR(2000)";
        }
    }

    private static Form form(String formid) {
        // Throws instead of returning null, so a document whose form no longer exists can't be
        // read, checked or removed.
        Form form = DesignTimeServiceManager.formDesignTimeService().doView(formid);
        if (form == null) {
            throw new IllegalStateException("表单不存在: " + formid);
        }
        return form;
    }

    protected int execute(String sql, Object... args) throws Exception {
        return ConnectionManager.update(connection, sql, args);
    }

    protected String queryFormid(String id) throws Exception {
        List<Map<String, Object>> rows = ConnectionManager.query(connection, "SELECT FORMID FROM T_DOCUMENT WHERE ID=?", id);
        // Null when no mapping row exists. If several rows match, only the first is used.
        return rows.isEmpty() ? null : (String) rows.get(0).get("FORMID");
    }

    public IDocument find(String id) throws Exception {
        // Returns null for a null id, and for an id missing from T_DOCUMENT or from the form
        // table.
        String formid = id == null ? null : queryFormid(id);
        if (formid == null) {
            return null;
        }
        Form form = form(formid);
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT * FROM " + quote(form.getTableName()) + " WHERE ID=?")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                Document doc = new Document();
                doc.setId(id);
                doc.setFormid(formid);
                doc.setFormname(rs.getString("FORMNAME"));
                doc.setApplicationid(rs.getString("APPLICATIONID"));
                doc.setDomainid(rs.getString("DOMAINID"));
                doc.setStateid(rs.getString("STATEID"));
                doc.setParent(rs.getString("PARENT"));
                doc.setSign(rs.getString("SIGN"));
                doc.setVersions(rs.getInt("VERSIONS"));
                doc.setAuthor(rs.getString("AUTHOR"));
                doc.setCreated(rs.getTimestamp("CREATED"));
                doc.setLastmodified(rs.getTimestamp("LASTMODIFIED"));
                doc.setLastFlowOperation(rs.getString("LASTFLOWOPERATION"));
                for (FormField field : form.dataFields()) {
                    Object value;
                    // Read as BigDecimal and turned into Double; SQL NULL stays null.
                    if ("NUMBER".equals(field.getFieldtype())) {
                        BigDecimal d = rs.getBigDecimal(columnName(field));
                        value = d == null ? null : d.doubleValue();
                    } else if ("DATE".equals(field.getFieldtype())) {
                        value = rs.getTimestamp(columnName(field));
                    } else {
                        value = rs.getString(columnName(field));
                    }
                    doc.addItem(new Item(field.getName(), field.getFieldtype(), value));
                }
                return doc;
            }
        }
    }

    public void create(ValueObject vo) throws Exception {
        Document doc = (Document) vo;
        Form form = form(doc.getFormid());
        // The mapping row is inserted first, so the form table insert below must use the same id
        // and table name.
        execute("INSERT INTO T_DOCUMENT(ID,FORMID,TABLENAME) VALUES(?,?,?)", doc.getId(), doc.getFormid(),
                form.getTableName());
        StringBuilder cols = new StringBuilder(COLUMNS);
        StringBuilder marks = new StringBuilder(MARKS);
        List<Object> args = commonValues(doc);
        for (FormField field : form.dataFields()) {
            // Field columns come after the common ones, in the same order their values are added
            // to args.
            cols.append(',').append(quote(columnName(field)));
            marks.append(",?");
            args.add(doc.getItemValue(field.getName()));
        }
        // For a form with fields a and b, this gives 15 columns and 15 markers: 13 common ones
        // plus ITEM_A and ITEM_B.
        execute("INSERT INTO " + quote(form.getTableName()) + "(" + cols + ") VALUES(" + marks + ")", args.toArray());
    }

    public void update(ValueObject vo) throws Exception {
        Document doc = (Document) vo;
        Form form = form(doc.getFormid());
        StringBuilder sets = new StringBuilder(SETS);
        List<Object> args = commonValues(doc);
        for (FormField field : form.dataFields()) {
            sets.append(',').append(quote(columnName(field))).append("=?");
            args.add(doc.getItemValue(field.getName()));
        }
        // The id is bound last, for the WHERE clause, after the 13 common values and one value per
        // field. The SET list also writes ID back with its own value.
        args.add(doc.getId());
        execute("UPDATE " + quote(form.getTableName()) + " SET " + sets + " WHERE ID=?", args.toArray());
    }

    private static List<Object> commonValues(Document doc) {
        List<Object> args = new ArrayList<>();
        args.add(doc.getId());
        args.add(doc.getFormid());
        args.add(doc.getFormname());
        args.add(doc.getApplicationid());
        args.add(doc.getDomainid());
        args.add(doc.getStateid());
        args.add(doc.getParent());
        args.add(doc.getSign());
        args.add(doc.getVersions());
        args.add(doc.getAuthor());
        args.add(doc.getCreated());
        args.add(doc.getLastmodified());
        args.add(doc.getLastFlowOperation());
        return args;
    }

    public void remove(String id) throws Exception {
        // Does nothing when the id has no T_DOCUMENT row. The form row is deleted before the
        // mapping, so if that first delete fails, the mapping still allows another attempt.
        String formid = queryFormid(id);
        if (formid != null) {
            execute("DELETE FROM " + quote(form(formid).getTableName()) + " WHERE ID=?", id);
            execute("DELETE FROM T_DOCUMENT WHERE ID=?", id);
        }
    }

    public int findVersions(String id) throws Exception {
        IDocument doc = find(id);
        return doc.getVersions();
    }

    public boolean isExist(String id) throws Exception {
        // Runs a full find, so a missing form definition throws instead of returning false.
        return find(id) != null;
    }

    /**
     * 保存文件字段排序后的值(content 为文件列表 JSON)
     */
    public IDocument updateFileSorting(String docId, String formId, String fieldName, String content) throws Exception {
        // The table comes from formId, not from T_DOCUMENT, and content is stored unchanged in the
        // field's column. The method always returns null.
        Form form = form(formId);
        execute("UPDATE " + quote(form.getTableName()) + " SET " + quote(columnName(form.findFieldByName(fieldName)))
                + "=? WHERE ID=?", content, docId);
        return null;
    }
}
