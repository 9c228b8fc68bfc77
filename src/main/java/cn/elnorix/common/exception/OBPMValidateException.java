/*
 * Unchecked exception whose message is a validation text; getValidateMessage simply returns that
 * message.
 */
package cn.elnorix.common.exception;

/**
 * 校验不通过的异常, 其信息可直接展示给用户
 */
public class OBPMValidateException extends RuntimeException {

    public OBPMValidateException(String validateMessage) {
        super(validateMessage);
    }

    public String getValidateMessage() {
        return getMessage();
    }
}
