package cn.elnorix.designtime.workflow.definition.service;

import cn.elnorix.common.model.workflow.BillDefiVO;
import cn.elnorix.designtime.common.service.DesignTimeService;

public class BillDefiDesignTimeService extends DesignTimeService<BillDefiVO> {

    public BillDefiDesignTimeService() {
        super("billdefi", BillDefiVO.class);
    }
}
