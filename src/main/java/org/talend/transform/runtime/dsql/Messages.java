package org.talend.transform.runtime.dsql;

import java.util.ResourceBundle;

import org.talend.transform.common.message.MessagesCore;

/**
 * Looks up the messages of the DSQL map runtime from this package's resource bundle.
 */
public class Messages extends MessagesCore {

    /**
     * Loaded once when the class initializes. If the bundle cannot be found, getBundle throws and
     * the class fails to initialize.
     */
    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle.getBundle("org.talend.transform.runtime.dsql.messages"); //$NON-NLS-1$

    private Messages() {
    }

    public static String getMessage(String msgId, Object... args) {
        return getString(msgId, MESSAGE_BUNDLE, args);
    }
}
