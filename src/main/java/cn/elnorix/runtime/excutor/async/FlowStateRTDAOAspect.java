/*
 * Intercepts public methods of AbstractFlowStateRTDAO and mirrors FlowStateRT objects in Redis.
 * create and update go through the dispatch helper and then store the argument object. remove also
 * deletes the NodeRT and ActorRT keys that start with the id. find reads Redis first and falls
 * back to the DAO. getConnection, setConnection and unmatched methods pass straight through, and
 * failures are logged and rethrown unchanged.
 */
package cn.elnorix.runtime.excutor.async;

import cn.elnorix.runtime.common.dao.WrapConnection;
import cn.elnorix.runtime.workflow.storage.runtime.dao.AbstractFlowStateRTDAO;
import cn.elnorix.runtime.workflow.storage.runtime.ejb.FlowStateRT;

import java.util.Set;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class FlowStateRTDAOAspect {
	private Logger logger = LoggerFactory
			.getLogger(FlowStateRTDAOAspect.class);
	
	private static final String CACHE_KEY = "RUNTIME_DAO_CACHE_KEY";
	@Autowired
	private RedisUtil redisUtil;
	@Autowired
	private RuntimeDaoCommandDispatch commandDispatch;
	
	@Pointcut("(execution(public * cn.elnorix.runtime.workflow.storage.runtime.dao.AbstractFlowStateRTDAO.*(..)))")
	public void pointCut() {
	}

	@Around("pointCut()")
	public Object around(ProceedingJoinPoint pjp) throws Throwable {
		try {
			String methodName = pjp.getSignature().getName();
			if (methodName.equals("getConnection")
					|| methodName.equals("setConnection")) {
				return pjp.proceed();
			}

			Object[] args = pjp.getArgs();
			AbstractFlowStateRTDAO thisObj = (AbstractFlowStateRTDAO) pjp.getTarget();
			String typeName = thisObj.getClass().getName().split("[$][$]")[0];
			WrapConnection wconn = thisObj.getConnection();
			
			String signLongString = pjp.getSignature().toString();
			int pos = signLongString.lastIndexOf(".");
			String signString = signLongString.substring(pos + 1,
					signLongString.length());
			logger.debug("MethodInterceptor ARROUND $${}",signString);
			
			Object o = null;

			switch (signString) {
			case "create(FlowStateRT)":
				asyncExecMethod(pjp, methodName, args, typeName, wconn);
				FlowStateRT flowState = (FlowStateRT) args[0];
				if(flowState!=null) {
					String id = flowState.getId();
					// An id of a-b-c gives the key FlowStateRT:a:b:c, and 0L is passed through as
					// set's third argument.
					String key = "FlowStateRT:"+id.replace("-", ":");
					redisUtil.set(key, flowState, 0L);
				}
				break;
			case "update(FlowStateRT)":
				asyncExecMethod(pjp, methodName, args, typeName, wconn);
				flowState = (FlowStateRT) args[0];
				if(flowState!=null) {
					String id = flowState.getId();
					String key = "FlowStateRT:"+id.replace("-", ":");
					redisUtil.set(key, flowState, 0L);
				}
				break;
			case "remove(String)":
				asyncExecMethod(pjp, methodName, args, typeName, wconn);
				String id = (String)args[0];
				String key = "FlowStateRT:"+id.replace("-", ":");
				o = redisUtil.get(key);
				// Node and actor keys are cleared only when the FlowStateRT entry itself was
				// present.
				if(o!=null) {
					redisUtil.del(key);
					// These patterns use the raw id with its dashes, unlike the FlowStateRT key,
					// and the trailing * matches any suffix.
					Set<String> nkeys = redisUtil.keys("NodeRT:"+id+"*");
	            	for(String nkey:nkeys) {
						redisUtil.del(nkey);
	            	}
	            	Set<String> akeys = redisUtil.keys("ActorRT:"+id+"*");
	            	for(String akey:akeys) {
	            		redisUtil.del(akey);
	            	}
				}
				break;
			case "find(String)":
				id = (String)args[0];
				key = "FlowStateRT:"+id.replace("-", ":");
				o = redisUtil.get(key);
				// A null DAO result is not stored, so every lookup of a missing flow reaches the
				// DAO.
				if(o==null) {
					o = pjp.proceed();
					if(o!=null) {
						redisUtil.set(key, o, 0L);
					}
				}
				break;			
			case "queryFlowStateRTByDocId(String)":
				o = pjp.proceed();
				break;
			default:
				o = pjp.proceed();
				break;
			}
			// create and update return null, and remove returns whatever Redis held under the key
			// beforehand, possibly null.
			return o;
		} catch (Throwable e) {
			// Any failure is logged and passed on to the caller.
			logger.error(e.getMessage());
			e.printStackTrace();
			throw e;
		}

	}

	private void asyncExecMethod(ProceedingJoinPoint pjp, String methodName,
			Object[] args, String typeName, WrapConnection wconn)
			throws Throwable {
		// When dispatch is initialized, the call is queued as a command and not run here.
		if (RuntimeDaoCommandDispatch.initialized()) {
			commandDispatch.addToExecGroup(new RuntimeDaoCommand(typeName, methodName, args, wconn.getApplicationId()));
		} else {
			pjp.proceed();
		}
	}
}
