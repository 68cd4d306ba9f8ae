/*
 * Path node with predicates that can carry an MQL schema attached after parsing; a copy keeps only
 * the image, so its schema starts unset.
 */
package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.parser.model.HPathNodeWithPredicates;

public class MqlHPathNodeWithPredicates extends HPathNodeWithPredicates {

    private MqlSchema mqlSchema;

    public MqlHPathNodeWithPredicates(String image) {
        super(image);
    }

    public MqlSchema getMqlSchema() {
        return mqlSchema;
    }

    public void setMqlSchema(MqlSchema mqlSchema) {
        this.mqlSchema = mqlSchema;
    }

    @Override
    protected ELNode selfCopy() {
        return new MqlHPathNodeWithPredicates(getImage());
    }

}
