package cn.elnorix.designtime.application.service;

import cn.elnorix.common.model.application.Application;
import cn.elnorix.designtime.common.service.DesignTimeService;

public class ApplicationDesignTimeService extends DesignTimeService<Application> {

    public ApplicationDesignTimeService() {
        super("application", Application.class);
    }
}
