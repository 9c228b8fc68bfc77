/*
 * Contract for aspect advice that adds, cancels or updates triggers from an intercepted join
 * point.
 */
package cn.elnorix.scheduler;

import org.aspectj.lang.JoinPoint;

public interface TriggerAspect {
   public void addTrigger(JoinPoint joinPoint) throws Exception;
   public void cancelTrigger(JoinPoint joinPoint) throws Exception ;
   public void updateTrigger(JoinPoint joinPoint) throws Exception;
}
