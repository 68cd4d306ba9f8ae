package org.talend.maplang.el.interpreter.impl;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.talend.maplang.el.interpreter.api.CustomOpFunction;
import org.talend.maplang.el.interpreter.api.CustomOpFunction.Kind;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprLangFunction;
import org.talend.maplang.el.parser.CustomOperators;

/**
 * The custom operators of the functions of a context, indexed when this object is made.
 */
public class CustomOperatorsImpl implements CustomOperators {

    /** operator functions by lower-case function name (the keys of the context's function map) */
    private final Map<String, CustomOpFunction> _functions = new HashMap<>();

    /** operator functions by kind, then by normalized first operator word */
    private final Map<Kind, Map<String, CustomOpFunction>> _operators = new EnumMap<>(Kind.class);

    /**
     * Every Kind gets an empty map first, so getOperators and getFunctionByOperator always find a
     * map for any kind.
     */
    public CustomOperatorsImpl(ExprLangContext context) {
        for (Kind kind : Kind.values()) {
            _operators.put(kind, new HashMap<>());
        }
        Map<String, ExprLangFunction> functions = context.getFunctions();
        if (functions != null) {
            for (ExprLangFunction function : functions.values()) {
                if (function instanceof CustomOpFunction) {
                    CustomOpFunction opFunction = (CustomOpFunction) function;
                    // getFunction lower-cases its argument the same way, so function lookups
                    // ignore case.
                    _functions.put(opFunction.getName().toLowerCase(), opFunction);
                    // Only operator 0 is indexed. Two functions of the same kind whose first
                    // operators normalize alike share a key, and the one put last in the loop
                    // replaces the other.
                    _operators.get(opFunction.getKind()).put(normalize(opFunction.getOperator(0)), opFunction);
                }
            }
        }
    }

    /**
     * Lower case, with single spaces between the words.
     */
    private static String normalize(String operator) {
        // For example, "  Is   NOT " becomes "is not", so operators that differ only in spacing or
        // case share one key.
        return operator.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    @Override
    public Set<String> getOperators(Kind kind) {
        return Collections.unmodifiableSet(_operators.get(kind).keySet());
    }

    @Override
    public CustomOpFunction getFunctionByOperator(Kind kind, String operator) {
        return operator == null ? null : _operators.get(kind).get(normalize(operator));
    }

    @Override
    public CustomOpFunction getFunction(String functionName) {
        return functionName == null ? null : _functions.get(functionName.toLowerCase());
    }
}
