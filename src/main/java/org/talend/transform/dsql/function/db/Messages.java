package org.talend.transform.dsql.function.db;

import java.util.ResourceBundle;

import org.talend.transform.common.message.MessagesCore;

public class Messages extends MessagesCore {

    private static final ResourceBundle MESSAGE_BUNDLE =
            ResourceBundle.getBundle("org.talend.transform.dsql.function.db.messages"); //$NON-NLS-1$
    
    private Messages() {
    }
    
    /**
     * Helper method to retrieve formatted message.
     *
     * @param msgId message's key
     * @param args optional arguments
     * @return formatted message for given arguments
     */
    public static String getMessage(String msgId, Object... args) {
        // Keys are looked up in the db package messages bundle, loaded once when the class is
        // first used.
        return getString(msgId, MESSAGE_BUNDLE, args);
    }

}
