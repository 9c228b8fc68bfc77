/*
 * Thin service for domains that forwards each call unchanged to its own DmSQLDomainDAO;
 * AuthTimeServiceManager keeps one shared instance.
 */
package cn.elnorix.authtime.domain.service;

import cn.elnorix.authtime.domain.dao.DmSQLDomainDAO;
import cn.elnorix.authtime.domain.dao.DomainDAO;
import cn.elnorix.authtime.domain.model.DomainVO;

import java.util.Collection;

/**
 * 企业域业务
 */
public class DomainProcess {

    /**
     * DmSQLDomainDAO holds no fields, so one instance can serve every caller.
     */
    private final DomainDAO dao = new DmSQLDomainDAO();

    public Collection<DomainVO> getDomainByStatus(int status) throws Exception {
        return dao.queryByStatus(status);
    }

    public DomainVO getDomainByName(String name) throws Exception {
        return dao.getDomainByName(name);
    }

    public DomainVO doView(String id) throws Exception {
        return dao.find(id);
    }

    public void doCreate(DomainVO vo) throws Exception {
        dao.create(vo);
    }

    public void doUpdate(DomainVO vo) throws Exception {
        dao.update(vo);
    }
}
