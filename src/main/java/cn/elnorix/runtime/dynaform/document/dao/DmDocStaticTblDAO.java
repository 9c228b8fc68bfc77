package cn.elnorix.runtime.dynaform.document.dao;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 达梦(及代替它的 H2)上的文档 DAO; 取自 Spring 以便 DocumentDAOAspect 生效
 */
@Component
@Scope("prototype")
public class DmDocStaticTblDAO extends AbstractDocStaticTblDAO {
}
