/*
 * Runtime entry point for listing every form that belongs to one application.
 */
package cn.elnorix.runtime.dynaform.form.service;

import cn.elnorix.runtime.dynaform.form.ejb.Form;

import java.util.Collection;

/**
 * 运行时的表单查询
 */
public interface FormRunTimeService {

    Collection<Form> getFormsByApplication(String applicationId) throws Exception;
}
