/*
 * Each method only prints a fixed message to standard error; initialized returns false, so
 * RelationHISDAOAspect runs writes directly.
 */
package cn.elnorix.runtime.excutor.async;

import org.springframework.stereotype.Component;

@Component
public class RuntimeDaoCommandDispatch {

    public void addToExecGroup(RuntimeDaoCommand command) {
        System.err.println("重要队列: addToExecGroup todo: 被dev注释掉, 准备发送队列数据");
    }

    public static void initAsync() {
        System.err.println("重要队列: initAsync todo: 被dev注释掉, 准备发送队列数据");
    }

    public static boolean initialized() {
        System.err.println("重要队列: initialized todo: 被dev注释掉, 准备发送队列数据");
        return false;
    }

    public void kickOffAndClean() {
        System.err.println("重要队列: kickOffAndClean todo: 被dev注释掉, 准备发送队列数据");
    }
}
