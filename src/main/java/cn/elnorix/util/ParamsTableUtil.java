/*
 * Merges a script request body into an existing parameter table through
 * DocumentRequestUtil.mergeContent, adding document field values only when before is false.
 */
package cn.elnorix.util;

import cn.elnorix.common.data.ParamsTable;

/**
 * 参数表工具
 */
public class ParamsTableUtil {

    /**
     * 把执行前(before)/执行后脚本请求的包体并入参数表; 执行后脚本时文档的字段值也并入
     */
    public static ParamsTable parseAndMergeActionB_A(ParamsTable params, String actId, String content, boolean before) {
        return DocumentRequestUtil.mergeContent(params, actId, content, !before);
    }
}
