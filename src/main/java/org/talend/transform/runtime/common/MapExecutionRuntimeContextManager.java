package org.talend.transform.runtime.common;

/**
 * Holds the runtime context of the map running on the current thread.
 */
public class MapExecutionRuntimeContextManager {

	/**
	 * Each thread holds its own context, so maps running on different threads never see each
	 * other's context.
	 */
	private static final ThreadLocal<MapExecutionRuntimeContext> CONTEXT = new ThreadLocal<>();

	private MapExecutionRuntimeContextManager() {
	}

	public static void set(MapExecutionRuntimeContext context) {
		CONTEXT.set(context);
	}

	/**
	 * The context of the current thread, or null outside a map run.
	 */
	public static MapExecutionRuntimeContext get() {
		return CONTEXT.get();
	}

	/**
	 * Clears this thread's context so get returns null again; a pooled thread keeps the old
	 * context until this runs.
	 */
	public static void remove() {
		CONTEXT.remove();
	}
}
