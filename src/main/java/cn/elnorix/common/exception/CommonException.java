/*
 * Checked exception that takes a message and an optional cause, which callers must declare or
 * catch.
 */
package cn.elnorix.common.exception;

/**
 * 通用的受检异常
 */
public class CommonException extends Exception {

    public CommonException(String message) {
        super(message);
    }

    public CommonException(String message, Throwable cause) {
        super(message, cause);
    }
}
