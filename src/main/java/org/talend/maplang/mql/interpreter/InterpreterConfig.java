package org.talend.maplang.mql.interpreter;

import java.util.List;

import org.talend.maplang.mql.interpreter.annotation.DsqlAnnotationDef;

/**
 * Configuration of the interpreter: where the annotation definitions besides the built-in ones are
 * found.
 */
public class InterpreterConfig {

    private final ClassLoader annotationExtensionClassLoader;

    private final List<DsqlAnnotationDef> extraAnnotations;

    /**
     * @param annotationExtensionClassLoader the class loader searched for more annotation definitions,
     *            or null
     * @param extraAnnotations annotation definitions added to the found ones, or null
     */
    public InterpreterConfig(ClassLoader annotationExtensionClassLoader, List<DsqlAnnotationDef> extraAnnotations) {
        this.annotationExtensionClassLoader = annotationExtensionClassLoader;
        this.extraAnnotations = extraAnnotations;
    }

    public ClassLoader getAnnotationExtensionClassLoader() {
        return annotationExtensionClassLoader;
    }

    public List<DsqlAnnotationDef> getExtraAnnotations() {
        return extraAnnotations;
    }
}
