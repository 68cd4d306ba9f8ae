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
 * Walks a JSON value along its model and tells the producer the elements it makes of it: an
 * element per object, member, array item and primitive, in schema order, with a nil element for a
 * JSON null. Values that do not fit the model go to the error handler and are left out.
 */
public class JsonEmitter {

  private final JsonProducer _producer;
  private final JsonExprInterpreter _interpreter;
  private final JsonMatcherFactory _matcherFactory;
  private final JsonErrorHandler _errorHandler;
  /**
   * False unless set; empty unwrapped arrays then give no element.
   */
  private boolean _usedWithDsqlRuntime;

  public JsonEmitter(JsonReaderConfig config, JsonProducer producer, JsonExprInterpreter interpreter,
                     JsonMatcherFactory matcherFactory, JsonErrorHandler errorHandler) {
    _producer = producer;
    _interpreter = interpreter;
    _matcherFactory = matcherFactory;
    _errorHandler = errorHandler;
  }

  /**
   * With the DSQL runtime, an empty array is emitted as one element marked empty, so that the
   * record gets an empty array; otherwise it gives no element, as an array with no items does in
   * XML.
   */
  public void setUsedWithDsqlRuntime(boolean usedWithDsqlRuntime) {
    _usedWithDsqlRuntime = usedWithDsqlRuntime;
  }

  public boolean isUsedWithDsqlRuntime() {
    return _usedWithDsqlRuntime;
  }

  public void visit(JsonObjectModel model, Object jsValue) {
    // Evaluated before the null check, so the util expression runs even for a null value or a
    // value that is then rejected.
    evalUtilExpression(model);
    if (emitNull(model, jsValue)) {
      return;
    }
    if (!(jsValue instanceof JSONObject)) {
      _errorHandler.valueDoesNotMatchObject(model, jsValue);
      return;
    }
    JSONObject jsObject = (JSONObject) jsValue;
    _producer.produceStart(model.getSaxName());
    Map<String, JsonModel<? extends JsonModel<?>>> members = model.getMembers();
    // Members are emitted in the model's order, whatever their order in the input.
    for (Map.Entry<String, JsonModel<? extends JsonModel<?>>> member : members.entrySet()) {
      String name = member.getKey();
      if (jsObject.has(name)) {
        enterValue(jsObject, name);
        member.getValue().accept(this, jsObject.get(name));
        exitValue();
      } else if (member.getValue().isMandatory()) {
        // A missing mandatory member is reported, but the object is still emitted without it.
        _errorHandler.mandatoryMemberNotFound(model, jsObject, name);
      }
    }
    for (String name : jsObject.keySet()) {
      // An unknown member is reported and its value is not emitted; the object element still
      // closes normally.
      if (!members.containsKey(name)) {
        _errorHandler.unknownMemberFound(model, jsObject, name);
      }
    }
    _producer.produceEnd(model.getSaxName());
  }

  public void visit(JsonArrayModel model, Object jsValue) {
    evalUtilExpression(model);
    if (emitNull(model, jsValue)) {
      return;
    }
    // A single value where an array is expected is read as an array of one item.
    JSONArray jsArray = jsValue instanceof JSONArray ? (JSONArray) jsValue : new JSONArray().put(jsValue);
    if (model.isWrapped()) {
      // A wrapped array always gives its element, flagged empty when it has no items.
      _producer.produceStart(model.getSaxName(), jsArray.isEmpty());
      emitItems(model, jsArray);
      _producer.produceEnd(model.getSaxName());
    } else if (jsArray.isEmpty()) {
      if (_usedWithDsqlRuntime) {
        _producer.produceStart(model.getSaxName(), true);
        _producer.produceEnd(model.getSaxName());
      }
    } else {
      emitItems(model, jsArray);
    }
  }

  private void emitItems(JsonArrayModel model, JSONArray jsArray) {
    for (int i = 0; i < jsArray.length(); i++) {
      enterValue(jsArray, i);
      model.getItemModel().accept(this, jsArray.get(i));
      exitValue();
    }
  }

  public void visit(JsonChoiceModel model, Object jsValue) {
    evalUtilExpression(model);
    if (emitNull(model, jsValue)) {
      return;
    }
    JsonModel<?> alternative = _matcherFactory.getMatcher(model).match(model, jsValue);
    // The value is left out entirely; no element is produced for the choice.
    if (alternative == null) {
      _errorHandler.valueDoesNotMatchAnyAlternative(model, jsValue);
      return;
    }
    // The choice gets its own element around the one of the chosen alternative.
    _producer.produceStart(model.getSaxName());
    alternative.accept(this, jsValue);
    _producer.produceEnd(model.getSaxName());
  }

  public void visit(JsonPrimitiveModel<?> model, Object jsValue) {
    evalUtilExpression(model);
    if (emitNull(model, jsValue)) {
      return;
    }
    // Objects and arrays are rejected here; any other kind of value is emitted as it is.
    if (jsValue instanceof JSONObject || jsValue instanceof JSONArray) {
      _errorHandler.valueDoesNotMatchObject(model, jsValue);
      return;
    }
    _producer.produceStart(model.getSaxName());
    _producer.produceValue(model.getSaxName(), jsValue);
    _producer.produceEnd(model.getSaxName());
    // Stored after the element is produced, as the value's toString text, e.g. 1.5 gives "1.5".
    _interpreter.storeEmittedOperandValue(model, jsValue.toString());
  }

  private boolean emitNull(JsonModel<?> model, Object jsValue) {
    // Only a JSON null (JSONObject.NULL) gives a nil element; a missing member never reaches this
    // point.
    if (!JSONObject.NULL.equals(jsValue)) {
      return false;
    }
    _producer.produceStartNull(model.getSaxName());
    _producer.produceEnd(model.getSaxName());
    return true;
  }

  private void evalUtilExpression(JsonModel<?> model) {
    if (model.getUtilExprAsText() != null) {
      _interpreter.evalUtilExpression(model);
    }
  }

  /**
   * Called before the value of a member or of an array item is emitted; the key is the member name
   * or the item index.
   */
  protected void enterValue(Object jsContainer, Object key) {
  }

  /**
   * Called after the value given to the last enterValue has been emitted.
   */
  protected void exitValue() {
  }
}
