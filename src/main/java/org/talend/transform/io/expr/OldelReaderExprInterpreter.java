/*
 * The interpreter variant for older-syntax expressions: text is rewritten by
 * OldelToDselConverter.toDsel, and locations by its avrolocToHpath, so no schema is needed.
 */
package org.talend.transform.io.expr;

public class OldelReaderExprInterpreter extends AbstractReaderExprInterpreter {

    @Override
    public String convertToDSELExpression(String expression) {
        return OldelToDselConverter.toDsel(expression);
    }

    @Override
    public String convertToHpath(String avroloc) {
        return OldelToDselConverter.avrolocToHpath(avroloc);
    }
}
