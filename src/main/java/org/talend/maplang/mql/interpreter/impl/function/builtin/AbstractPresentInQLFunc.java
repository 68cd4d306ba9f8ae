/*
 * Membership test for the query language in which missing values never count as a match: a missing
 * tested value gives false, and missing candidates are skipped.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import java.util.List;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.impl.function.builtin.AbstractPresentInFunc;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.expr.MqlExprValue;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;

/**
 * Provides a concrete function of {@link AbstractPresentInFunc}
 * that ignores missing values.
 *
 */
public abstract class AbstractPresentInQLFunc extends AbstractPresentInFunc {

    protected AbstractPresentInQLFunc(String name) {
        super(name);
    }

    @Override
    protected boolean eval(ExprLangContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        // The first node is the value to look for and the children of the second node are the
        // candidates. A missing tested value returns false before any candidate is evaluated.
        // Candidates are compared in order and the loop stops at the first equal one. A comparison
        // that throws counts as not equal, and an empty candidate list yields false.
        ExprValue exprValue = null;
        try {
            exprValue = argNodes[0].accept(evalVisitor);
        } catch (MissingValueException e) {
            //set boolean as false if argument is missing
            return false;
        }
        if (MqlExprValue.isMissing(exprValue)) {
            return false;
        }
        List<ELNode> itemNodes = argNodes[1].getChildren();
        boolean result = false;
        for (ELNode itemNode : itemNodes) {
            ExprValue itemValue = null;
            try {
                itemValue = itemNode.accept(evalVisitor);
            } catch (MissingValueException e) {
                continue;
            }
            if (MqlExprValue.isMissing(itemValue)) {
                continue;
            }
            try {
                result = exprValue.isEqualTo(itemValue);
            } catch (ExprValueException e) {
                //set boolean as false if an exception occurs in the comparison
                result = false;
            }
            if (result) {
                break;
            }
        }
        return result;
    }
}
