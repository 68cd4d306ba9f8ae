/*
 * Looks up CSV messages by id, with their arguments, in this package's bundle. The bundle is
 * loaded once, when the class is first used.
 */
package org.talend.transform.io.csv;

import java.util.ResourceBundle;

import org.talend.transform.common.message.MessagesCore;

public class Messages extends MessagesCore {

    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle.getBundle("org.talend.transform.io.csv.messages"); //$NON-NLS-1$

    private Messages() {
        // prevent instantiation
    }

    public static String getMessage(String msgId, Object... args) {
        return getString(msgId, MESSAGE_BUNDLE, args);
    }

}
