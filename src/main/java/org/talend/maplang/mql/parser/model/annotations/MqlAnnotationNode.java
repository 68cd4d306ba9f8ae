/*
 * Mutable description of one annotation: its name, target kind, source range and an ordered
 * parameter list appended through addParameter. The enabling parameter is found by scanning that
 * list with DsqlAnnotations.isEnabledParameter on each call; nothing is cached. Equality and hash
 * use name, kind and parameters but not the range, so the same annotation at two places compares
 * equal.
 */
package org.talend.maplang.mql.parser.model.annotations;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.mql.parser.annotations.DsqlAnnotations;

/**
 * An annotation <code>@name(param = expression, ...)</code> and the kind of element it stands on.
 */
public class MqlAnnotationNode {

    private String name;

    private AnnotationType type;

    private Range range;

    /**
     * Ordered as added; getParameters hands out this same list, so changes made through it are
     * seen here.
     */
    private final List<MqlAnnotationParamNode> parameters = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AnnotationType getType() {
        return type;
    }

    public void setType(AnnotationType type) {
        this.type = type;
    }

    public Range getRange() {
        return range;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public boolean hasParameters() {
        return !parameters.isEmpty();
    }

    public List<MqlAnnotationParamNode> getParameters() {
        return parameters;
    }

    public void addParameter(MqlAnnotationParamNode parameter) {
        parameters.add(parameter);
    }

    public boolean hasEnabledParameter() {
        return getEnabledParameter() != null;
    }

    /**
     * @return the parameter that enables the annotation, or null
     */
    public MqlAnnotationParamNode getEnabledParameter() {
        // The first parameter passing the test wins, so a later matching one is never returned; an
        // empty list gives null.
        for (MqlAnnotationParamNode parameter : parameters) {
            if (DsqlAnnotations.isEnabledParameter(parameter)) {
                return parameter;
            }
        }
        return null;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type, parameters);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        MqlAnnotationNode other = (MqlAnnotationNode) obj;
        return Objects.equals(name, other.name) && type == other.type && parameters.equals(other.parameters);
    }

    @Override
    public String toString() {
        // Example: name x with one parameter p = e prints "@x[p = e]"; with no parameters, just
        // "@x".
        return "@" + name + (parameters.isEmpty() ? "" : parameters.toString());
    }
}
