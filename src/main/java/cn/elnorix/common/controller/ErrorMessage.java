/*
 * Error entry with a code, a message and the field it concerns.
 */
package cn.elnorix.common.controller;

import lombok.Data;

/**
 * 错误信息
 */
@Data
public class ErrorMessage {

    private int errcode;

    private String errmsg;

    private String field;
}
