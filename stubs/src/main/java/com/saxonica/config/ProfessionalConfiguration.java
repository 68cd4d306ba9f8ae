/*
 * Binds calls in the java: namespace to public static methods only, unlike the commercial
 * edition's reflexive binding, which also reaches constructors and instance methods.
 */
package com.saxonica.config;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.JPConverter;
import net.sf.saxon.expr.PJConverter;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.functions.IntegratedFunctionLibrary;
import net.sf.saxon.lib.ExtensionFunctionCall;
import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.SymbolicName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceType;

/**
 * Stand-in for the configuration class of Saxon's commercial edition, built on Saxon-HE. It adds only
 * what this runtime uses of that edition: a query calls a public static method of a Java class through
 * the function namespace {@code java:<class name>} (a hyphenated local name such as {@code trim-string}
 * names {@code trimString}); the class is loaded through this configuration's DynamicLoader and the
 * method is chosen by name and number of arguments. Arguments and results are converted by Saxon's own
 * Java conversions (PJConverter / JPConverter); a null result gives the empty sequence.
 */
public class ProfessionalConfiguration extends Configuration {

    private static final String JAVA_SCHEME = "java:";

    @Override
    public void addExtensionBinders(FunctionLibraryList list) {
        super.addExtensionBinders(list);
        list.addFunctionLibrary(new JavaFunctionLibrary());
    }

    private class JavaFunctionLibrary implements FunctionLibrary {

        @Override
        public boolean isAvailable(SymbolicName.F functionName, int languageLevel) {
            return findMethod(functionName, new ArrayList<>()) != null;
        }

        @Override
        public Expression bind(SymbolicName.F functionName, Expression[] staticArgs, Map<StructuredQName, Integer> keywords,
                StaticContext env, List<String> reasons) throws XPathException {
            Method method = findMethod(functionName, reasons);
            if (method == null) {
                return null;
            }
            if (keywords != null && !keywords.isEmpty()) {
                reasons.add("Java method " + method.getName() + " cannot be called with keyword arguments");
                return null;
            }
            return IntegratedFunctionLibrary.makeFunctionCall(new StaticMethodFunction(functionName.getComponentName(), method), staticArgs);
        }

        @Override
        public FunctionLibrary copy() {
            return this;
        }

        @Override
        public FunctionItem getFunctionItem(SymbolicName.F functionName, StaticContext staticContext) {
            return null;
        }

        private Method findMethod(SymbolicName.F functionName, List<String> reasons) {
            String uri = functionName.getComponentName().getURI();
            if (!uri.startsWith(JAVA_SCHEME)) {
                return null;
            }
            String className = uri.substring(JAVA_SCHEME.length());
            Class<?> clazz;
            try {
                clazz = getDynamicLoader().getClass(className, null, null);
            } catch (XPathException e) {
                clazz = null;
            }
            if (clazz == null) {
                reasons.add("Java class " + className + " not found");
                return null;
            }
            String methodName = toCamelCase(functionName.getComponentName().getLocalPart());
            Method found = null;
            for (Method m : clazz.getMethods()) {
                // Only static methods with the exact name and arity match, and two such overloads
                // make the function unavailable; the commercial edition instead chooses among
                // overloads by the types of the supplied arguments.
                if (m.getName().equals(methodName) && Modifier.isStatic(m.getModifiers())
                        && m.getParameterCount() == functionName.getArity()) {
                    if (found != null) {
                        reasons.add("Java class " + className + " has several static methods " + methodName + " with "
                                + functionName.getArity() + " arguments");
                        return null;
                    }
                    found = m;
                }
            }
            if (found == null) {
                reasons.add("Java class " + className + " has no public static method " + methodName + " with "
                        + functionName.getArity() + " arguments");
            }
            return found;
        }
    }

    private static String toCamelCase(String name) {
        StringBuilder sb = new StringBuilder();
        boolean upper = false;
        for (char c : name.toCharArray()) {
            if (c == '-') {
                upper = true;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }

    /**
     * One Java method seen as an extension function. It is declared with side effects so that the
     * optimizer neither drops nor reorders nor pre-evaluates calls such as setVariable or saveOutputValue.
     */
    private class StaticMethodFunction extends ExtensionFunctionDefinition {

        private final StructuredQName _name;

        private final Method _method;

        private final SequenceType[] _argumentTypes;

        private final PJConverter[] _argumentConverters;

        private final SequenceType _resultType;

        StaticMethodFunction(StructuredQName name, Method method) throws XPathException {
            _name = name;
            _method = method;
            Class<?>[] params = method.getParameterTypes();
            _argumentTypes = new SequenceType[params.length];
            _argumentConverters = new PJConverter[params.length];
            for (int i = 0; i < params.length; i++) {
                SequenceType type = PJConverter.getEquivalentSequenceType(params[i]);
                _argumentTypes[i] = type == null ? SequenceType.ANY_SEQUENCE : type;
                _argumentConverters[i] = PJConverter.allocate(ProfessionalConfiguration.this, _argumentTypes[i].getPrimaryType(),
                        _argumentTypes[i].getCardinality(), params[i]);
            }
            Class<?> returnType = method.getReturnType();
            if (returnType == void.class) {
                _resultType = SequenceType.EMPTY_SEQUENCE;
            } else {
                JPConverter converter = JPConverter.allocate(returnType, method.getGenericReturnType(), ProfessionalConfiguration.this);
                int cardinality = returnType.isPrimitive() ? converter.getCardinality()
                        : Cardinality.union(converter.getCardinality(), StaticProperty.ALLOWS_ZERO);
                _resultType = SequenceType.makeSequenceType(converter.getItemType(), cardinality);
            }
        }

        @Override
        public StructuredQName getFunctionQName() {
            return _name;
        }

        @Override
        public SequenceType[] getArgumentTypes() {
            return _argumentTypes;
        }

        @Override
        public SequenceType getResultType(SequenceType[] suppliedArgumentTypes) {
            return _resultType;
        }

        @Override
        public boolean hasSideEffects() {
            return true;
        }

        @Override
        public ExtensionFunctionCall makeCallExpression() {
            return new ExtensionFunctionCall() {

                @Override
                public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
                    Class<?>[] params = _method.getParameterTypes();
                    Object[] values = new Object[params.length];
                    for (int i = 0; i < params.length; i++) {
                        values[i] = _argumentConverters[i].convert(arguments[i].materialize(), params[i], context);
                    }
                    Object result;
                    try {
                        result = _method.invoke(null, values);
                    } catch (InvocationTargetException e) {
                        throw new XPathException("Java method " + _method.getName() + " failed: " + e.getCause(), e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new XPathException(e);
                    }
                    if (result == null) {
                        return EmptySequence.getInstance();
                    }
                    return JPConverter.allocate(result.getClass(), null, ProfessionalConfiguration.this).convert(result, context);
                }
            };
        }
    }
}
