/*
 * Unchecked exception for a resource that cannot be found, carrying only a message.
 */
package com.synefen.saas.core.exceptions;

/**
 * 找不到资源的运行时异常
 */
public class SaasNofoundException extends RuntimeException {

    public SaasNofoundException(String message) {
        super(message);
    }
}
