/*
 * Intercepts every public method of AbstractDocStaticTblDAO and keeps documents in an Ehcache
 * cache keyed by id, creating the cache on first use. The method's short signature picks a case.
 * Reads check the cache before calling through, and writes refresh or evict the entry. Three calls
 * go to RuntimeDaoCommandDispatch for deferred execution when it is initialized and run directly
 * otherwise. getConnection and setConnection pass straight through. Any throwable is rethrown as a
 * plain Exception that carries only its message.
 */
package cn.elnorix.runtime.excutor.async;

import cn.elnorix.common.model.ValueObject;
import cn.elnorix.common.util.cache.EhcacheProvider;
import cn.elnorix.common.util.cache.IMyCache;
import cn.elnorix.common.util.cache.IMyElement;
import cn.elnorix.common.util.cache.MyCacheManager;
import cn.elnorix.runtime.common.dao.WrapConnection;
import cn.elnorix.runtime.dynaform.document.dao.AbstractDocStaticTblDAO;
import cn.elnorix.runtime.dynaform.document.model.IDocument;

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
public class DocumentDAOAspect {
	private Logger logger = LoggerFactory
			.getLogger(DocumentDAOAspect.class);
	
	private static final String CACHE_KEY = "RUNTIME_DAO_CACHE_KEY";

	@Autowired
	private RuntimeDaoCommandDispatch commandDispatch;
	
	@Pointcut("(execution(public * cn.elnorix.runtime.dynaform.document.dao.AbstractDocStaticTblDAO.*(..)))")
	public void pointCut() {
	}

