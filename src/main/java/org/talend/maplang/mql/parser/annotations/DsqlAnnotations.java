package org.talend.maplang.mql.parser.annotations;

import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationParamNode;

/**
 * The annotations a script may use, which the parser checks. Names are those written after '@'.
 */
public interface DsqlAnnotations {

    /** the parameter that enables or disables any annotation */
    String ENABLED_PARAMETER = "enabled";

    boolean isDefinedAnnotation(String name);

    /**
     * @return true when the annotation may stand at most once on an element
     */
    boolean isSingletonAnnotation(String name);

    boolean isAnnotationWithParameters(String name);

    boolean isSupportedParameter(String annotationName, String parameterName);

    /**
     * @return the names of the parameters the annotation must have, or null
     */
    String[] getMandatoryAnnotationParameters(String name);

    /**
     * @return true for the parameter that enables the annotation, whatever its case
     */
    static boolean isEnabledParameter(MqlAnnotationParamNode parameter) {
        // The constant is the receiver, so a null parameter or a null name gives false.
        return parameter != null && ENABLED_PARAMETER.equalsIgnoreCase(parameter.getName());
    }
}
