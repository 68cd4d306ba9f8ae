/*
 * Represents an EXTERNAL-type EL node whose image is the called name, with the name's source range
 * held separately.
 */
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;

public class ParameterizedWithCallNode extends ELNode {
    private String name;
    private Range nameRange;

    public ParameterizedWithCallNode(String name) {
        super(ELNodeType.EXTERNAL, name);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Range getNameRange() {
        return nameRange;
    }

    public void setNameRange(Range nameRange) {
        this.nameRange = nameRange;
    }

    @Override
    protected ELNode selfCopy() {
        // The constructor derives type and image from the name again. The range is duplicated with
        // Range.copy and left null when unset.
        ParameterizedWithCallNode copy = new ParameterizedWithCallNode(name);
        if (nameRange != null) {
            copy.setNameRange(nameRange.copy());
        }

        return copy;
    }
}
