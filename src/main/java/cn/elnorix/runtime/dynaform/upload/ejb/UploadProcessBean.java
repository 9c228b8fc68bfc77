/*
 * Stores and reads upload records in the T_UPLOAD table of one application's own database. Every
 * operation resolves the application by id, opens a connection from its data source definition and
 * closes it when done, so no connection is held between calls. Lookups all go through
 * findByColumnName1, which maps one row back to an UploadVO.
 */
package cn.elnorix.runtime.dynaform.upload.ejb;

import cn.elnorix.authtime.common.dao.ConnectionManager;
import cn.elnorix.common.model.application.Application;
import cn.elnorix.designtime.common.service.DesignTimeServiceManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

/**
 * 应用数据库中上传文件记录(T_UPLOAD)的增删查, 每次操作取一个应用数据库连接
 */
public class UploadProcessBean implements UploadProcess {

    /**
     * Allowed lookup columns; the chosen name is pasted into the SQL text rather than bound, so
     * only these upper-case names pass.
     */
    private static final List<String> COLUMNS = Arrays.asList("ID", "NAME", "FIELDID", "TYPE", "FILESIZE", "MODIFYDATE", "USERID", "PATH", "FOLDERPATH");

    private final String applicationId;

    public UploadProcessBean(String applicationId) {
        this.applicationId = applicationId;
    }

    private Connection getConnection() throws Exception {
        Application application = DesignTimeServiceManager.applicationDesignTimeService().findById(applicationId);
        if (application == null) {
            // An unknown application id fails here before any database work.
            throw new IllegalArgumentException("Application not found: " + applicationId);
        }
        return application.getDataSourceDefine().getConnection();
    }

    @Override
    public void doCreate(UploadVO vo) throws Exception {
        try (Connection conn = getConnection()) {
            // Values bind in the order of the column list, so the two must change together.
            ConnectionManager.update(conn, "INSERT INTO T_UPLOAD(ID,NAME,FIELDID,TYPE,FILESIZE,MODIFYDATE,USERID,PATH,FOLDERPATH) VALUES(?,?,?,?,?,?,?,?,?)",
                    vo.getId(), vo.getName(), vo.getFieldid(), vo.getType(), vo.getSize(), vo.getModifyDate(), vo.getUserid(), vo.getPath(), vo.getFolderPath());
        }
    }

    @Override
    public UploadVO doView(String id) throws Exception {
        return findByColumnName1("ID", id);
    }

    @Override
    public UploadVO findByColumnName1(String columnName, String value) throws Exception {
        // Upper-casing first lets callers pass "path" or "Path"; anything outside COLUMNS is
        // refused with IllegalArgumentException.
        String column = columnName.toUpperCase();
        if (!COLUMNS.contains(column)) {
            throw new IllegalArgumentException("Unknown column: " + columnName);
        }
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement("SELECT * FROM T_UPLOAD WHERE " + column + "=?")) {
            ps.setString(1, value);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    // No match yields null; with several matches only the first row read is used.
                    return null;
                }
                UploadVO vo = new UploadVO();
                vo.setId(rs.getString("ID"));
                vo.setName(rs.getString("NAME"));
                vo.setFieldid(rs.getString("FIELDID"));
                vo.setType(rs.getString("TYPE"));
                // getLong gives 0 for an SQL NULL, so a missing size reads back as 0, not null.
                vo.setSize(rs.getLong("FILESIZE"));
                vo.setModifyDate(rs.getString("MODIFYDATE"));
                vo.setUserid(rs.getString("USERID"));
                vo.setPath(rs.getString("PATH"));
                vo.setFolderPath(rs.getString("FOLDERPATH"));
                // The table has no application column; the id comes from this bean.
                vo.setApplicationid(applicationId);
                return vo;
            }
        }
    }

    @Override
    public void doRemove(String id) throws Exception {
        try (Connection conn = getConnection()) {
            ConnectionManager.update(conn, "DELETE FROM T_UPLOAD WHERE ID=?", id);
        }
    }
}
