package cn.elnorix.designtime.api.service;

import cn.elnorix.common.model.api.ApiConfig;
import cn.elnorix.designtime.common.service.DesignTimeService;

public class ApiDesignTimeService extends DesignTimeService<ApiConfig> {

    public ApiDesignTimeService() {
        super("api", ApiConfig.class);
    }
}
