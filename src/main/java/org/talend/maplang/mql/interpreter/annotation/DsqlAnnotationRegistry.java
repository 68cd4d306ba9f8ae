package org.talend.maplang.mql.interpreter.annotation;

import org.talend.maplang.mql.interpreter.InterpreterConfig;
import org.talend.maplang.mql.parser.annotations.DsqlAnnotations;

/**
 * The annotation definitions known by the interpreter, given to the parser.
 */
public interface DsqlAnnotationRegistry extends DsqlAnnotations {

    /**
     * Loads the definitions; the configuration may be null.
     */
    void setup(InterpreterConfig interpreterConfig);

    /**
     * @return the definition of the annotation (name case insensitive) or null
     */
    DsqlAnnotationDef getAnnotation(String name);
}
