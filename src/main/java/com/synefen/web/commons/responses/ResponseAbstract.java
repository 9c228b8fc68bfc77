package com.synefen.web.commons.responses;

import java.io.Serializable;

/**
 * 响应对象基类
 */
public abstract class ResponseAbstract implements Serializable {
}
