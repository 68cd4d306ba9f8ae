package org.talend.maplang.el.interpreter.impl.function;

import java.util.List;
import java.util.Map;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprLangFunction;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExtendedExprLangFunction;
import org.talend.maplang.el.parser.DSLFunctions;
import org.talend.maplang.el.parser.model.ELNode;

/**
 * The functions of a context, and their calls. Every look-up reads the context's function map as it
 * is at that time, so functions added to the map after this object is made are found too.
 */
public class ExprLangFunctions implements DSLFunctions {

    private final ExprLangContext _context;

    public ExprLangFunctions(ExprLangContext context) {
        _context = context;
    }

    /**
     * The name is matched case-insensitively: the map is keyed by lower-case names.
     */
    @Override
    public ExprLangFunction getFunction(String name) {
        // The map is read on every call, not kept, so functions added to the context later are
        // found.
        Map<String, ExprLangFunction> functions = _context.getFunctions();
        // A null map or name means "not defined". isDefinedFunction then gives false, and call and
        // callExtended throw the unknown-function error.
        if (functions == null || name == null) {
            return null;
        }
        // Only lower-case keys can ever match, because the name is lower-cased first.
        return functions.get(name.toLowerCase());
    }

    @Override
    public boolean isDefinedFunction(String name) {
        return getFunction(name) != null;
    }

    @Override
    public boolean isExtendedFunction(String name) {
        return getFunction(name) instanceof ExtendedExprLangFunction;
    }

    /**
     * Calls the function with the values of the arguments and wraps its result with the context's
     * value factory.
     */
    public ExprValue call(String name, ExprValue[] args) {
        ExprLangFunction function = getDefinedFunction(name);
        // The arguments must not be null; the function gets their raw values, not the wrapping
        // ExprValues.
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = args[i].getValue();
        }
        return _context.getExprValueFactory().create(function.call(_context, values));
    }

    /**
     * Calls an extended function with the argument nodes of the call (the children of the function
     * node), which it evaluates itself with the visitor.
     */
    public ExprValue callExtended(String name, ExprEvalVisitor evalVisitor, ELNode functionNode) {
        ExprLangFunction function = getDefinedFunction(name);
        List<ELNode> argNodes = functionNode.getChildren();
        // This cast throws ClassCastException if the function is not extended, so callers check
        // isExtendedFunction first.
        Object result = ((ExtendedExprLangFunction) function).call(_context, evalVisitor,
                argNodes.toArray(new ELNode[argNodes.size()]));
        return _context.getExprValueFactory().create(result);
    }

    private ExprLangFunction getDefinedFunction(String name) {
        ExprLangFunction function = getFunction(name);
        if (function == null) {
            throw new ExprLangFunctionException(Messages.getMessage("ExprEvalVisitor.unknownBuiltinFunction", name));
        }
        return function;
    }
}
