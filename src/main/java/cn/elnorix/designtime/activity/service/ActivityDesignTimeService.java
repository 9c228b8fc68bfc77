package cn.elnorix.designtime.activity.service;

import cn.elnorix.common.model.activity.Activity;
import cn.elnorix.common.model.activity.ActivityParent;
import cn.elnorix.designtime.common.service.DesignTimeService;
import cn.elnorix.designtime.common.service.DesignTimeServiceManager;

import java.util.ArrayList;
import java.util.List;

public class ActivityDesignTimeService extends DesignTimeService<Activity> {

    public ActivityDesignTimeService() {
        super("activity", Activity.class);
    }

    /**
     * activity/&lt;id&gt;.json, 否则在各表单与视图的按钮中查找
     */
    @Override
    public Activity findById(String id) {
        Activity act = super.findById(id);
        if (act != null || id == null) {
            return act;
        }
        List<ActivityParent> parents = new ArrayList<>(DesignTimeServiceManager.formDesignTimeService().list("", null));
        parents.addAll(DesignTimeServiceManager.viewDesignTimeService().list("", null));
        for (ActivityParent parent : parents) {
            if ((act = parent.findActivity(id)) != null) {
                return act;
            }
        }
        return null;
    }
}
