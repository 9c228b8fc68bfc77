/*
 * Named style entry whose content field holds the style text; it inherits the id and scope fields.
 */
package cn.elnorix.common.model.stylerepository;

import cn.elnorix.common.model.ValueObject;
import lombok.Getter;
import lombok.Setter;

/**
 * 样式库, 工作空间 stylerepository/&lt;id&gt;.json
 */
@Getter
@Setter
public class StyleRepositoryVO extends ValueObject {

    private String name;

    private String content;
}
