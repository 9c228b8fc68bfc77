/*
 * Holds one DAO call as data (class name, method name, arguments, application id) for
 * RuntimeDaoCommandExecutor to replay by reflection; serializing it needs every argument to be
 * serializable.
 */
package cn.elnorix.runtime.excutor.async;

import java.io.Serializable;

public class RuntimeDaoCommand implements Serializable {
    private static final long serialVersionUID = -8260229527298904718L;
    private String className;
    private String methodName;
    private Object[] args;
    private String applicationId;

    public String getApplicationId() {
        return applicationId;
    }

    public String getClazzName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public Object[] getArgs() {
        return args;
    }

    public RuntimeDaoCommand(String className, String methodName, Object[] args, String applicationId) {
        this.className = className;
        this.methodName = methodName;
        this.args = args;
        this.applicationId = applicationId;
    }

    @Override
    public String toString() {
        // args is joined as an array reference, so the text shows its identity, not its elements.
        return className + "." + methodName + "(" + args + ")@" + applicationId;
    }
}
