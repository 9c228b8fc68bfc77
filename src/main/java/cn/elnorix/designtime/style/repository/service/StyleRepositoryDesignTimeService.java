package cn.elnorix.designtime.style.repository.service;

import cn.elnorix.common.model.stylerepository.StyleRepositoryVO;
import cn.elnorix.designtime.common.service.DesignTimeService;

import java.util.Collection;

public class StyleRepositoryDesignTimeService extends DesignTimeService<StyleRepositoryVO> {

    public StyleRepositoryDesignTimeService() {
        super("stylerepository", StyleRepositoryVO.class);
    }

    public Collection<StyleRepositoryVO> getStyleRepositoryByApplication(String applicationId) {
        return findBy("applicationid", applicationId);
    }
}
