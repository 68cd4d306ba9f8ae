package org.talend.transform.io.json.model;

import org.json.JSONArray;
import org.talend.transform.io.json.input.JsonEmitter;

/**
 * An array read from a JSON array. The items of a field's array are elements named after the
 * field, with no element of their own for the array; an array within an array, or at the root, is
 * an element that holds its items.
 */
public class JsonArrayModel extends JsonModel<JsonArrayModel> {

  /**
   * One model reads every item, whatever its index.
   */
  private final JsonModel<?> _itemModel;
  private final boolean _wrapped;

  public JsonArrayModel(String saxName, String jsonName, String avroloc, JsonModel<?> itemModel, boolean wrapped) {
    super(saxName, jsonName, avroloc);
    _itemModel = itemModel;
    _wrapped = wrapped;
  }

  @Override
  protected JsonArrayModel self() {
    return this;
  }

  public JsonModel<?> getItemModel() {
    return _itemModel;
  }

  /**
   * True when the array is an element of its own around its items.
   */
  public boolean isWrapped() {
    // False for a field's array, whose items are siblings named after the field.
    return _wrapped;
  }

  @Override
  public void accept(JsonEmitter emitter, Object jsValue) {
    emitter.visit(this, jsValue);
  }

  @Override
  public boolean isCompatible(Object jsValue) {
    // Only a JSONArray matches, whatever the item model would accept.
    return jsValue instanceof JSONArray;
  }
}
