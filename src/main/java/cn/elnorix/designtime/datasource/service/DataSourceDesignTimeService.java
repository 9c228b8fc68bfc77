package cn.elnorix.designtime.datasource.service;

import cn.elnorix.common.model.datasource.DataSource;
import cn.elnorix.designtime.common.service.DesignTimeService;

public class DataSourceDesignTimeService extends DesignTimeService<DataSource> {

    public DataSourceDesignTimeService() {
        super("datasource", DataSource.class);
    }

    public DataSource getDataSourceByName(String name, String applicationId) {
        return findInApplication("name", name, applicationId);
    }
}
