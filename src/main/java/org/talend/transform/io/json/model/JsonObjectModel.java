/*
 * Holds the member models of a JSON object and sends emission to the emitter's object visit.
 * isCompatible accepts only an org.json JSONObject, so this model does not read an array or a
 * primitive.
 */
package org.talend.transform.io.json.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.talend.transform.io.json.input.JsonEmitter;

/**
 * A record read from a JSON object; its members are keyed by their JSON names, in schema order.
 */
public class JsonObjectModel extends JsonModel<JsonObjectModel> {

  private final Map<String, JsonModel<? extends JsonModel<?>>> _members = new LinkedHashMap<>();

  public JsonObjectModel(String saxName, String jsonName, String avroloc) {
    super(saxName, jsonName, avroloc);
  }

  @Override
  protected JsonObjectModel self() {
    return this;
  }

  public JsonObjectModel addMember(JsonModel<? extends JsonModel<?>> member) {
    // A second member with the same JSON name replaces the first one but keeps its position,
    // because LinkedHashMap keeps the insertion order when an existing key is put again.
    _members.put(member.getJsonName(), member);
    return this;
  }

  public Map<String, JsonModel<? extends JsonModel<?>>> getMembers() {
    return _members;
  }

  @Override
  public void accept(JsonEmitter emitter, Object jsValue) {
    emitter.visit(this, jsValue);
  }

  @Override
  public boolean isCompatible(Object jsValue) {
    return jsValue instanceof JSONObject;
  }
}
