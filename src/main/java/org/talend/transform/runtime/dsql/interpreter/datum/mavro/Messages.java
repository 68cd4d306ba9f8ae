package org.talend.transform.runtime.dsql.interpreter.datum.mavro;

import java.util.ResourceBundle;

import org.talend.transform.common.message.MessagesCore;

/**
 * Looks up the messages of the Mavro datums from this package's resource bundle.
 */
public class Messages extends MessagesCore {

    /**
     * Loaded at class initialisation; a missing bundle makes getBundle throw
     * MissingResourceException and the class fails to initialise.
     */
    private static final ResourceBundle MESSAGE_BUNDLE =
            ResourceBundle.getBundle("org.talend.transform.runtime.dsql.interpreter.datum.mavro.messages"); //$NON-NLS-1$

    private Messages() {
    }

    public static String get(String msgId, Object... args) {
        return getString(msgId, MESSAGE_BUNDLE, args);
    }
}
