package cn.elnorix.runtime.workflow.storage.runtime.dao;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 达梦(及代替它的 H2)上的流程实例 DAO; 取自 Spring 以便切面生效
 */
@Component
@Scope("prototype")
public class DmFlowStateRTDAO extends AbstractFlowStateRTDAO {
}
