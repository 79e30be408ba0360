/*
 * Captures the request context of the thread that calls init, through reflection, so that worker
 * threads running a parallel select can adopt it. setup installs and binds that captured context
 * on the current thread and replaces an effective archive route with a mapped one. clear unsets
 * the context and closes the mapped route. The reflective handles are resolved once in the static
 * block. useArchiveRoute and writtenInTX only read the current thread's route and transaction
 * state.
 */
package kd.bos.db;

import java.lang.reflect.Method;

import kd.bos.bundle.Resources;
import kd.bos.db.archive.ArchiveRoute;
import kd.bos.db.tx.RWTableInfo;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.ParallelExecuteContext;

/**
 * 线程并发处理Select语句的上下文信息
 */
class RequestParallelExecuteContext implements ParallelExecuteContext {

	private static Log logger = LogFactory.getLog(RequestParallelExecuteContext.class);

	private static Class<?> requestContextCls;

	private static Method requestContext_get;

	private static Method requestContext_set;

	private static Class<?> requestContextThreadBinder;

	private static Method requestContextThreadBinder_bind;

	/**
	 * Passing this array gives invoke exactly one null argument, so set receives null rather than
	 * being called with no arguments.
	 */
	private static final Object[] nullParameters = new Object[] { null };

	static {

		try {

			requestContextCls = Class.forName("kd.bos.context.RequestContext");

			requestContext_get = requestContextCls.getMethod("get");

			requestContext_set = requestContextCls.getMethod("set", requestContextCls);

			requestContext_get.setAccessible(true);

			requestContext_set.setAccessible(true);

			requestContextThreadBinder = Class.forName("kd.bos.context.RequestContextThreadBinder");

			requestContextThreadBinder_bind = requestContextThreadBinder.getMethod("bind", requestContextCls);

			requestContextThreadBinder_bind.setAccessible(true);

		} catch (Exception e) {

			// A lookup failure is only logged and leaves later handles null; init then throws,
			// because its call fails, the failure is logged and rc stays null.
			logger.error(e);
		}

	}

	/**
	 * Read once by init and reused by every later setup call on this instance.
	 */
	private Object rc;

	private ArchiveRoute ar;

	public void init() {

		try {

			rc = requestContext_get.invoke(null);

		} catch (Exception e) {

			logger.error(e);
		}

		if (rc == null) {

			throw new IllegalThreadStateException(
					Resources.get("bos-dbengine", "RequestParallelExecuteContext_0", "RequestContext为空，请检查线程环境是否正确。"));
		}

	}

	public void setup() {

		try {

			requestContext_set.invoke(null, rc);

			requestContextThreadBinder_bind.invoke(null, rc);

			// An effective route is swapped for the result of mapRoute, which clear later closes;
			// an ineffective one is dropped so clear closes nothing.
			ar = ArchiveRoute.get();

			if (ar != null) {

				if (ar.isEffective()) {

					ar = ArchiveRoute.mapRoute(ar.getRouteKey(), ar.getArchiveRouteKey());

				} else {

					ar = null;
				}
			}

		} catch (Exception e) {

			logger.error(e);
		}

	}

	public void clear() {

		try {

			// Only unsets the context; the thread binding made in setup is not undone here.
			requestContext_set.invoke(null, nullParameters);

		} catch (Exception e) {

			logger.error(e);

		} finally {

			// Runs in finally so the mapped route is closed even when resetting the context fails.
			if (ar != null) {

				ar.close();
			}
		}

	}

	/**
	 * Reads the thread's current route, not the field set in setup. With route key "a" and archive
	 * key "b", dbRoute "a" gives true, while "b" gives false.
	 */
	public boolean useArchiveRoute(String dbRoute) {

		ArchiveRoute ar = ArchiveRoute.get();

		if (ar != null) {

			if (ar.isEffective() && dbRoute.equals(ar.getRouteKey())
					&& !dbRoute.equals(ar.getArchiveRouteKey())) {

				return true;
			}
		}

		return false;
	}

	public boolean writtenInTX(String routeKey, String querySQL) {

		// True means the query goes back to the source. Outside a transaction the result is false
		// whenever SQL is present.
		if (querySQL == null) {// 无SQL时肯定回源

			return true;
		}

		if (TX.inTX()) {

			RWTableInfo rwTableInfo = RWTableInfo.parseRWTableInfo(querySQL);

			RequestContextInfo rc = RequestContextInfo.get();

			if (!TX.__canQueryOnReadOnlyDB(rc.getTenantId(), routeKey, rc.getAccountId(),
					rwTableInfo.getAllTables().toArray(new String[rwTableInfo.getAllTables().size()]))) {

				return true;
			}
		}

		return false;
	}

}
