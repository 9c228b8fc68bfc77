/*
 * Wraps the public methods of AbstractRelationHISDAO with a shared in-memory cache and a choice
 * between running or queueing writes. The switch dispatches on the short signature text.
 * find(String) reads through the cache. create, update, remove and removeByDocument go through
 * asyncExecMethod, then refresh or evict the cached entry by id. Every other method just proceeds.
 */
package cn.elnorix.runtime.excutor.async;

import cn.elnorix.common.dao.IRuntimeDAO;
import cn.elnorix.common.model.ValueObject;
import cn.elnorix.common.util.cache.EhcacheProvider;
import cn.elnorix.common.util.cache.IMyCache;
import cn.elnorix.common.util.cache.IMyElement;
import cn.elnorix.common.util.cache.MyCacheManager;
import cn.elnorix.runtime.common.dao.WrapConnection;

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
public class RelationHISDAOAspect {
    private Logger logger = LoggerFactory.getLogger(RelationHISDAOAspect.class);
    private static final String CACHE_KEY = "RUNTIME_DAO_CACHE_KEY";

    @Autowired
    private RuntimeDaoCommandDispatch commandDispatch;

    @Pointcut("(execution(public * cn.elnorix.runtime.workflow.storage.runtime.dao.AbstractRelationHISDAO.*(..)))")
    public void pointCut() {
    }

    @Around("pointCut()")
    public Object around(ProceedingJoinPoint pjp) throws Throwable {
        try {
            String methodName = pjp.getSignature().getName();

            // Connection accessors pass straight through, so they are never cached or queued.
            if (methodName.equals("getConnection") || methodName.equals("setConnection"))
                return pjp.proceed();

            Object[] args = pjp.getArgs();
            IRuntimeDAO thisObj = (IRuntimeDAO) pjp.getTarget();
            // Keeps the text before the first "$$", so "x.RelationHISDAO$$Enhancer" becomes
            // "x.RelationHISDAO", a name RuntimeDaoCommandExecutor can load with Class.forName.
            String typeName = thisObj.getClass().getName().split("[$][$]")[0];
            WrapConnection wconn = thisObj.getConnection();

            // AspectJ prints e.g. "void AbstractRelationHISDAO.create(ValueObject)"; the text
            // after the last dot, "create(ValueObject)", is what the switch matches.
            String signLongString = pjp.getSignature().toString();
            int pos = signLongString.lastIndexOf(".");
            String signString = signLongString.substring(pos + 1, signLongString.length());
            logger.debug("MethodInterceptor ARROUND $${}--{}", pjp.getSignature(), signString);

            // One cache, keyed only by id, is shared by every intercepted DAO type; it is created
            // on first use.
            EhcacheProvider provider = (EhcacheProvider) MyCacheManager.getProviderInstance();
            IMyCache iMyCache = provider.getCache(CACHE_KEY);
            if (iMyCache == null) {
                iMyCache = provider.createCache(CACHE_KEY, 50000, false, false, 86400, 86400);
            }

            Object o = null;
            ValueObject vo = null;
            String key = null;
            switch (signString) {
                // create and update return null even when the target ran at once, and cache the
                // passed object under its id.
                case "create(ValueObject)":
                    asyncExecMethod(pjp, methodName, args, typeName, wconn);
                    vo = (ValueObject) args[0];
                    iMyCache.put(vo.getId(), vo);
                    return o;
                case "update(ValueObject)":
                    asyncExecMethod(pjp, methodName, args, typeName, wconn);
                    vo = (ValueObject) args[0];
                    iMyCache.put(vo.getId(), vo);
                    return o;
                // Breaks out to the code after the switch, which runs the call and evicts the id.
                case "remove(String)":
                    break;
                case "removeByDocument(String)":
                    asyncExecMethod(pjp, methodName, args, typeName, wconn);
                    key = (String) args[0];
                    iMyCache.remove(key);
                    return o;
                // A hit returns the cached value without calling the target; a miss runs find and
                // caches whatever it returned.
                case "find(String)":
                    key = (String) args[0];
                    IMyElement element = iMyCache.get(key);
                    o = element == null ? null : element.getValue();
                    if (element == null) {
                        o = pjp.proceed();
                        iMyCache.put(key, o);
                    }
                    return o;
                default:
                    o = pjp.proceed();
                    return o;
            }
            asyncExecMethod(pjp, methodName, args, typeName, wconn);
            key = (String) args[0];
            iMyCache.remove(key);
            return o;
        } catch (Throwable e) {
            logger.error(e.getMessage());
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * initialized() returns false, so the target method runs now; the other branch would record
     * the args array as given plus the connection's application id.
     */
    private void asyncExecMethod(ProceedingJoinPoint pjp, String methodName, Object[] args, String typeName, WrapConnection wconn) throws Throwable {
        if (RuntimeDaoCommandDispatch.initialized()) {
            commandDispatch.addToExecGroup(new RuntimeDaoCommand(typeName, methodName, args, wconn.getApplicationId()));
        } else {
            pjp.proceed();
        }
    }

}
