/*
 * Spring service that answers runtime form lookups by delegating to the design-time form service.
 */
package cn.elnorix.runtime.dynaform.form.service;

import cn.elnorix.designtime.common.service.DesignTimeServiceManager;
import cn.elnorix.runtime.dynaform.form.ejb.Form;

import java.util.Collection;

import org.springframework.stereotype.Service;

@Service
public class FormRunTimeServiceImpl implements FormRunTimeService {

    @Override
    public Collection<Form> getFormsByApplication(String applicationId) throws Exception {
        // Passes the application id and an empty second argument to the design-time list call;
        // exceptions propagate unchanged.
        return DesignTimeServiceManager.formDesignTimeService().list(applicationId, "");
    }
}