	@Around("pointCut()")
	public Object around(ProceedingJoinPoint pjp) throws Exception {
		try {
			String methodName = pjp.getSignature().getName();
			if (methodName.equals("getConnection")
					|| methodName.equals("setConnection")) {
				return pjp.proceed();
			}

			Object[] args = pjp.getArgs();
			AbstractDocStaticTblDAO thisObj = (AbstractDocStaticTblDAO) pjp.getTarget();
			// Proxy class names carry a $$ suffix, and splitting on it recovers the plain class
			// name: a.B$$EnhancerBySpringCGLIB$$1 gives a.B.
			String typeName = thisObj.getClass().getName().split("[$][$]")[0];
			WrapConnection wconn = thisObj.getConnection();
			
			String signLongString = pjp.getSignature().toString();
			// Signature text such as IDocument a.B.find(String) ends after its last dot in
			// find(String), which is the form the case labels match.
			int pos = signLongString.lastIndexOf(".");
			String signString = signLongString.substring(pos + 1,
					signLongString.length());
			EhcacheProvider provider = (EhcacheProvider) MyCacheManager
					.getProviderInstance();
			IMyCache iMyCache = provider.getCache(CACHE_KEY);
			if(iMyCache==null) {
				// 24L*60L*60L = 86400, the seconds in one day, is passed for both time arguments.
				iMyCache = provider.createCache(CACHE_KEY,
						50000, false, false, 24L * 60L * 60L,
						24L * 60L * 60L);
			}
			
			Object o = null;
			ValueObject vo = null;
			String key = null;
			IMyElement element = null;
			
			switch (signString) {
			case "find(String)":
				key = (String) args[0];
				// A cached null counts as a hit. Only a missing element triggers the DAO call, and
				// its result, even a null one, is then cached.
				element = iMyCache.get(key);
				o = element == null ? null : element.getValue();
				if (element == null) { 
					o = pjp.proceed();
					iMyCache.put(key, o);
				}
				return o;
			case "create(ValueObject)":
				o = pjp.proceed();
				vo = (ValueObject) args[0];
				// The argument object itself is cached, not the DAO's return value.
				iMyCache.put(vo.getId(), vo);
				return o;
			case "update(ValueObject)":
				o = pjp.proceed();
				vo = (ValueObject) args[0];
				iMyCache.put(vo.getId(), vo);
				return o;
			case "remove(String)":
				o = pjp.proceed();
				key = (String) args[0];
				iMyCache.remove(key);
				return o;
				
			// Stored, updated and created documents are cached only after the DAO call succeeds; a
			// removed one leaves the cache first.
			case "storeDocument(Document)":
				vo = (ValueObject) args[0];
				o = pjp.proceed();
				iMyCache.put(vo.getId(), vo);
				return o;
			case "removeDocument(IDocument)":
				key = ((IDocument) args[0]).getId();
				iMyCache.remove(key);
				o = pjp.proceed();
				return o;
			case "updateDocument(IDocument)":
				vo = (ValueObject) args[0];
				o = pjp.proceed();
				iMyCache.put(vo.getId(), null);
				iMyCache.put(vo.getId(), vo);
				return o;

			case "createDocument(IDocument)":
				vo = (ValueObject) args[0];
				o = pjp.proceed();
				iMyCache.put(vo.getId(), vo);
				return o;

			case "createDocument(IDocument,int)":

				int type = ((Integer) args[1]).intValue();
				o = pjp.proceed();
				// Only type 1 caches the document; any other type just runs the DAO call.
				if (type == 1) {
					vo = (ValueObject) args[0];
					iMyCache.put(vo.getId(), vo);
				}
				return o;

			case "findVersions(String)":
				key = (String) args[0];
				element = iMyCache.get(key);
				o = element == null ? null : element.getValue();
				if (element == null) {
					// thisObj is the raw target, so this find bypasses the aspect, and the cache
					// has to be filled here.
					o = thisObj.find(key);
					iMyCache.put(key, o);
				}
				return ((IDocument) o).getVersions();

			case "isExist(String)":
				key = (String) args[0];
				element = iMyCache.get(key);
				o = element == null ? null : element.getValue();
				if (element == null) {
					o = thisObj.find(key);
					iMyCache.put(key, o);
				}
				// Existence means the cached or freshly found value is not null.
				return o != null;
				
			case "createAuthDocWithCondition(String,String,Collection)":
				// These cases return null straight away, whether the work was queued or run
				// inline.
				asyncExecMethod(pjp, methodName, args, typeName, wconn);
				return o;

			case "createDocumentHead(IDocument)":
				asyncExecMethod(pjp, methodName, args, typeName, wconn);
				return o;
			case "removeAuthByDoc(Document)":
				asyncExecMethod(pjp, methodName, args, typeName, wconn);
				return o;
			case "updateWordField(String,String,String,String)":
				// The id is the fourth argument, the content the first and the field name the
				// second. Only a document loaded on a cache miss is patched; a cached one is left
				// unchanged.
				key = (String) args[3];
				element = iMyCache.get(key);
				o = element == null ? null : element.getValue();
				if (element == null) {
					o = thisObj.find(key);
					IDocument doc = (IDocument) o;
					String content = (String) args[0];
					String fieldname = (String) args[1];
					doc.findItem(fieldname).setValue(content);
					iMyCache.put(key, o);
				}
				asyncExecMethod(pjp, methodName, args, typeName, wconn);
						
				return o;
				
			case "updateFileSorting(String,String,String,String)":
				//-- 缓存中取
				key = (String) args[0];
				element = iMyCache.get(key);
				o = element == null ? null : element.getValue();
				if (element == null) {
					o = thisObj.find(key);
				}
					// -- 设置缓存数据
					IDocument doc = (IDocument) o;
					String fieldname = (String) args[2];
					String content = (String) args[3];
					doc.findItem(fieldname).setValue(content);
					iMyCache.put(key, o);
				asyncExecMethod(pjp, methodName, args, typeName, wconn);
														
				return o;				
				
			default:
				o = pjp.proceed();
				return o;
			}
		} catch (Throwable e) {
			// The new Exception keeps only the message, so the original type and stack trace are
			// dropped.
			throw new Exception(e.getMessage());
		}

	}

	private void asyncExecMethod(ProceedingJoinPoint pjp, String methodName,
			Object[] args, String typeName, WrapConnection wconn)
			throws Throwable {
		// When dispatch is initialized, the call is queued as a RuntimeDaoCommand holding the
		// class name, method name, arguments and the connection's application id, and is not run
		// now.
		if (RuntimeDaoCommandDispatch.initialized()) {
			commandDispatch.addToExecGroup(new RuntimeDaoCommand(typeName, methodName, args, wconn.getApplicationId()));
		} else {
			pjp.proceed();
		}
	}
}
