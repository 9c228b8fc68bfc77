package cn.elnorix.designtime.resource.service;

import cn.elnorix.common.model.resource.ResourceVO;
import cn.elnorix.common.util.StringUtil;
import cn.elnorix.designtime.common.service.DesignTimeService;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class ResourceDesignTimeService extends DesignTimeService<ResourceVO> {

    public ResourceDesignTimeService() {
        super("resource", ResourceVO.class);
    }

    /**
     * 应用下该类型的顶级资源, 每个都带上逐级的下级资源, 按 orderno 排序
     */
    public List<ResourceVO> deepQueryAll(String applicationId, String type) {
        List<ResourceVO> all = ofTypeByOrder(list(applicationId, null), type);
        all.forEach(r -> r.setChildren(all.stream().filter(c -> r.getId().equals(c.getSuperior())).collect(Collectors.toList())));
        return all.stream().filter(r -> StringUtil.isBlank(r.getSuperior())).collect(Collectors.toList());
    }

    /**
     * 直接下级资源(type 为空时不限类型), 按 orderno 排序
     */
    public List<ResourceVO> getChildsByParentId(String parentId, String type) {
        return ofTypeByOrder(findBy("superior", parentId), type);
    }

    /** type 类型(为空时不限类型)的资源, 按 orderno 排序 */
    private static List<ResourceVO> ofTypeByOrder(List<ResourceVO> resources, String type) {
        return resources.stream()
                .filter(r -> StringUtil.isBlank(type) || type.equals(r.getType()))
                .sorted(Comparator.comparingInt(ResourceVO::getOrderno)).collect(Collectors.toList());
    }
}
