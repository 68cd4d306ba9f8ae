package org.talend.transform.runtime.common;

/**
 * Status of a map execution.
 */
public interface MapExecutionStatus extends CommonExecutionStatus {
}
