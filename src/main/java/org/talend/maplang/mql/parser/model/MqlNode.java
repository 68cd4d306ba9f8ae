package org.talend.maplang.mql.parser.model;

import java.util.List;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.mql.parser.Messages;
import org.talend.maplang.mql.parser.MqlNodeVisitor;
import org.talend.maplang.mql.parser.model.annotations.MqlAnnotationNode;

/**
 * Node of a query model: it has a source range and may carry annotations.
 */
public interface MqlNode {

    void accept(MqlNodeVisitor visitor);

    Range getRange();

    void setRange(Range range);

    boolean hasAnnotations();

    /**
     * @return the annotations in source order, an empty list when there is none
     */
    List<MqlAnnotationNode> getAnnotations();

    /**
     * @return the node when it is not null
     * @throws MqlModelException
     *             when it is null
     */
    static <T> T requireNonNull(T node, String name) {
        if (node == null) {
            // name goes into the message, so pass the role of the missing node.
            throw new MqlModelException(Messages.getMessage("MqlNode.nullNode", name));
        }
        return node;
    }
}
