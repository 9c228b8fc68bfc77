/*
 * Immutable, serializable message from a script to the front end. Lombok supplies the getters and
 * a constructor taking type, then content.
 */
package cn.elnorix.runtime.macro.runner;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * 脚本返回给前端的提示: type 1 提示, 32 需确认后继续
 */
@Getter
@AllArgsConstructor
public class JsMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int type;

    private final String content;
}
