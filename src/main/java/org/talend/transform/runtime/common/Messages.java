/*
 * Resolves message ids against this package's messages bundle, formatting them with their
 * parameters through MessagesCore.
 */
package org.talend.transform.runtime.common;

import java.util.ResourceBundle;

import org.talend.transform.common.message.MessagesCore;

/**
 * Looks up messages of this package's resource bundle.
 */
public class Messages extends MessagesCore {

	/**
	 * Static fields are initialized in text order, so the bundle must be declared before the
	 * constants that call getMessage.
	 */
	private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle.getBundle("org.talend.transform.runtime.common.messages"); //$NON-NLS-1$

	public static final String ModelType_MAP = getMessage("ModelType_MAP"); //$NON-NLS-1$

	public static final String ModelType_MAP_ELEMENT = getMessage("ModelType_MAP_ELEMENT"); //$NON-NLS-1$

	private Messages() {
	}

	public static String getMessage(String msgId, Object... parameters) {
		return getString(msgId, MESSAGE_BUNDLE, parameters);
	}
}
