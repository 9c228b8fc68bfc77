/*
 * Application definition whose own id also serves as its application id. Its data source
 * definition is looked up by datasourceId on each call and is left out of JSON output.
 */
package cn.elnorix.common.model.application;

import cn.elnorix.common.model.ValueObject;
import cn.elnorix.common.model.datasource.DataSource;
import cn.elnorix.designtime.common.service.DesignTimeServiceManager;
import com.alibaba.fastjson.annotation.JSONField;
import lombok.Getter;
import lombok.Setter;

/**
 * 应用(软件), 工作空间 application/&lt;id&gt;.json
 */
@Getter
@Setter
public class Application extends ValueObject {

    private String name;

    /** 类型, 2 为不推送角色的应用 */
    private int type;

    /** 应用数据源 id (datasource/&lt;id&gt;.json) */
    private String datasourceId;

    private String url;

    private boolean activated = true;

    @Override
    public String getApplicationid() {
        return getId();
    }

    @JSONField(serialize = false)
    public DataSource getDataSourceDefine() {
        return DesignTimeServiceManager.dataSourceDesignTimeService().findById(datasourceId);
    }
}
