/*
 * Looks up message texts by id in this package's messages bundle, and fills in the given
 * parameters through MessagesCore.
 */
package org.talend.transform.io.json.input;

import java.util.ResourceBundle;

import org.talend.transform.common.message.MessagesCore;

public class Messages extends MessagesCore {

  /**
   * Loaded once, when the class is initialized. A missing bundle makes that initialization fail.
   */
  private static final ResourceBundle MESSAGE_BUNDLE = ResourceBundle.getBundle("org.talend.transform.io.json.input.messages"); //$NON-NLS-1$

  private Messages() {
  }

  public static String getMessage(String msgId, Object... parameters) {
    return getString(msgId, MESSAGE_BUNDLE, parameters);
  }
}
