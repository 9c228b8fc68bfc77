/*
 * Runtime document that adds submitted child documents, delete and edit flags, and on-demand
 * lookups of its flow state and form to the plain field data. Each lookup call asks the service
 * again rather than keeping the result: the flow state comes from a flow runtime service built for
 * the document's application id, and the form comes from the design-time form service.
 */
package cn.elnorix.runtime.dynaform.document.ejb;

import cn.elnorix.common.util.StringUtil;
import cn.elnorix.designtime.common.service.DesignTimeServiceManager;
import cn.elnorix.runtime.dynaform.document.model.PureDocument;
import cn.elnorix.runtime.dynaform.form.ejb.Form;
import cn.elnorix.runtime.workflow.storage.runtime.ejb.FlowRuntimeServiceImpl;
import cn.elnorix.runtime.workflow.storage.runtime.ejb.FlowStateRT;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 运行时文档: 数据加上提交的子文档、删除/编辑标记与所属表单
 */
@Getter
@Setter
public class Document extends PureDocument {

    private static final long serialVersionUID = 1L;

    private List<Document> subDocuments;

    private boolean delete;

    private boolean edit;

    /**
     * 前端提交的子文档, 没有时为 null
     */
    @JsonIgnore
    public List<Document> getFrontSubDocuments() {
        // An empty list is reported the same as no list, so callers need only test for null.
        return subDocuments == null || subDocuments.isEmpty() ? null : subDocuments;
    }

    public void removeSubDocument(String id) {
        if (subDocuments != null) {
            // A null id removes nothing, because the predicate then rejects every entry.
            subDocuments.removeIf(d -> id != null && id.equals(d.getId()));
        }
    }

    public void setState(String stateid) {
        setStateid(stateid);
    }

    /**
     * 文档的流程实例, 没有时为 null
     */
    @JsonIgnore
    public FlowStateRT getState() throws Exception {
        if (StringUtil.isBlank(getStateid())) {
            return null;
        }
        // A fresh flow runtime service is built for the document's own application on every call.
        return new FlowRuntimeServiceImpl(getApplicationid()).findFlowStateRT(getStateid());
    }

    @JsonIgnore
    public Form getForm() {
        return DesignTimeServiceManager.formDesignTimeService().doView(getFormid());
    }
}
