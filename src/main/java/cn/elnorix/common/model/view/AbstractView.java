/*
 * View definition that links a search form, a related form, its columns and its actions; the
 * action and column lists start empty. The search form is fetched from the form design-time
 * service on each call. findActivity scans the actions in list order.
 */
package cn.elnorix.common.model.view;

import cn.elnorix.common.model.ValueObject;
import cn.elnorix.common.model.activity.Activity;
import cn.elnorix.common.model.activity.ActivityParent;
import cn.elnorix.designtime.common.service.DesignTimeServiceManager;
import cn.elnorix.runtime.dynaform.form.ejb.Form;
import com.alibaba.fastjson.annotation.JSONField;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * 视图, 工作空间 view/&lt;id&gt;.json: 查询表单与按钮
 */
@Getter
@Setter
public class AbstractView extends ValueObject implements ActivityParent {

    private String name;

    /** 查询表单 id */
    private String searchFormId;

    private List<Activity> activities = new ArrayList<>();

    /** 列出其文档的表单 id */
    private String relatedForm;

    private List<Column> columns = new ArrayList<>();

    @JSONField(serialize = false)
    public Form getSearchForm() {
        return DesignTimeServiceManager.formDesignTimeService().findById(searchFormId);
    }

    @JSONField(serialize = false)
    public String getSimpleClassName() {
        return "View";
    }

    @Override
    public Activity findActivity(String id) {
        // The first action whose id equals the argument wins, and the result is null when none
        // matches. A null argument throws NullPointerException.
        return activities.stream().filter(a -> id.equals(a.getId())).findFirst().orElse(null);
    }
}
