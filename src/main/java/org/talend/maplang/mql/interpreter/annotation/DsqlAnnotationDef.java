package org.talend.maplang.mql.interpreter.annotation;

import org.talend.maplang.mql.parser.model.annotations.AnnotationType;

/**
 * Definition of an annotation that scripts may put on their elements (e.g. <code>@name(p = v)</code>).
 * Definitions are found with the {@link java.util.ServiceLoader}.
 */
public interface DsqlAnnotationDef {

    /**
     * @return the annotation name, written after '@'
     */
    String getName();

    /**
     * @return true when the annotation may stand at most once on an element
     */
    boolean isSingleton();

    boolean hasParameters();

    String[] getParameters();

    boolean isSupportedParameter(String parameterName);

    boolean isOptional(String parameterName);

    /**
     * @return true when the annotation may be put on elements of the given type
     */
    boolean isOfType(AnnotationType type);

    /**
     * @return the handler of the given class that applies the annotation, or null
     */
    <T extends AnnotationHandler> T getAnnotationHandler(Class<T> handlerClass);
}
