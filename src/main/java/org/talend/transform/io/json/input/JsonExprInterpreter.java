package org.talend.transform.io.json.input;

import org.talend.transform.io.json.model.JsonModel;
import org.talend.transform.io.json.model.JsonPrimitiveModel;

/**
 * Evaluates the reader expressions of the models against the operand values read so far.
 */
public interface JsonExprInterpreter {

  /**
   * True when the isPresent expression of the model holds for the operand values stored so far.
   */
  boolean evalIsPresent(JsonModel<?> model);

  /**
   * Evaluates the util expression of the model. Its result is not returned.
   */
  void evalUtilExpression(JsonModel<?> model);

  /**
   * Keeps the value of an emitted operand for the expressions evaluated later.
   */
  void storeEmittedOperandValue(JsonPrimitiveModel<?> model, String saxValue);

  /**
   * Keeps the value of an operand of a value being tried, until cleanTransientOperandValues.
   */
  void storeTransientOperandValue(JsonPrimitiveModel<?> model, String saxValue);

  /**
   * Drops every value stored by storeTransientOperandValue. The emitted values stay.
   */
  void cleanTransientOperandValues();
}
