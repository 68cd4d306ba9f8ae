package org.talend.transform.runtime.common;

/**
 * Status of a structure conversion.
 */
public interface StructConversionStatus extends CommonExecutionStatus {
}
