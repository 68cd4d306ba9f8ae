package org.talend.transform.io;

import java.util.ResourceBundle;

import org.talend.transform.common.message.MessagesCore;

/**
 * Messages for i18n
 * 
 */
public class Messages extends MessagesCore {
    /**
     * The bundle is loaded when the class initializes; if it is missing, the class fails to load.
     */
    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle.getBundle("org.talend.transform.io.messages");

    /**
     * Only the static getMessage is meant to be used.
     */
    private Messages() {
    }

    /**
     * Get a key message using a MessageFormat given an arguments list.
     * 
     * @param msgId
     *            the message id in the localized messages files
     * @param args
     *            arguments given to the MessageFormat instance
     * 
     * @return the formatted message
     */
    public static String getMessage(final String msgId, final Object... args) {
        // Every lookup goes through the one bundle loaded when the class initializes.
        return getString(msgId, MESSAGE_BUNDLE, args);
    }
}
