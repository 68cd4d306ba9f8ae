package org.talend.maplang.mql.interpreter.annotation;

import java.util.Map;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;

/**
 * Applies an annotation; it checks the parameter values evaluated for a datum.
 */
public interface AnnotationHandler {

    boolean needToValidateParameters(MqlInterpreterContext context, Map<String, AnnotationParamValue> values);

    void validateParameters(MqlInterpreterContext context, Map<String, AnnotationParamValue> values);
}
