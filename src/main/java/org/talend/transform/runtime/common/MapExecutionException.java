package org.talend.transform.runtime.common;

/**
 * A map execution failed beyond the executor's exception threshold.
 */
public class MapExecutionException extends RuntimeException {

	/**
	 * Kept fixed so serialized forms stay compatible while the fields are unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public MapExecutionException(String message) {
		super(message);
	}

	public MapExecutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
