package org.talend.maplang.el.interpreter.api;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.temporal.Temporal;
import java.util.Map;

import org.talend.maplang.el.parser.model.ELNode;

/**
 * Evaluates an expression, given as text or as a tree, against the values of its context store.
 */
public interface ExprInterpreter {

    /**
     * The setters return this interpreter so that calls can be chained.
     */
    ExprInterpreter setExpression(String expression);

    ExprInterpreter setModel(ELNode model);

    ExprInterpreter storeValue(String key, Object value);

    ExprInterpreter storeValues(Map<String, Object> values);

    ExprInterpreter removeValue(String key);

    /**
     * Evaluates the current expression or model against the values stored so far. The evalAs
     * methods convert the result to the named type.
     */
    Object eval();

    Boolean evalAsBoolean();

    Integer evalAsInteger();

    Double evalAsDouble();

    Float evalAsFloat();

    Long evalAsLong();

    String evalAsString();

    BigDecimal evalAsBigDecimal();

    byte[] evalAsBytes();

    OffsetDateTime evalAsDateTime();

    Temporal evalAsTemporalDateTime();

    LocalDate evalAsDate();

    LocalTime evalAsTime();

    Temporal evalAsTemporalTime();

    ExprLangContext getContext();
}
