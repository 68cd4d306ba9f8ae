package org.talend.maplang.el.interpreter;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of the expression language interpreter and functions.
 */
public class Messages {

    /**
     * The bundle is loaded once when the class is initialised. If it is missing, the class fails
     * to initialise.
     */
    private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle.getBundle("org.talend.maplang.el.interpreter.messages");

    private Messages() {

    }

    /**
     * The arguments fill the placeholders of the message text. An unknown key gives the key between
     * exclamation marks.
     */
    public static String getMessage(String msgId, Object... args) {
        try {
            String text = MESSAGE_BUNDLE.getString(msgId);
            // Without arguments the text is returned as is. With arguments, MessageFormat rules
            // apply, so a literal single quote must be doubled, as in "it''s {0}".
            return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
        } catch (MissingResourceException e) {
            return '!' + msgId + '!';
        }
    }
}
