/*
 * Treats a setting as an on/off switch and reads it again on every call.
 */
package com.synefen.saas.core.components;

import cn.elnorix.common.util.PropertyUtil;

/**
 * 功能开关: 设置项的值为 true 时开启
 */
public class FeatureOptionChecker {

    public static boolean isEnable(String option) {
        // Only "true", in any letter case, enables the switch. A missing setting or any other text
        // gives false.
        return Boolean.parseBoolean(PropertyUtil.get(option));
    }
}
