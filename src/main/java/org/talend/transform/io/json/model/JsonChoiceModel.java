package org.talend.transform.io.json.model;

import java.util.ArrayList;
import java.util.List;

import org.talend.transform.io.json.input.JsonEmitter;

/**
 * A union read from a JSON value that matches one of its alternatives; the element of the union
 * holds the element of the chosen alternative.
 */
public class JsonChoiceModel extends JsonModel<JsonChoiceModel> {

  /**
   * Kept in the order added; isCompatible tries them in that order and stops at the first match.
   */
  private final List<JsonModel<?>> _alternatives = new ArrayList<>();

  public JsonChoiceModel(String saxName, String jsonName, String avroloc) {
    super(saxName, jsonName, avroloc);
  }

  @Override
  protected JsonChoiceModel self() {
    return this;
  }

  public JsonChoiceModel addAlternative(JsonModel<?> alternative) {
    _alternatives.add(alternative);
    return this;
  }

  public List<JsonModel<?>> getAlternatives() {
    // Returns the list itself, so changes made through it change this model.
    return _alternatives;
  }

  /**
   * True when an alternative has an isPresent expression, which then decides the choice.
   */
  public boolean hasIsPresentExprs() {
    // Only a non-null expression text counts.
    for (JsonModel<?> alternative : _alternatives) {
      if (alternative.getIsPresentExprAsText() != null) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void accept(JsonEmitter emitter, Object jsValue) {
    emitter.visit(this, jsValue);
  }

  @Override
  public boolean isCompatible(Object jsValue) {
    // A choice with no alternatives matches no value.
    for (JsonModel<?> alternative : _alternatives) {
      if (alternative.isCompatible(jsValue)) {
        return true;
      }
    }
    return false;
  }
}
