/*
 * Wraps a parsed query as an expression node so it can sit inside an expression tree, and keeps
 * that query's source range in step with its own. The query node must be set before setRange is
 * called, because the range is pushed into it as well.
 */
package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.Location;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.parser.MqlNodeVisitor;
import org.talend.maplang.mql.parser.model.internal.QueryContext;

public class BaseQueryELNode extends ELNode implements QueryContext {

    private QueryNode queryNode;

    /**
     * When set, its end location replaces the end passed to setRange, so the range stretches over
     * a trailing index.
     */
    private Range lastIndexRange;

    public BaseQueryELNode(ELNodeType type, String image) {
        super(type, image);
    }

    public void setQueryNode(QueryNode queryNode) {
        this.queryNode = queryNode;
    }

    public boolean hasQueryNode() {
        return queryNode != null;
    }

    public QueryNode getQueryNode() {
        return queryNode;
    }

    @Override
    public void setRange(int beginLine, int beginColumn, int endLine, int endColumn) {
        Location endLoc = new Location(endLine, endColumn);
        if (lastIndexRange != null) {
            endLoc = lastIndexRange.getEndLocation();
        }
        Range range = new Range(new Location(beginLine, beginColumn), endLoc);
        super.setRange(range);
        queryNode.setRange(range);
    }

    @Override
	protected ELNode selfCopy() {
		// The copy carries the type, image, query node and index range.
		BaseQueryELNode copy = new BaseQueryELNode(getType(),getImage());
		// The query node reference is shared with the copy, while the index range goes through
		// Range.copy.
		copy.queryNode = queryNode;
		copy.lastIndexRange = lastIndexRange != null ? lastIndexRange.copy() : null;
		return copy;
	}

    public void accept(MqlNodeVisitor visitor) {
        visitor.visitBaseQueryElNode(this);
    }

}
