/*
 * Looks up localized message texts in the org.talend.transform.io.xml.messages bundle by passing
 * the message ID and arguments to MessagesCore.getString.
 */
package org.talend.transform.io.xml;

import java.util.ResourceBundle;

import org.talend.transform.common.message.MessagesCore;

public class Messages extends MessagesCore {

    /**
     * Loaded once when the class initializes; if the bundle cannot be found, class initialization
     * fails.
     */
    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle.getBundle("org.talend.transform.io.xml.messages");

    private Messages() {
        // prevent instantiation
    }

    public static String getMessage(String msgId, Object... args){
        return getString(msgId, MESSAGE_BUNDLE, args);
    }

}
