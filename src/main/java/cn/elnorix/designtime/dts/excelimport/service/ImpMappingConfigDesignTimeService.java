package cn.elnorix.designtime.dts.excelimport.service;

import cn.elnorix.common.model.dts.excelimport.ImpMappingConfigVO;
import cn.elnorix.designtime.common.service.DesignTimeService;

public class ImpMappingConfigDesignTimeService extends DesignTimeService<ImpMappingConfigVO> {

    public ImpMappingConfigDesignTimeService() {
        super("impmappingconfig", ImpMappingConfigVO.class);
    }
}
