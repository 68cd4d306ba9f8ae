/*
 * Stores a command's execution properties and decides from them whether Java calls are allowed.
 * Subclasses supply self(), so the setter returns their own command type.
 */
package org.talend.transform.runtime.common;

import java.util.Map;

/**
 * Holds the execution properties of a command.
 */
public abstract class ResourceExecutionCommandBase<C, S extends CommonExecutionStatus>
	implements ResourceExecutionCommand<C, S> {

	private Map<String, Object> _executionProperties;

	public ResourceExecutionCommandBase() {
	}

	@Override
	public Map<String, Object> getExecutionProperties() {
		return _executionProperties;
	}

	@Override
	public C setExecutionProperties(Map<String, Object> executionProperties) {
		_executionProperties = executionProperties;
		return self();
	}

	@Override
	public boolean isAllowJavaCall() {
		// A null properties map is passed on as it is.
		return ExecutionPropertiesUtils.isAllowJavaCall(_executionProperties);
	}
}
