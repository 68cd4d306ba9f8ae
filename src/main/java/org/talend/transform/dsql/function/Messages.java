package org.talend.transform.dsql.function;

import java.util.ResourceBundle;

import org.talend.transform.common.message.MessagesCore;

/**
 * Simple helper class to have fast access to the messages of this package.
 */
public class Messages extends MessagesCore {

    /**
     * Loaded once when the class is initialised; if the bundle is missing, class initialisation
     * fails.
     */
    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle.getBundle("org.talend.transform.dsql.function.messages");

    /**
     * To avoid any instantiation of Messages.
     */
    private Messages() {

    }

    /**
     * The arguments fill the placeholders of the message text, as done for the error messages that
     * name a property key.
     */
    public static String getMessage(String msgId, Object... args) {
        return getString(msgId, MESSAGE_BUNDLE, args);
    }
}
