package cn.elnorix.authtime.domain.dao;

import cn.elnorix.authtime.domain.model.DomainVO;

import java.util.Collection;

/**
 * Data access for enterprise domains: lookups by name, id or status, plus create and update.
 */
public interface DomainDAO {

    DomainVO getDomainByName(String name) throws Exception;

    DomainVO find(String id) throws Exception;

    Collection<DomainVO> queryByStatus(int status) throws Exception;

    void create(DomainVO vo) throws Exception;

    void update(DomainVO vo) throws Exception;
}
