/*
 * Writes and reads T_USER rows through ConnectionManager, with subclasses setting schema.
 * Passwords arrive as plaintext, on User or in update's JSON, and are stored only after
 * PasswordUtils.encode; find never reads them back. update maps the known JSON keys through
 * COLUMNS and adds the password columns itself.
 */
package cn.elnorix.runtime.rest.user.dao;

import cn.elnorix.authtime.common.dao.ConnectionManager;
import cn.elnorix.common.util.StringUtil;
import cn.elnorix.runtime.rest.user.model.User;
import cn.elnorix.util.sequence.Sequence;

import com.alibaba.fastjson.JSONObject;
import com.synefen.saas.core.utils.encrypt.PasswordUtils;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 人员DAO(系统库 T_USER)
 */
public abstract class AbstractUserDAO {

    /** json 字段 -> 列 */
    private static final Map<String, String> COLUMNS = new LinkedHashMap<>();
    static {
        // password has no entry here; update handles it separately so that it goes through
        // encoding.
        COLUMNS.put("name", "NAME");
        COLUMNS.put("loginno", "LOGINNO");
        COLUMNS.put("domainId", "DOMAINID");
        COLUMNS.put("departmentId", "DEPARTMENTID");
        COLUMNS.put("status", "STATUS");
    }

    protected String dbType;

    protected String schema;

    protected String table() {
        // A blank schema gives "T_USER"; schema "APP" gives "APP.T_USER".
        return (StringUtil.isBlank(schema) ? "" : schema + ".") + "T_USER";
    }

    public String add(User user) throws Exception {
        if (StringUtil.isBlank(user.getId())) {
            user.setId(Sequence.getSequence());
        }
        // LASTMODIFYTIME is set to now on every insert. A null password stores NULL in LOGINPWD
        // instead of an encoded value.
        ConnectionManager.update("INSERT INTO " + table() + " (ID, NAME, LOGINNO, LOGINPWD, DOMAINID, DEPARTMENTID,"
                + " STATUS, LASTMODIFYTIME) VALUES (?,?,?,?,?,?,?,?)", user.getId(), user.getName(), user.getLoginno(),
                user.getPassword() == null ? null : PasswordUtils.encode(user.getPassword()), user.getDomainId(),
                user.getDepartmentId(), user.getStatus(), new Date());
        return user.getId();
    }

    public User find(String id) throws Exception {
        List<Map<String, Object>> rows = ConnectionManager.query("SELECT * FROM " + table() + " WHERE ID=?", id);
        if (rows.isEmpty()) {
            return null;
        }
        Map<String, Object> r = rows.get(0);
        User user = new User();
        user.setId(id);
        user.setName((String) r.get("NAME"));
        user.setLoginno((String) r.get("LOGINNO"));
        user.setDomainId((String) r.get("DOMAINID"));
        user.setDepartmentId((String) r.get("DEPARTMENTID"));
        // STATUS is unboxed, so a NULL there throws. The returned User keeps a null password.
        user.setStatus(((Number) r.get("STATUS")).intValue());
        return user;
    }

    /** 按 json 中给出的字段更新(id 必填, password 为明文) */
    public String update(JSONObject json) throws Exception {
        Map<String, Object> values = ConnectionManager.columnValues(COLUMNS, json);
        // Only a present password key updates LOGINPWD and LASTMODIFYTIME. Changing other fields
        // leaves LASTMODIFYTIME as it was.
        if (json.containsKey("password")) {
            values.put("LOGINPWD", PasswordUtils.encode(json.getString("password")));
            values.put("LASTMODIFYTIME", new Date());
        }
        ConnectionManager.updateById(table(), json.getString("id"), values);
        return json.getString("id");
    }

    public String delete(String id) throws Exception {
        ConnectionManager.update("DELETE FROM " + table() + " WHERE ID=?", id);
        return id;
    }
}
