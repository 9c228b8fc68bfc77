/*
 * Contract for looking up, creating and updating a flow instance by its id.
 */
package cn.elnorix.runtime.workflow.storage.runtime.ejb;

/**
 * 流程实例的存取
 */
public interface FlowRuntimeService {

    FlowStateRT findFlowStateRT(String id) throws Exception;

    void doCreate(FlowStateRT state) throws Exception;

    void doUpdate(FlowStateRT state) throws Exception;
}
