package cn.elnorix.common.model.chart;

import cn.elnorix.common.model.ValueObject;
import lombok.Getter;
import lombok.Setter;

/**
 * 图表, 工作空间 chart/&lt;id&gt;.json
 */
@Getter
@Setter
public class Chart extends ValueObject {

    private String name;
}
