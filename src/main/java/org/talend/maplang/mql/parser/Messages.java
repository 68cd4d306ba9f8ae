/*
 * Gives the query parser's messages, read by id from one resource bundle and filled with
 * parameters.
 */
package org.talend.maplang.mql.parser;

import java.util.ResourceBundle;

import org.talend.transform.common.message.MessagesCore;

/**
 * Messages of the query language parser and model.
 */
public class Messages extends MessagesCore {

    /**
     * Loaded once when the class initializes; a missing bundle makes the class fail to load.
     */
    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle
            .getBundle("org.talend.maplang.mql.parser.messages"); //$NON-NLS-1$

    private Messages() {
    }

    /**
     * Hands this class's bundle to the inherited getString.
     */
    public static String getMessage(String msgId, Object... parameters) {
        return getString(msgId, MESSAGE_BUNDLE, parameters);
    }
}
