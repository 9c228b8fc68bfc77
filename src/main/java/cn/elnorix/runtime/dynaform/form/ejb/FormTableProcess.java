package cn.elnorix.runtime.dynaform.form.ejb;

/**
 * 表单的数据表
 */
public interface FormTableProcess {

    /**
     * 表不存在时建表, 否则为新字段加列
     */
    void createOrUpdateDynaTable(Form form, Form oldForm) throws Exception;
}
