package org.talend.maplang.mql.interpreter;

import java.util.ResourceBundle;

import org.talend.transform.common.message.MessagesCore;

/**
 * Simple helper class to have fast access to the messages of the query language interpreter.
 */
public class Messages extends MessagesCore {

    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle.getBundle("org.talend.maplang.mql.interpreter.messages");

    /**
     * To avoid any instantiation of Messages.
     */
    private Messages() {

    }

    /**
     * The arguments fill the placeholders of the message text.
     */
    public static String getMessage(String msgId, Object... args) {
        return getString(msgId, MESSAGE_BUNDLE, args);
    }
}
