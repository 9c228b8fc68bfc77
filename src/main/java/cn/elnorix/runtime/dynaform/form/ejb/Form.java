/*
 * Form definition that owns the field list and activities and turns request parameters into a
 * document. Creating a document sets its identity and links, makes sure every data field has an
 * item, and copies in type-converted parameter values. It then runs the value scripts on the
 * filled document. Field and activity lookups scan the list on each call, and convert normalises
 * values into doubles, timestamps or strings to match the column type.
 */
package cn.elnorix.runtime.dynaform.form.ejb;

import cn.elnorix.common.RunnableMeta;
import cn.elnorix.common.auth.IUser;
import cn.elnorix.common.data.ParamsTable;
import cn.elnorix.common.model.ValueObject;
import cn.elnorix.common.model.activity.Activity;
import cn.elnorix.common.model.activity.ActivityParent;
import cn.elnorix.common.util.StringUtil;
import cn.elnorix.runtime.dynaform.document.ejb.Document;
import cn.elnorix.runtime.dynaform.document.ejb.Item;
import cn.elnorix.runtime.macro.runner.IRunner;
import cn.elnorix.runtime.macro.runner.JavaScriptFactory;
import cn.elnorix.util.sequence.Sequence;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * 表单, 工作空间 form/&lt;id&gt;.json: 字段(按钮字段以 "@type" 指定 ButtonField)与按钮.
 * 文档保存在表 tableName(默认 TLK_表单名)中, 每个数据字段一列.
 */
@Getter
@Setter
public class Form extends ValueObject implements ActivityParent, RunnableMeta {

    private static final long serialVersionUID = 1L;

    private String name;

    private String tableName;

    private List<FormField> fields = new ArrayList<>();

    private List<Activity> activities = new ArrayList<>();

    public String getTableName() {
        // A blank table name falls back to the prefix plus the form name, so the name Leave gives
        // TLK_Leave.
        return StringUtil.isBlank(tableName) ? "TLK_" + name : tableName;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    public Map<String, FormField> getAllFieldMap() {
        Map<String, FormField> map = new LinkedHashMap<>();
        for (FormField field : fields) {
            // The map is keyed by field id, not name. A later field with a duplicate id replaces
            // the earlier value but keeps the earlier position.
            map.put(field.getId(), field);
        }
        return map;
    }

    /**
     * 对应表中一列的字段(按钮等除外)
     */
    public List<FormField> dataFields() {
        List<FormField> list = new ArrayList<>();
        for (FormField field : fields) {
            // Form order is kept, and fields reporting false, such as buttons, are dropped.
            if (field.isDataField()) {
                list.add(field);
            }
        }
        return list;
    }

    public FormField findFieldByName(String name) {
        for (FormField field : fields) {
            // Names are compared exactly, including case, and the first match is returned.
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    @Override
    public Activity findActivity(String id) {
        for (Activity act : activities) {
            if (act.getId().equals(id)) {
                return act;
            }
        }
        return null;
    }

    @JSONField(serialize = false)
    @JsonIgnore
    public String getSimpleClassName() {
        return getClass().getSimpleName();
    }

    @JSONField(serialize = false)
    @JsonIgnore
    public String getUri() {
        return "form/" + getId();
    }

    public Document createDocument(ParamsTable params, IUser user) throws Exception {
        Document doc = new Document();
        // The sequence id, domain, author and creation time are set before the shared filling
        // step, so user must not be null here.
        doc.setId(Sequence.getSequence());
        doc.setDomainid(user.getDomainid());
        doc.setAuthor(user.getId());
        doc.setCreated(new Date());
        return createDocument(doc, params, user);
    }

    /**
     * 以参数中同名的值填入文档各字段(缺的字段补上), 再计算有值脚本的字段
     */
    public Document createDocument(Document doc, ParamsTable params, IUser user) throws Exception {
        doc.setFormid(getId());
        doc.setFormname(name);
        // An application id already on the document takes precedence over the form's.
        if (StringUtil.isBlank(doc.getApplicationid())) {
            doc.setApplicationid(getApplicationid());
        }
        for (FormField field : dataFields()) {
            // Existing items are reused, so values already on the document survive when the
            // parameters lack that field.
            Item item = doc.findItem(field.getName());
            if (item == null) {
                item = new Item(field.getName(), field.getFieldtype(), null);
                doc.addItem(item);
            }
            // The type is reset even on existing items, keeping them aligned with the current
            // field definition.
            item.setType(field.getFieldtype());
            Object value = params.getParameter(field.getName());
            // A parameter value takes precedence over the current value. For example, parameter
            // days = "3" on a NUMBER field stores 3.0.
            item.setValue(convert(value != null ? value : item.getValue(), field.getFieldtype()));
        }
        // Value scripts run only after every data field has an item holding its converted value.
        return recalculateDocument(doc, params, user);
    }

    public Document recalculateDocument(Document doc, ParamsTable params, IUser user) throws Exception {
        for (FormField field : fields) {
            // Fields are walked in form order, so a script sees results from earlier fields'
            // scripts but not from later ones.
            if (field.isDataField() && !StringUtil.isBlank(field.getValueScript())) {
                // Unlike validation, this path reads the user's session id, so user must not be
                // null.
                IRunner runner = JavaScriptFactory.getInstance(user.getSessionid(), getApplicationid());
                runner.initBSFManager(doc, params, user, new ArrayList<>());
                Object value = runner.run(field, "Form(" + getId() + ")." + name + "." + field.getName()
                        + ".valueScript", field.getValueScript());
                // An item is expected to exist for the field, since createDocument adds one for
                // every data field before calling here. The script result is converted like a
                // parameter.
                doc.findItem(field.getName()).setValue(convert(value, field.getFieldtype()));
            }
        }
        return doc;
    }

    /**
     * 按列类型转换字段值: 空串在数字与日期列为 null
     */
    static Object convert(Object value, String type) {
        if (value instanceof String[]) {
            // A multi-valued parameter is first joined into a single value.
            value = StringUtil.unite((String[]) value);
        }
        if (value == null) {
            return null;
        }
        if ("NUMBER".equals(type)) {
            if (value instanceof Number) {
                // Any Number becomes a double; Integer 7 gives 7.0.
                return ((Number) value).doubleValue();
            }
            // Text is trimmed and parsed through BigDecimal, so " 12.50 " gives 12.5, and
            // non-numeric text throws NumberFormatException.
            return value.toString().trim().isEmpty() ? null : new BigDecimal(value.toString().trim()).doubleValue();
        }
        if ("DATE".equals(type)) {
            if (value instanceof Date) {
                // A Date becomes a Timestamp with the same millisecond value.
                return new Timestamp(((Date) value).getTime());
            }
            String s = value.toString().trim();
            if (s.isEmpty()) {
                return null;
            }
            // Ten-character text is treated as yyyy-MM-dd and gets 00:00:00 appended. Longer text
            // must follow Timestamp.valueOf's yyyy-mm-dd hh:mm:ss[.f] format.
            return Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s);
        }
        // For any other type, including VARCHAR and TEXT, the value's toString is stored.
        return value.toString();
    }
}
