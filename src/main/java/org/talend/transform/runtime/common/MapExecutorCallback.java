package org.talend.transform.runtime.common;

/**
 * Receives the object produced by a successful map execution.
 */
public interface MapExecutorCallback {
	void setResult(Object result);
}
