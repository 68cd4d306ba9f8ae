package org.talend.transform.io.cobol;

import java.util.ResourceBundle;

import org.talend.transform.common.message.MessagesCore;

/**
 * Looks up the COBOL reader and writer messages from this package's resource bundle.
 */
public class Messages extends MessagesCore {

    /**
     * Loaded once when the class is first used; a missing bundle fails then with
     * MissingResourceException.
     */
    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle.getBundle("org.talend.transform.io.cobol.messages"); //$NON-NLS-1$

    private Messages() {
    }

    public static String getMessage(String msgId, Object... parameters) {
        return getString(msgId, MESSAGE_BUNDLE, parameters);
    }
}
