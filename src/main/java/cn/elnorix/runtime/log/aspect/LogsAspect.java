package cn.elnorix.runtime.log.aspect;

import org.aspectj.lang.JoinPoint;

public interface LogsAspect {

	/**
	 * 处理器流转流转登记日志切面
	 * @param point
	 * @throws Exception
	 */
	public void activityLogs(JoinPoint point) throws Exception;
	
	/**
	 * 流程处理时间日志切面
	 * @param point
	 * @throws Exception
	 */
	public void authtimeLogs(JoinPoint point) throws Exception;
}
