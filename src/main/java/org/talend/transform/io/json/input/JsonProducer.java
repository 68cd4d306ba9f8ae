package org.talend.transform.io.json.input;

/**
 * Receives the elements the emitter makes of the JSON values.
 */
public interface JsonProducer {

  /**
   * Starts the element of a JSON null, marked as nil.
   */
  void produceStartNull(String saxName);

  void produceStart(String saxName);

  /**
   * Starts an element that stands for an array; emptyArray marks an array with no items.
   */
  void produceStart(String saxName, boolean emptyArray);

  void produceEnd(String saxName);

  /**
   * Gives the text content of element saxName from a primitive value.
   */
  void produceValue(String saxName, Object jsValue);
}
