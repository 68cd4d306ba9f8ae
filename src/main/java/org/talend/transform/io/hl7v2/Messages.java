/*
 * Looks up HL7 v2 messages by key in the package's messages resource bundle, loaded once at class
 * initialization, and formats them with arguments through the shared helper.
 */
package org.talend.transform.io.hl7v2;

import java.util.ResourceBundle;

import org.talend.transform.common.message.MessagesCore;

public class Messages extends MessagesCore {
	private static final String BUNDLE_NAME = "org.talend.transform.io.hl7v2.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key, Object... args) {
		return getString(key, RESOURCE_BUNDLE, args);
	}

}
