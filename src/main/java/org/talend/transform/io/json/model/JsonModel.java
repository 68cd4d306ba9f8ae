package org.talend.transform.io.json.model;

import org.talend.transform.io.json.input.JsonEmitter;

/**
 * The part of a schema that reads one JSON value: its element name, its member name in the JSON
 * text, its avro location and its reader expressions.
 *
 * @param <T> the model class itself, returned by the setters
 */
public abstract class JsonModel<T extends JsonModel<T>> {

  /**
   * All three names are fixed at construction; the expressions and mandatory flag are set
   * afterwards.
   */
  private final String _saxName;
  private final String _jsonName;
  private final String _avroloc;
  /**
   * Null until set; a null text means the model has no such expression.
   */
  private String _isPresentExprAsText;
  private String _utilExprAsText;
  /**
   * False until set.
   */
  private boolean _mandatory;

  protected JsonModel(String saxName, String jsonName, String avroloc) {
    _saxName = saxName;
    _jsonName = jsonName;
    _avroloc = avroloc;
  }

  /**
   * Lets the shared setters return the concrete type, so chains such as new
   * JsonObjectModel(...).setMandatory(true).addMember(m) compile.
   */
  protected abstract T self();

  /**
   * Emits the value through the emitter's visit method for this kind of model.
   */
  public abstract void accept(JsonEmitter emitter, Object jsValue);

  /**
   * True when the value is of the JSON kind this model reads (object, array or primitive type).
   */
  public abstract boolean isCompatible(Object jsValue);

  public String getSaxName() {
    return _saxName;
  }

  public String getJsonName() {
    return _jsonName;
  }

  public String getAvroloc() {
    return _avroloc;
  }

  public String getIsPresentExprAsText() {
    return _isPresentExprAsText;
  }

  public T setIsPresentExprAsText(String isPresentExprAsText) {
    _isPresentExprAsText = isPresentExprAsText;
    return self();
  }

  public String getUtilExprAsText() {
    return _utilExprAsText;
  }

  public T setUtilExprAsText(String utilExprAsText) {
    _utilExprAsText = utilExprAsText;
    return self();
  }

  /**
   * True for a member that its object must have.
   */
  public boolean isMandatory() {
    return _mandatory;
  }

  public T setMandatory(boolean mandatory) {
    _mandatory = mandatory;
    return self();
  }
}
