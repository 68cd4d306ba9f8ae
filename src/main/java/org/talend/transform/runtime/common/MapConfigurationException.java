package org.talend.transform.runtime.common;

/**
 * A map cannot be set up or is not set up.
 */
public class MapConfigurationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MapConfigurationException(String message) {
		super(message);
	}

	public MapConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The message becomes the cause's toString, or null when the cause is null.
	 */
	public MapConfigurationException(Throwable cause) {
		super(cause);
	}
}
