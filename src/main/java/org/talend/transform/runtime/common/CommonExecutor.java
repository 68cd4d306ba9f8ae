/*
 * Executor contract: fluent setters for logging level and exception threshold, cleanup, and three
 * runtime-kind flags that factories filter on.
 */
package org.talend.transform.runtime.common;

public interface CommonExecutor {
	CommonExecutor setLoggingLevel(LoggingLevel level);
	CommonExecutor setLoggingLevel(String level);
	CommonExecutor setExceptionThreshold(SeverityLevel threshold);
	
	void cleanUp();
	boolean isEclipseRuntime();
	boolean isStandardRuntime();
	boolean isDSQLRuntime();
}
