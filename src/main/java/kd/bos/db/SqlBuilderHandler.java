/*
 * Callback that turns SQL text, its parameter values and a trace span into a result of type R.
 */
package kd.bos.db;

import kd.bos.trace.TraceSpan;

@FunctionalInterface
interface SqlBuilderHandler<R>{

	R handle(String sql, Object[] params, TraceSpan traceSpan);
}
