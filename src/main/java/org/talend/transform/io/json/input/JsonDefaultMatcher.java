/*
 * Picks which alternative of a choice model applies to a JSON value read by org.json. match tries
 * the alternatives in order and returns the first that fits, so their order decides the result.
 * The two matches overloads recurse through arrays, nested choices and object members, and end in
 * each model's own isCompatible test for everything else.
 */
package org.talend.transform.io.json.input;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.talend.transform.io.json.model.JsonArrayModel;
import org.talend.transform.io.json.model.JsonChoiceModel;
import org.talend.transform.io.json.model.JsonModel;
import org.talend.transform.io.json.model.JsonObjectModel;

/**
 * Chooses the first alternative whose kind (object, array, string, number, boolean) is that of the
 * value; with matching on, the alternative must also fit the whole value: its objects have every
 * mandatory member and no unknown one, down to the primitives.
 */
public class JsonDefaultMatcher implements JsonMatcher {

  private final JsonReaderConfig _config;

  public JsonDefaultMatcher(JsonReaderConfig config) {
    _config = config;
  }

  @Override
  public JsonModel<?> match(JsonChoiceModel model, Object jsValue) {
    for (JsonModel<?> alternative : model.getAlternatives()) {
      // With matching off, the alternative's isCompatible test alone decides.
      if (_config.isMatching() ? matches(alternative, jsValue) : alternative.isCompatible(jsValue)) {
        return alternative;
      }
    }
    // Null when no alternative fits; the caller must handle it.
    return null;
  }

  private boolean matches(JsonModel<?> model, Object jsValue) {
    // A JSON null fits any model, so for null a choice always picks its first alternative.
    if (JSONObject.NULL.equals(jsValue)) {
      return true;
    }
    if (model instanceof JsonObjectModel) {
      return jsValue instanceof JSONObject && matches((JsonObjectModel) model, (JSONObject) jsValue);
    }
    if (model instanceof JsonArrayModel) {
      if (!(jsValue instanceof JSONArray)) {
        return false;
      }
      JsonModel<?> itemModel = ((JsonArrayModel) model).getItemModel();
      // Each item must fit the single item model, and an empty array fits.
      for (Object item : (JSONArray) jsValue) {
        if (!matches(itemModel, item)) {
          return false;
        }
      }
      return true;
    }
    if (model instanceof JsonChoiceModel) {
      // A nested choice fits when any one of its alternatives does.
      for (JsonModel<?> alternative : ((JsonChoiceModel) model).getAlternatives()) {
        if (matches(alternative, jsValue)) {
          return true;
        }
      }
      return false;
    }
    return model.isCompatible(jsValue);
  }

  private boolean matches(JsonObjectModel model, JSONObject jsObject) {
    Map<String, JsonModel<? extends JsonModel<?>>> members = model.getMembers();
    // The first pass rejects an undeclared member or a value that does not fit. For example,
    // {"a":1,"x":2} fails on "x" when the model declares only "a".
    for (String name : jsObject.keySet()) {
      JsonModel<?> member = members.get(name);
      if (member == null || !matches(member, jsObject.get(name))) {
        return false;
      }
    }
    for (Map.Entry<String, JsonModel<? extends JsonModel<?>>> member : members.entrySet()) {
      // The second pass requires each mandatory member to be present, while optional ones may be
      // absent. A member present with a JSON null passes both passes.
      if (member.getValue().isMandatory() && !jsObject.has(member.getKey())) {
        return false;
      }
    }
    return true;
  }
}
