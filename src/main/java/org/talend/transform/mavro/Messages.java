package org.talend.transform.mavro;

import java.util.ResourceBundle;

import org.talend.transform.common.message.MessagesCore;

/**
 * Looks up the Mavro messages from this package's resource bundle.
 */
public class Messages extends MessagesCore {

    /**
     * Loaded once when the class is first used, for the default locale; a missing bundle makes
     * class loading fail.
     */
    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle.getBundle("org.talend.transform.mavro.messages"); //$NON-NLS-1$

    private Messages() {
    }

    /**
     * Parameters fill the placeholders of the message found under msgId.
     */
    public static String get(String msgId, Object... parameters) {
        return getString(msgId, MESSAGE_BUNDLE, parameters);
    }
}
