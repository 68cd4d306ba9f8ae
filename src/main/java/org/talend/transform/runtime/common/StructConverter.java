package org.talend.transform.runtime.common;

/**
 * Converts structures; implementations are found by {@link StructConverterFactory}.
 */
public interface StructConverter extends CommonExecutor {
}
