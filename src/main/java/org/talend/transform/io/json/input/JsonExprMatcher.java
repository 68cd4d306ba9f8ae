package org.talend.transform.io.json.input;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.talend.transform.io.json.model.JsonArrayModel;
import org.talend.transform.io.json.model.JsonChoiceModel;
import org.talend.transform.io.json.model.JsonModel;
import org.talend.transform.io.json.model.JsonObjectModel;
import org.talend.transform.io.json.model.JsonPrimitiveModel;

/**
 * Chooses the first alternative whose isPresent expression is true. The expression of an
 * alternative sees the operands of the value as that alternative would read them, on top of the
 * operands emitted so far. An alternative with no expression is chosen when the value is of its
 * kind.
 */
public class JsonExprMatcher implements JsonMatcher {

  private final JsonExprInterpreter _interpreter;

  public JsonExprMatcher(JsonExprInterpreter interpreter) {
    _interpreter = interpreter;
  }

  @Override
  public JsonModel<?> match(JsonChoiceModel model, Object jsValue) {
    for (JsonModel<?> alternative : model.getAlternatives()) {
      if (alternative.getIsPresentExprAsText() == null) {
        if (alternative.isCompatible(jsValue)) {
          return alternative;
        }
        continue;
      }
      // The finally clears the tentative values even when the expression throws. Without it, the
      // operands of one alternative would leak into the next trial and into later expressions.
      try {
        storeOperands(alternative, jsValue);
        if (_interpreter.evalIsPresent(alternative)) {
          return alternative;
        }
      } finally {
        _interpreter.cleanTransientOperandValues();
      }
    }
    // Null when no alternative matched, as JsonMatcher requires.
    return null;
  }

  /**
   * Stores the operands the model would read from the value. Unions within are not entered, as
   * their choice is not known yet.
   */
  private void storeOperands(JsonModel<?> model, Object jsValue) {
    // A value that is not an object stores nothing for an object model. Members absent from the
    // value are skipped.
    if (model instanceof JsonObjectModel && jsValue instanceof JSONObject) {
      JSONObject jsObject = (JSONObject) jsValue;
      for (Map.Entry<String, JsonModel<? extends JsonModel<?>>> member : ((JsonObjectModel) model).getMembers()
                                                                                                  .entrySet()) {
        if (jsObject.has(member.getKey())) {
          storeOperands(member.getValue(), jsObject.get(member.getKey()));
        }
      }
    } else if (model instanceof JsonArrayModel) {
      JsonModel<?> itemModel = ((JsonArrayModel) model).getItemModel();
      // A single value where an array is expected is read as one item.
      if (jsValue instanceof JSONArray) {
        ((JSONArray) jsValue).forEach(item -> storeOperands(itemModel, item));
      } else {
        storeOperands(itemModel, jsValue);
      }
    } else if (model instanceof JsonPrimitiveModel && !(jsValue instanceof JSONObject)
               && !(jsValue instanceof JSONArray) && !JSONObject.NULL.equals(jsValue)) {
      _interpreter.storeTransientOperandValue((JsonPrimitiveModel<?>) model, jsValue.toString());
    }
  }
}
