/*
 * Keeps a per-thread chain of hints that override whether implicit transactions are enabled. Each
 * new hint becomes current and remembers the one it replaced.
 */
package kd.bos.db.tx;

import kd.bos.util.ThreadLocals;

/**
 * 显示/隐式事务提示,一般在需要显式/隐式事务时使用
 */
public class TXImplicitHint implements AutoCloseable {
	private static final ThreadLocal<TXImplicitHint> hints = ThreadLocals.create();
	private final TXImplicitHint parent;
	private final boolean enableImplicit;

	private TXImplicitHint(boolean enableImplicit) {
		this.enableImplicit = enableImplicit;
		this.parent = hints.get();
	}

	public static TXImplicitHint newHint(boolean enableImplicit) {
		TXImplicitHint hint = new TXImplicitHint(enableImplicit);
		hints.set(hint);
		return hint;
	}

	boolean isEnableImplicit() {
		return enableImplicit;
	}

	static TXImplicitHint getCurrent() {
		return hints.get();
	}

	@Override
	public void close() {
		// Close puts back the hint that was current when this one was made. Hints must therefore
		// be closed in reverse order of creation, for example with nested try-with-resources.
		hints.remove();
		if (parent != null) {
			hints.set(parent);
		}
	}
}
