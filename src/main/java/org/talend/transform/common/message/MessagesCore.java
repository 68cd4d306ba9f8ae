package org.talend.transform.common.message;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Base of the per-package Messages classes: formats a message of a resource bundle with its parameters.
 */
public abstract class MessagesCore {

	protected static String getString(String msgId, ResourceBundle bundle, Object... parameters) {
		try {
			String text = bundle.getString(msgId);
			return parameters == null || parameters.length == 0 ? text : MessageFormat.format(text, parameters);
		} catch (MissingResourceException e) {
			// A missing key returns "!msgId!" instead of throwing, so the gap shows in the output.
			return '!' + msgId + '!';
		}
	}
}
