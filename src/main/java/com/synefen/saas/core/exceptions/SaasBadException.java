/*
 * Unchecked exception for failed business handling, so methods can throw it without declaring it.
 * The constructors mirror RuntimeException's message and cause forms.
 */
package com.synefen.saas.core.exceptions;

/**
 * 业务处理失败的运行时异常
 */
public class SaasBadException extends RuntimeException {

    public SaasBadException(String message) {
        super(message);
    }

    public SaasBadException(Throwable cause) {
        super(cause);
    }

    public SaasBadException(String message, Throwable cause) {
        super(message, cause);
    }
}
