/*
 * Loads per-language text tables from the classpath resource language/<LANG>.properties, read as
 * UTF-8, and caches each table under the upper-cased language code. Later lookups for that
 * language reuse the cached table. getType, getProperty and replaceText all go through get. For a
 * blank language, get hands back a fresh empty table and caches nothing.
 */
package cn.elnorix.util.property;

import cn.elnorix.common.util.StringUtil;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 多语言文本, 取自程序所带的 language/<语言>.properties (CN, EN)
 */
public class MultiLanguageProperty {

    /** 语言的类型号为其在此表中的位置 + 1 */
    private static final List<String> TYPES = Arrays.asList("CN", "EN", "TW");

    /**
     * Keys are upper-cased, so "cn" and "CN" share one entry. A language with no resource caches
     * an empty table and is never looked up again.
     */
    private static final Map<String, Properties> LANGS = new ConcurrentHashMap<>();

    private static Properties get(String language) {
        if (StringUtil.isBlank(language)) {
            return new Properties();
        }
        return LANGS.computeIfAbsent(language.toUpperCase(), lang -> {
            Properties props = new Properties();
            try (InputStream in = MultiLanguageProperty.class.getClassLoader()
                    .getResourceAsStream("language/" + lang + ".properties")) {
                // A missing resource leaves props empty instead of failing.
                if (in != null) {
                    props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                // When reading fails, computeIfAbsent stores nothing, so the next call tries the
                // file again.
                throw new IllegalStateException("cannot read language " + lang, e);
            }
            return props;
        });
    }

    /** 语言的类型号, 程序不带该语言时为 0 */
    public static int getType(String language) {
        // An empty table gives 0; otherwise the result is the position in TYPES plus 1, e.g. "en"
        // gives 2. A loaded code that is not in TYPES gives -1 + 1 = 0. get runs first, so a null
        // language never reaches toUpperCase.
        return get(language).isEmpty() ? 0 : TYPES.indexOf(language.toUpperCase()) + 1;
    }

    public static String getProperty(String language, String key, String defaultValue) {
        return get(language).getProperty(key, defaultValue);
    }

    /** 译出 {*[key]*} 中的 key, 无译文时为 key 本身 */
    public static String replaceText(String application, String language, String text) {
        // The whole text is the lookup key, and the text itself comes back when no entry exists.
        return get(language).getProperty(text, text);
    }
}
