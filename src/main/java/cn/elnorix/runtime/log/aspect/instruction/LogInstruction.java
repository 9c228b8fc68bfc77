/*
 * Unit of logging work whose run may throw any exception.
 */
package cn.elnorix.runtime.log.aspect.instruction;

/**
 * 一条由 LogInstructionExecutor 在后台线程执行的日志指令
 */
public interface LogInstruction {

    void run() throws Exception;
}
