/*
 * Resolves IDoc message ids against the package's messages resource bundle, loaded once at class
 * initialization, and passes parameters to the shared formatting helper.
 */
package org.talend.transform.io.idocs;

import java.util.ResourceBundle;

import org.talend.transform.common.message.MessagesCore;

public class Messages extends MessagesCore {

	private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle.getBundle("org.talend.transform.io.idocs.messages"); //$NON-NLS-1$

	private Messages() {
	}

	public static String getMessage(String msgId, Object... parameters) {
		return getString(msgId, MESSAGE_BUNDLE, parameters);
	}
}
