package org.talend.transform.runtime.common;

import java.util.Map;

/**
 * One execution of a resource: its location, its execution properties and the status of its last
 * run. Setters return the command itself (see {@link #self()}).
 */
public interface ResourceExecutionCommand<C, S extends CommonExecutionStatus> {

	ResourceLocation getResourceLocation();

	S getExecutionStatus();

	/**
	 * Returns the command itself, typed as C, so calls can be chained.
	 */
	C setExecutionStatus(S executionStatus);

	Map<String, Object> getExecutionProperties();

	C setExecutionProperties(Map<String, Object> executionProperties);

	/**
	 * Whether the execution properties allow calls to Java code.
	 */
	boolean isAllowJavaCall();

	/**
	 * Returns this typed as C, which lets base-class setters return the concrete command type.
	 */
	C self();
}
