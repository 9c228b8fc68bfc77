/*
 * Uniform REST response body: an error code where 0 means success, a message, a data payload and
 * an optional errors object.
 */
package cn.elnorix.common.controller;

/**
 * REST 接口的统一返回
 */
public class Resource {

    private int errcode;

    private String errmsg;

    private Object data;

    private Object errors;

    public Resource(int errcode, String errmsg, Object data) {
        this(errcode, errmsg, data, null);
    }

    public Resource(int errcode, String errmsg, Object data, Object errors) {
        this.errcode = errcode;
        this.errmsg = errmsg;
        this.data = data;
        this.errors = errors;
    }

    public static Resource ok(Object data) {
        return new Resource(0, "ok", data);
    }

    /**
     * Success with a caller-chosen message in place of ok.
     */
    public static Resource ok(Object data, String errmsg) {
        return new Resource(0, errmsg, data);
    }

    public static Resource error(int errcode, String errmsg, Object errors) {
        return new Resource(errcode, errmsg, null, errors);
    }

    /** data 为出错的步骤 */
    public static Resource error(int errcode, String step, String errmsg, Object errors) {
        // Reuses the data slot for the name of the failing step, so clients read it from data
        // rather than from errors.
        return new Resource(errcode, errmsg, step, errors);
    }

    public int getErrcode() {
        return errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public Object getData() {
        return data;
    }

    public Object getErrors() {
        return errors;
    }
}
