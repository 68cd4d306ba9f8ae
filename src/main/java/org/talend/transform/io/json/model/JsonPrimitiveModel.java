package org.talend.transform.io.json.model;

import org.talend.transform.io.json.input.JsonEmitter;

/**
 * A primitive read from a JSON string, number or boolean.
 *
 * @param <V> the class of the JSON values of this type (String, Number or Boolean)
 */
public class JsonPrimitiveModel<V> extends JsonModel<JsonPrimitiveModel<V>> {

  private final Class<V> _valueClass;
  /**
   * False until set.
   */
  private boolean _operand;

  public JsonPrimitiveModel(Class<V> valueClass, String saxName, String jsonName, String avroloc) {
    super(saxName, jsonName, avroloc);
    _valueClass = valueClass;
  }

  @Override
  protected JsonPrimitiveModel<V> self() {
    return this;
  }

  /**
   * True when expressions read the value of this primitive.
   */
  public boolean isOperand() {
    return _operand;
  }

  public JsonPrimitiveModel<V> setOperand(boolean operand) {
    _operand = operand;
    // Returns this, so it chains with the inherited setters.
    return this;
  }

  @Override
  public void accept(JsonEmitter emitter, Object jsValue) {
    emitter.visit(this, jsValue);
  }

  @Override
  public boolean isCompatible(Object jsValue) {
    // isInstance is false for a Java null, so null never matches. With Number as the value class,
    // any Number subclass matches.
    return _valueClass.isInstance(jsValue);
  }
}
