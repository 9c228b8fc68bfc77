/*
 * Implements DomainDAO over the T_DOMAIN table through ConnectionManager, mapping each row to a
 * DomainVO in one private helper. Lookups by name or id return the first row or null. Create and
 * update stamp the modification time with the current moment.
 */
package cn.elnorix.authtime.domain.dao;

import cn.elnorix.authtime.common.dao.ConnectionManager;
import cn.elnorix.authtime.domain.model.DomainVO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 企业域DAO - 达梦数据库(由 H2 代替)
 */
public class DmSQLDomainDAO implements DomainDAO {

    public DomainVO getDomainByName(String name) throws Exception {
        List<DomainVO> list = query("SELECT * FROM T_DOMAIN WHERE NAME=?", name);
        // When several rows share a name, only the first one returned is used.
        return list.isEmpty() ? null : list.get(0);
    }

    public DomainVO find(String id) throws Exception {
        List<DomainVO> list = query("SELECT * FROM T_DOMAIN WHERE ID=?", id);
        return list.isEmpty() ? null : list.get(0);
    }

    public Collection<DomainVO> queryByStatus(int status) throws Exception {
        return query("SELECT * FROM T_DOMAIN WHERE STATUS=? ORDER BY NAME", status);
    }

    public void create(DomainVO vo) throws Exception {
        // The insert writes a new Date rather than vo's own lastModifyTime, which stays unchanged
        // on vo.
        ConnectionManager.update("INSERT INTO T_DOMAIN (ID, NAME, STATUS, LASTMODIFYTIME) VALUES (?,?,?,?)",
                vo.getId(), vo.getName(), vo.getStatus(), new Date());
    }

    public void update(DomainVO vo) throws Exception {
        // Set on vo before writing, so the caller sees the same time that was stored.
        vo.setLastModifyTime(new Date());
        ConnectionManager.update("UPDATE T_DOMAIN SET NAME=?, STATUS=?, LASTMODIFYTIME=? WHERE ID=?",
                vo.getName(), vo.getStatus(), vo.getLastModifyTime(), vo.getId());
    }

    private List<DomainVO> query(String sql, Object... params) throws Exception {
        List<DomainVO> list = new ArrayList<>();
        for (Map<String, Object> row : ConnectionManager.query(sql, params)) {
            DomainVO vo = new DomainVO();
            vo.setId((String) row.get("ID"));
            vo.setName((String) row.get("NAME"));
            // Read through Number because the driver may return Integer or another numeric class
            // for the column.
            vo.setStatus(((Number) row.get("STATUS")).intValue());
            vo.setLastModifyTime((Date) row.get("LASTMODIFYTIME"));
            list.add(vo);
        }
        return list;
    }
}
