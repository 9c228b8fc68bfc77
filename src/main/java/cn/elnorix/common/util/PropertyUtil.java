/*
 * Reads configuration. Keys read through get look in JVM system properties first, then in the
 * myapps file. Each named properties file is loaded once and cached per name in a concurrent map.
 * Loading merges every classpath resource with that name; for names other than myapps, a file
 * under the real path is then laid over them.
 */
package cn.elnorix.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 读取系统配置: 系统属性优先, 其次为类路径下的 myapps.properties;
 * 其它配置文件(sso、skin)先从程序真实路径读取, 再从类路径读取
 */
public class PropertyUtil {

    private static final Map<String, Properties> PROPS = new ConcurrentHashMap<>();

    public static String get(String key) {
        String value = System.getProperty(key);
        return value != null ? value : getProp("myapps").getProperty(key);
    }

    /**
     * 程序的真实路径(上传文件、sso.properties、initTable.log 所在目录)
     */
    public static String getPath() {
        String path = get("real.path");
        // A missing real.path resolves home against the working directory, so starting in /opt/app
        // gives /opt/app/home.
        return new File(path == null ? "home" : path).getAbsolutePath();
    }

    public static String getByPropName(String propName, String key) {
        return getProp(propName).getProperty(key);
    }

    public static Properties getProp(String propName) {
        return PROPS.computeIfAbsent(propName, PropertyUtil::load);
    }

    /**
     * 是否为集群(网络)环境
     */
    public static boolean IsNetworkEnvironment() {
        // Any value other than true (case ignored) gives false, and so does a missing key.
        return Boolean.parseBoolean(get("network.environment"));
    }

    private static Properties load(String propName) {
        Properties props = new Properties();
        String fileName = propName + ".properties";
        try {
            // 类路径上同名文件按从后往前加载, 靠前的(如测试配置)覆盖靠后的
            List<URL> urls = Collections.list(PropertyUtil.class.getClassLoader().getResources(fileName));
            // Reversing the enumeration makes later loads override earlier ones, so the first
            // resource found has the final say.
            Collections.reverse(urls);
            for (URL url : urls) {
                try (InputStream in = url.openStream()) {
                    props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            }
            // getPath reads from myapps, so myapps itself skips the real-path lookup rather than
            // requesting myapps while it is still being loaded.
            File file = "myapps".equals(propName) ? null : new File(getPath(), fileName);
            if (file != null && file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            // An I/O failure is rethrown unchecked, and computeIfAbsent then caches nothing for
            // that name, so the next call tries again.
            throw new IllegalStateException("无法读取配置文件" + fileName, e);
        }
        return props;
    }
}
