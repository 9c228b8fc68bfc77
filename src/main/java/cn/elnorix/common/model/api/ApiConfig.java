package cn.elnorix.common.model.api;

import cn.elnorix.common.RunnableMeta;
import cn.elnorix.common.model.ValueObject;
import lombok.Getter;
import lombok.Setter;

/**
 * 接口配置, 工作空间 api/&lt;id&gt;.json
 */
@Getter
@Setter
public class ApiConfig extends ValueObject implements RunnableMeta {

    private String name;

    /** 请求地址, {name} 部分匹配任意值 */
    private String requestUrl;

    private String path;

    private String responseScript;

    /** json, xml, binary 或其它(文本) */
    private String responseType;
}
