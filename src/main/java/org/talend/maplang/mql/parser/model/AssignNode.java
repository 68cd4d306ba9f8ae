/*
 * An assignment of a block: the target field name as written and the range of that name, on top of
 * the inherited content. Equality and hash add the name to the inherited content check, and the
 * target range is ignored.
 */
package org.talend.maplang.mql.parser.model;

import java.util.Objects;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.mql.parser.MqlNodeVisitor;

/**
 * Assignment of a block: the target field, as written (an escaped name keeps its back quotes),
 * and its content.
 */
public class AssignNode extends AbstractConditionalAssignHolder {

    private String targetFieldName;

    private Range targetFieldRange;

    public String getTargetFieldName() {
        return targetFieldName;
    }

    public void setTargetFieldName(String targetFieldName) {
        this.targetFieldName = targetFieldName;
    }

    public Range getTargetFieldRange() {
        return targetFieldRange;
    }

    public void setTargetFieldRange(Range targetFieldRange) {
        this.targetFieldRange = targetFieldRange;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(targetFieldName);
    }

    @Override
    public boolean equals(Object obj) {
        // The cast runs only after super.equals has returned true, which has already checked the
        // class.
        return super.equals(obj) && Objects.equals(targetFieldName, ((AssignNode) obj).targetFieldName);
    }

    @Override
    public String toString() {
        // Annotations, when present, lead the text, e.g. "[...] name = content".
        return (hasAnnotations() ? getAnnotations() + " " : "") + targetFieldName + " = " + super.toString();
    }

    @Override
    public void accept(MqlNodeVisitor visitor) {
        visitor.visitAssignNode(this);
    }
}
