package cn.elnorix.conf;

import cn.elnorix.common.util.PropertyUtil;

/**
 * 登录页的配置
 */
public class LoginConfig {

    /** 首页模板的面板类型(设置 home.template.borad.type) */
    public static String getHomeTemplateBoradType() {
        return PropertyUtil.get("home.template.borad.type");
    }
}
