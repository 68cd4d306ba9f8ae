package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.Location;
import org.talend.maplang.mql.parser.MqlNodeVisitor;

/**
 * UNNEST clause: iterates over the items found from the current item; it may be followed by
 * another UNNEST.
 */
public class UnnestNode extends NestedIterationNode {

    /**
     * Same rule as {@link FromNode#getHighestEndLocation()}, without join and group by.
     */
    public Location getHighestEndLocation() {
        // A nested UNNEST comes after everything else in this clause, so its end wins.
        if (hasUnnestNode()) {
            return getUnnestNode().getHighestEndLocation();
        }
        // WHERE is taken as ending after LET, SET, the index variable and the alias.
        if (hasWhereNode()) {
            return getWhereNode().getELNode().getFullRange().getEndLocation();
        }
        Location endLoc = null;
        if (hasLetNodes()) {
            endLoc = getLetHighestEndLocation(getLetNodes());
        }
        // When both are present, the SET end overrides the LET end.
        if (hasSetNodes()) {
            endLoc = getSetHighestEndLocation(getSetNodes());
        }
        if (endLoc != null) {
            return endLoc;
        }
        // With no later clause, fall back in turn to the index variable, then the alias, then the
        // source path.
        if (hasIndexVariableNode()) {
            return getIndexVariableNode().getRange().getEndLocation();
        }
        if (hasAlias()) {
            return getAliasRange().getEndLocation();
        }
        return getSourceHPathRange().getEndLocation();
    }

    @Override
    public String toString() {
        return "UnnestNode [" + super.toString() + "]";
    }

    @Override
    public void accept(MqlNodeVisitor visitor) {
        visitor.visitUnnestNode(this);
    }
}
