/*
 * Picks the interpreter: the DSEL variant bound to the schema when the flag is set, otherwise the
 * old-syntax variant, which does not use the schema.
 */
package org.talend.transform.io.expr;

import org.apache.avro.Schema;

public class ReaderExprInterpreterFactory {

    public static ReaderExprInterpreter create(boolean useDSELForExpressions, Schema avroSchema) {
        return useDSELForExpressions ? new DSELReaderExprInterpreter(avroSchema) : new OldelReaderExprInterpreter();
    }

}
