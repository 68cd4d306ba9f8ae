/*
 * Holds each query node's source range and its annotation list. The list stays null until
 * addAnnotation is first called, so nodes without annotations allocate nothing.
 */
package org.talend.maplang.mql.parser.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationNode;

/**
 * Range and annotations of a query node; the annotation list is created on the first annotation.
 */
public abstract class AbstractMqlNode implements MqlNode {

    private Range range;

    private List<MqlAnnotationNode> annotations;

    @Override
    public Range getRange() {
        return range;
    }

    @Override
    public void setRange(Range range) {
        this.range = range;
    }

    @Override
    public boolean hasAnnotations() {
        // Checks for emptiness as well as null, though the list is only created when an annotation
        // is added.
        return annotations != null && !annotations.isEmpty();
    }

    @Override
    public List<MqlAnnotationNode> getAnnotations() {
        // Callers get a read-only view, so annotations can be added only through addAnnotation;
        // duplicates are kept.
        return annotations == null ? Collections.emptyList() : Collections.unmodifiableList(annotations);
    }

    public void addAnnotation(MqlAnnotationNode annotation) {
        if (annotations == null) {
            annotations = new ArrayList<>();
        }
        annotations.add(annotation);
    }
}
