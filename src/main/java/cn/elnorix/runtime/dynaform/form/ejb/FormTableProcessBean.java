/*
 * Brings a form's table into line with its data fields on the application's connection. JDBC
 * metadata tells whether the table exists and which columns it has. The code then issues either
 * one CREATE TABLE holding the common columns plus every field column, or one ALTER TABLE ADD
 * COLUMN for each missing field. Existing columns are left as they are.
 */
package cn.elnorix.runtime.dynaform.form.ejb;

import cn.elnorix.authtime.common.dao.PersistenceUtils;
import cn.elnorix.runtime.common.dao.WrapConnection;
import cn.elnorix.runtime.dynaform.document.dao.AbstractDocStaticTblDAO;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

public class FormTableProcessBean implements FormTableProcess {

    private final String applicationId;

    public FormTableProcessBean(String applicationId) {
        this.applicationId = applicationId;
    }

    @Override
    public void createOrUpdateDynaTable(Form form, Form oldForm) throws Exception {
        WrapConnection conn = PersistenceUtils.getConnection(applicationId);
        String table = form.getTableName();
        Set<String> columns = new HashSet<>();
        boolean exists;
        // The table name is passed as a metadata pattern, so whether it matches depends on the
        // case the database stores names in.
        try (ResultSet rs = conn.getMetaData().getTables(null, null, table, new String[]{"TABLE"})) {
            exists = rs.next();
        }
        if (exists) {
            try (ResultSet rs = conn.getMetaData().getColumns(null, null, table, null)) {
                while (rs.next()) {
                    columns.add(rs.getString("COLUMN_NAME"));
                }
            }
        }
        try (Statement stmt = conn.createStatement()) {
            StringBuilder ddl = new StringBuilder(AbstractDocStaticTblDAO.COMMON_COLUMNS);
            for (FormField field : form.dataFields()) {
                String column = AbstractDocStaticTblDAO.columnName(field);
                // Existing columns are skipped by exact name, so a generated name must match the
                // case the metadata reports.
                if (columns.contains(column)) {
                    continue;
                }
                String def = AbstractDocStaticTblDAO.quote(column) + " " + AbstractDocStaticTblDAO.sqlType(field.getFieldtype());
                if (exists) {
                    // For an existing table each missing column is added by its own statement.
                    stmt.executeUpdate("ALTER TABLE " + AbstractDocStaticTblDAO.quote(table) + " ADD COLUMN " + def);
                } else {
                    ddl.append(", ").append(def);
                }
            }
            if (!exists) {
                // A new table is created in one statement: the common columns first, then each
                // data field column in form order.
                stmt.executeUpdate("CREATE TABLE " + AbstractDocStaticTblDAO.quote(table) + " (" + ddl + ")");
            }
        }
    }
}
