package cn.elnorix.runtime.macro.runner;

import cn.elnorix.common.RunnableMeta;
import cn.elnorix.common.auth.IUser;
import cn.elnorix.common.data.ParamsTable;
import cn.elnorix.runtime.dynaform.document.model.IDocument;

import java.util.List;

/**
 * 脚本运行器
 */
public interface IRunner {

    /**
     * 绑定脚本环境: $CURRDOC 文档, $PARAMS 参数, $USER 用户, $ERRORS 错误列表
     */
    void initBSFManager(IDocument doc, ParamsTable params, IUser user, List<?> errors);

    /**
     * 运行脚本并返回其值(undefined 为 null, 字符串为 String, Java 对象为其本身)
     */
    Object run(RunnableMeta meta, String label, String script) throws Exception;
}
