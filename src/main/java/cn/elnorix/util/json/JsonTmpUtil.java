/*
 * Wraps json-lib's JSONArray.fromObject with a fresh JsonConfig on each call, its cycle strategy
 * set to lenient.
 */
package cn.elnorix.util.json;

import net.sf.json.JSONArray;
import net.sf.json.JsonConfig;
import net.sf.json.util.CycleDetectionStrategy;

public class JsonTmpUtil {

    /** JSON 文本、集合或数组转为 JSONArray; 循环引用不报错而略过 */
    public static JSONArray fromObject(Object object) {
        JsonConfig config = new JsonConfig();
        config.setCycleDetectionStrategy(CycleDetectionStrategy.LENIENT);
        return JSONArray.fromObject(object, config);
    }
}
