package cn.elnorix.designtime.view.service;

import cn.elnorix.common.model.view.AbstractView;
import cn.elnorix.designtime.common.service.DesignTimeService;

public class ViewDesignTimeService extends DesignTimeService<AbstractView> {

    public ViewDesignTimeService() {
        super("view", AbstractView.class);
    }
}
