/*
 * Looks up messages in the bundle org.talend.transform.common.utils.messages, loaded once at class
 * initialisation, passing the id, bundle and arguments to the inherited getString.
 */
package org.talend.transform.common.utils;

import java.util.ResourceBundle;

import org.talend.transform.common.message.MessagesCore;

public class Messages extends MessagesCore {

    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle
            .getBundle("org.talend.transform.common.utils.messages"); //$NON-NLS-1$

    private Messages() {
    }

    public static String getMessage(String msgId, Object... args) {
        return getString(msgId, MESSAGE_BUNDLE, args);
    }

}
