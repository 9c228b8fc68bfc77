package cn.elnorix.runtime.macro.runner;

import java.io.Serializable;

/**
 * 脚本返回给前端的提示: type 1 提示, 32 需确认后继续
 */
public class JsMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int type;

    private final String content;

    public JsMessage(int type, String content) {
        this.type = type;
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }
}
