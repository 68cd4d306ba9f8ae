package org.talend.transform.io.json.input;

import org.json.JSONObject;
import org.talend.transform.io.json.model.JsonChoiceModel;
import org.talend.transform.io.json.model.JsonModel;
import org.talend.transform.io.json.model.JsonObjectModel;

/**
 * Told by the emitter of the JSON values that do not fit the schema; the emitter then goes on with
 * the rest.
 */
public interface JsonErrorHandler {

  /**
   * The value is not of the kind the model reads, for example a string where an object is
   * expected; it is left out.
   */
  void valueDoesNotMatchObject(JsonModel<?> model, Object jsValue);

  /**
   * The object lacks a member that its model marks as mandatory.
   */
  void mandatoryMemberNotFound(JsonObjectModel model, JSONObject jsObject, String member);

  /**
   * The object has a member its model does not know; the member is left out.
   */
  void unknownMemberFound(JsonObjectModel model, JSONObject jsObject, String member);

  /**
   * The value fits none of the alternatives of the union, and the matcher returned null.
   */
  void valueDoesNotMatchAnyAlternative(JsonChoiceModel model, Object jsValue);
}
