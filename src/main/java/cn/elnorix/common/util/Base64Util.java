/*
 * Encodes bytes as standard Base64 text using the JDK encoder.
 */
package cn.elnorix.common.util;

import java.util.Base64;

/**
 * BASE64 编码工具
 */
public class Base64Util {

    public static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
