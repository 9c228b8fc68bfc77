package cn.elnorix.designtime.form.service;

import cn.elnorix.designtime.common.service.DesignTimeService;
import cn.elnorix.runtime.dynaform.form.ejb.Form;

public class FormDesignTimeService extends DesignTimeService<Form> {

    public FormDesignTimeService() {
        super("form", Form.class);
    }
}
