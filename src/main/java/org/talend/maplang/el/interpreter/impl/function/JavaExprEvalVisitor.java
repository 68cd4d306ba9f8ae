package org.talend.maplang.el.interpreter.impl.function;

import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.ExprEvalVisitorImpl;
import org.talend.maplang.el.parser.model.ELNode;

/**
 * Evaluates the first argument of a Java call, the class or the object to call: there, a path that
 * holds no value is the name of a class, so that <code>java:call(java.lang.Math, 'abs', -3)</code>
 * calls the static method of that class.
 */
public class JavaExprEvalVisitor extends ExprEvalVisitorImpl {

    public JavaExprEvalVisitor(ExprLangContext context) {
        super(context);
    }

    @Override
    public ExprValue visitHPath(ELNode hPathNode) {
        ExprValue value = super.visitHPath(hPathNode);
        // A path with a value keeps it, so a variable holding an object is called on. Only a null
        // path turns into its own text, e.g. "java.lang.Math".
        return value.isNull() ? newExprValue(hPathNode.getImage()) : value;
    }
}
