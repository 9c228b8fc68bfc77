/*
 * String helpers: a blank check, semicolon joining, UTF-8 decoding from int or byte arrays, and
 * HTML entity unescaping.
 */
package cn.elnorix.common.util;

import java.nio.charset.StandardCharsets;

/**
 * 字符串工具
 */
public class StringUtil {

    public static boolean isBlank(String str) {
        // trim removes leading and trailing characters up to and including space, so a
        // whitespace-only string counts as blank.
        return str == null || str.trim().isEmpty();
    }

    /**
     * 以分号连接多个值
     */
    public static String unite(Object[] values) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            // Values are joined in order, with null written as the text null. For example, [a, 1,
            // null] gives a;1;null.
            sb.append(value);
        }
        return sb.toString();
    }

    /** 每个 int 为一个字节(UTF-8) */
    public static String toString(int[] bytes, int offset, int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            // Each int is cut to its low 8 bits, so 200 becomes the byte -56, which is still the
            // same UTF-8 unit.
            b[i] = (byte) bytes[offset + i];
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    public static String toString(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, StandardCharsets.UTF_8);
    }

    /**
     * 还原被转义的 HTML 字符
     */
    public static String dencodeHTML(String str) {
        if (str == null) {
            return null;
        }
        // &amp; is replaced last, so &amp;lt; becomes &lt; rather than <.
        return str.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
    }
}
