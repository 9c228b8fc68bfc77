/*
 * Maps a value-object class name to a new DAO. Only the domain class is known; any other name,
 * including null, throws IllegalArgumentException.
 */
package cn.elnorix.runtime.common.dao;

import cn.elnorix.authtime.domain.dao.DmSQLDomainDAO;
import cn.elnorix.authtime.domain.model.DomainVO;

/**
 * 按值对象类名取系统库的默认DAO
 */
public class DAOFactory {

    public static Object getDefaultDAO(String voClassName) throws Exception {
        if (DomainVO.class.getName().equals(voClassName)) {
            return new DmSQLDomainDAO();
        }
        throw new IllegalArgumentException("no DAO for " + voClassName);
    }
}
