/*
 * Wraps a ThreadReadWriteContext so that it can be closed as an RWContext.
 */
package kd.bos.db.splittingread;

import java.util.Objects;

public class RWContextImpl implements RWContext {

	private final ThreadReadWriteContext context;

	public RWContextImpl(ThreadReadWriteContext context) {
		Objects.requireNonNull(context, "ThreadReadWriteContext can not be null");
		this.context = context;
	}

	public RWContextImpl(String modeStr) {
		SplittingReadWriteMode mode = null;
		if (modeStr != null)
			mode = SplittingReadWriteMode.fromConfig(modeStr);

		// Only a mode that parses to read gives a read context; null, or any other mode, falls
		// back to a write context.
		if (mode == SplittingReadWriteMode.read) {
			context = ThreadReadWriteContext.createRead();
		} else {
			context = ThreadReadWriteContext.createWrite();
		}
	}

	@Override
	public void close() {
		context.close();
	}

}
