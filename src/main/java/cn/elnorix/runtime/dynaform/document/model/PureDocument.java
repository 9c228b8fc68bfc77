/*
 * Holds a document's metadata and its field items in an insertion-ordered map keyed by field name,
 * so items are listed in the order they were first added. Adding an item under an existing name
 * replaces the old value but keeps its original position.
 */
package cn.elnorix.runtime.dynaform.document.model;

import cn.elnorix.common.model.ValueObject;
import cn.elnorix.runtime.dynaform.document.ejb.Item;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * 文档的数据: 表单、状态、版本与各字段值
 */
@Getter
@Setter
public class PureDocument extends ValueObject implements IDocument {

    private static final long serialVersionUID = 1L;

    private String formid;

    private String formname;

    private String stateid;

    private String parent;

    private String sign;

    private int versions;

    private String author;

    private Date created;

    private Date lastmodified;

    private String lastFlowOperation;

    @Getter(AccessLevel.NONE)
    private final Map<String, Item> itemMap = new LinkedHashMap<>();

    @Override
    public Item findItem(String name) {
        // A null name returns null without consulting the map.
        return name == null ? null : itemMap.get(name);
    }

    public void addItem(Item item) {
        // The item's current name is used as the key, so renaming an item after it is added leaves
        // it stored under the old key.
        itemMap.put(item.getName(), item);
    }

    @Override
    public Collection<Item> getItems() {
        return itemMap.values();
    }

    /**
     * 字段值, 没有该字段时为 null
     */
    public Object getItemValue(String name) {
        Item item = findItem(name);
        return item == null ? null : item.getValue();
    }
}
