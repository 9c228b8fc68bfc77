/*
 * Holds an action's settings and can run its before or after script. Each run uses the retract
 * variant of the script when the request parameters mark a retraction. A blank script gives null.
 * Otherwise the script is evaluated in a JavaScript runner bound to the user's session and an
 * application id.
 */
package cn.elnorix.common.model.activity;

import cn.elnorix.common.RunnableMeta;
import cn.elnorix.common.auth.IUser;
import cn.elnorix.common.data.ParamsTable;
import cn.elnorix.common.model.ValueObject;
import cn.elnorix.common.util.StringUtil;
import cn.elnorix.runtime.dynaform.document.model.IDocument;
import cn.elnorix.runtime.macro.runner.IRunner;
import cn.elnorix.runtime.macro.runner.JavaScriptFactory;

import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

/**
 * 按钮(操作), 工作空间 activity/&lt;id&gt;.json 或表单、视图的 activities.
 * type: 10 只运行脚本, 11 保存, 13 自定义脚本, 34 保存(另一种), 其余由各自的服务处理.
 */
@Getter
@Setter
public class Activity extends ValueObject implements RunnableMeta {

    private static final long serialVersionUID = 1L;

    private String name;

    private int type;

    private String beforeActionScript;

    private String afterActionScript;

    private String retractBeforeActionScript;

    private String retractAfterActionScript;

    private String actionScript;

    private String dispatcherUrl;

    private String fileNameScript;

    public Object runBeforeActionScript(IDocument doc, ParamsTable params, IUser user) throws Exception {
        // The label passed to runScript is the script kind, not the retract variant, so both
        // variants report as beforeActionScript.
        return runScript(doc, params, user, isRetract(params) ? retractBeforeActionScript : beforeActionScript,
                "beforeActionScript");
    }

    public Object runAfterActionScript(IDocument doc, ParamsTable params, IUser user) throws Exception {
        return runScript(doc, params, user, isRetract(params) ? retractAfterActionScript : afterActionScript,
                "afterActionScript");
    }

    /**
     * 撤回流程时运行撤回前/后脚本
     */
    private boolean isRetract(ParamsTable params) {
        // _flowType is read as a string; either "85" or "retracement" selects the retract scripts,
        // and any other value, including none, selects the normal ones.
        String flowType = params.getParameterAsString("_flowType");
        return "85".equals(flowType) || "retracement".equals(flowType);
    }

    private Object runScript(IDocument doc, ParamsTable params, IUser user, String script, String kind)
            throws Exception {
        // Returns before any runner is created, so a blank script needs no session or document.
        if (StringUtil.isBlank(script)) {
            return null;
        }
        // Uses the document's application id when there is a document and the id is not blank;
        // otherwise the activity's own application id is used.
        String applicationId = doc != null && !StringUtil.isBlank(doc.getApplicationid()) ? doc.getApplicationid()
                : getApplicationid();
        IRunner runner = JavaScriptFactory.getInstance(user.getSessionid(), applicationId);
        runner.initBSFManager(doc, params, user, new ArrayList<>());
        // The label reads, for example, Activity(a1).Save.afterActionScript for id a1, name Save
        // and kind afterActionScript.
        return runner.run(this, "Activity(" + getId() + ")." + name + "." + kind, script);
    }
}
