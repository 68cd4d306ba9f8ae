package org.talend.transform.io.json.input;

import org.json.JSONObject;

public class JsonConverter {

  /**
   * Only the static method is used; no instances.
   */
  private JsonConverter() {
  }

  /**
   * The JSON text of a value read by org.json, as shown in messages: strings are quoted, and a JSON
   * null gives null.
   */
  public static String toString(Object jsValue) {
    // Numbers and booleans come back unquoted, as org.json writes them.
    return JSONObject.valueToString(jsValue);
  }
}
