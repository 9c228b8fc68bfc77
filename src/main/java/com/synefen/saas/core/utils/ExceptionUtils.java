/*
 * Renders a throwable's full stack trace, with its cause chain, as one string by printing it into
 * an in-memory writer.
 */
package com.synefen.saas.core.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {

    /** 异常的完整堆栈文本 */
    public static String getStackMessage(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
