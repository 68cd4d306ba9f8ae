package org.talend.maplang.el.interpreter.impl.function;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.api.ExprValueFactory;
import org.talend.maplang.el.interpreter.api.ExprValueType;
import org.talend.maplang.el.interpreter.impl.ExprValueImpl;

/**
 * A call of a public Java method, for <code>java:call(classOrObject, 'method', args...)</code>
 * and <code>java:call(java:new('class', args...), 'method', args...)</code>.
 * <p>
 * Among the methods (or constructors) of the name that take as many parameters as there are
 * arguments, the one whose parameters the argument values fit best is called: a value of the
 * parameter's class fits best, then a number widened to a larger number type, then a value
 * converted to the parameter's type (e.g. a string holding a number), then a number narrowed. A
 * null argument fits any parameter that is not primitive. A result of a type the expression values
 * do not support is returned as a {@link JavaExprValue}.
 */
public class JavaFunction {

    private static final String JAVA_CALL = "java:call";

    private static final String JAVA_NEW = "java:new";

    /**
     * Costs are summed in a long, so adding per-argument costs cannot overflow. bestCost starts at
     * this value, so a candidate that reaches it is never chosen.
     */
    private static final int NO_MATCH = Integer.MAX_VALUE;

    private final String _className;

    private final String _methodName;

    private final ClassLoader _classLoader;

    private final ExprValueFactory _exprValueFactory;

    /**
     * @param classLoader
     *            loads the class; null for the class loader of this class
     */
    public JavaFunction(String className, String methodName, ClassLoader classLoader, ExprValueFactory exprValueFactory) {
        _className = className;
        _methodName = methodName;
        _classLoader = classLoader;
        _exprValueFactory = exprValueFactory;
    }

    public static boolean isJavaCall(String functionName) {
        return JAVA_CALL.equalsIgnoreCase(functionName);
    }

    public static boolean isJavaNew(String functionName) {
        return JAVA_NEW.equalsIgnoreCase(functionName);
    }

    /**
     * Makes an object of the class with the constructor arguments, then calls the method on it.
     */
    public ExprValue call(ExprValue[] constructorArgs, ExprValue[] methodArgs) {
        Class<?> clazz = loadClass();
        // getConstructors gives public constructors only.
        Constructor<?> constructor = (Constructor<?>) select(clazz.getConstructors(), constructorArgs);
        if (constructor == null) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("JavaFunction.constructorNotFound", _className, describe(constructorArgs)));
        }
        Object object;
        try {
            object = constructor.newInstance(convertArguments(constructor, constructorArgs));
        } catch (InvocationTargetException e) {
            // Unwrapping the cause makes the message name the exception that the constructor
            // itself threw.
            throw callError(e.getCause());
        } catch (InstantiationException | IllegalAccessException e) {
            throw callError(e);
        }
        return invoke(clazz, object, methodArgs);
    }

    /**
     * Calls a static method of the class.
     */
    public ExprValue callStatic(ExprValue[] methodArgs) {
        return invoke(loadClass(), null, methodArgs);
    }

    /**
     * Calls a method on the object; the method is looked for in the class of the object.
     */
    public ExprValue callObject(Object object, ExprValue[] methodArgs) {
        // The object must not be null; its runtime class is searched, so public methods of a
        // subclass are found too.
        return invoke(object.getClass(), object, methodArgs);
    }

    private Class<?> loadClass() {
        try {
            // The true flag runs static initializers. Their failures arrive as LinkageError (e.g.
            // ExceptionInInitializerError), which is caught with ClassNotFoundException.
            return Class.forName(_className, true, _classLoader != null ? _classLoader : getClass().getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            throw new ExprLangFunctionException(Messages.getMessage("JavaFunction.classNotFound", _className), e);
        }
    }

    /**
     * @param object
     *            null for a static call
     */
    private ExprValue invoke(Class<?> clazz, Object object, ExprValue[] args) {
        List<Method> methods = new ArrayList<>();
        // getMethods gives public methods, inherited ones included. A static call (null object)
        // can only choose static methods; a call on an object can choose either kind.
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(_methodName) && (object != null || Modifier.isStatic(method.getModifiers()))) {
                methods.add(method);
            }
        }
        Method method = (Method) select(methods.toArray(new Method[methods.size()]), args);
        if (method == null) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("JavaFunction.methodNotFound", clazz.getName(), _methodName, describe(args)));
        }
        Object result;
        try {
            result = accessible(method).invoke(object, convertArguments(method, args));
        } catch (InvocationTargetException e) {
            throw callError(e.getCause());
        } catch (IllegalAccessException e) {
            throw callError(e);
        }
        // A void method gives the null expression value.
        if (method.getReturnType() == void.class) {
            return _exprValueFactory.create(null);
        }
        // A result of a type the expression values do not support is wrapped so it can still be
        // stored or passed to another Java call.
        return ExprValue.isSupported(result) ? _exprValueFactory.create(result) : new JavaExprValue(result);
    }

    /**
     * A public method of a class that is not public (e.g. of a private implementation of a public
     * interface) is called through the same method of a public class or interface above it.
     */
    private static Method accessible(Method method) {
        // Reflection refuses to invoke a public method through a non-public declaring class. The
        // same signature is looked up on a public type above it; when none is found, the method is
        // used as it is.
        if (Modifier.isPublic(method.getDeclaringClass().getModifiers())) {
            return method;
        }
        Method found = findPublic(method.getDeclaringClass(), method);
        return found != null ? found : method;
    }

    private static Method findPublic(Class<?> clazz, Method method) {
        if (clazz == null) {
            return null;
        }
        if (Modifier.isPublic(clazz.getModifiers())) {
            try {
                return clazz.getMethod(method.getName(), method.getParameterTypes());
            } catch (NoSuchMethodException e) {
                // not declared here
            }
        }
        // Interfaces are searched, depth first, before the superclass chain; the first public
        // match wins.
        for (Class<?> type : clazz.getInterfaces()) {
            Method found = findPublic(type, method);
            if (found != null) {
                return found;
            }
        }
        return findPublic(clazz.getSuperclass(), method);
    }

    /**
     * @return the executable whose parameters the arguments fit best, null if they fit none
     */
    private static Executable select(Executable[] candidates, ExprValue[] args) {
        Executable best = null;
        // The comparison is strict, so among candidates of equal cost the first one met in the
        // reflection order is kept.
        long bestCost = NO_MATCH;
        for (Executable candidate : candidates) {
            if (candidate.getParameterCount() != args.length) {
                continue;
            }
            long cost = 0;
            Class<?>[] types = candidate.getParameterTypes();
            // The loop stops as soon as one argument cannot fit, because the candidate is already
            // rejected.
            for (int i = 0; i < args.length && cost < NO_MATCH; i++) {
                int argCost = cost(types[i], args[i]);
                // Example: argument costs 0, 1 and 3 give a candidate cost of 4; a single NO_MATCH
                // rejects the whole candidate.
                cost = argCost == NO_MATCH ? NO_MATCH : cost + argCost;
            }
            if (cost < bestCost) {
                best = candidate;
                bestCost = cost;
            }
        }
        return best;
    }

    /**
     * How well the argument fits the parameter type: 0 best, NO_MATCH not at all.
     */
    private static int cost(Class<?> type, ExprValue arg) {
        Object value = arg.getValue();
        if (value == null) {
            // A null argument fits any object parameter at best cost but can never go to a
            // primitive.
            return type.isPrimitive() ? NO_MATCH : 0;
        }
        Class<?> boxedType = box(type);
        // Boxing first lets an Integer value fit an int parameter at cost 0.
        if (boxedType.isInstance(value)) {
            return 0;
        }
        ExprValueType targetType = ExprValueType.getType(boxedType);
        // A JavaExprValue is never converted: it fits only a parameter whose class it is an
        // instance of. A null targetType means the parameter class is not an expression value
        // type.
        if (targetType == null || arg instanceof JavaExprValue || convert(boxedType, targetType, arg) == null) {
            return NO_MATCH;
        }
        if (arg.isNumeric() && isNumber(targetType)) {
            // A parameter of higher numeric rank than the argument costs 1 (widening), otherwise 3
            // (narrowing). Any other conversion costs 2.
            return ExprValueImpl.numericRank(targetType) > ExprValueImpl.numericRank(arg.getType()) ? 1 : 3;
        }
        return 2;
    }

    private static boolean isNumber(ExprValueType type) {
        return ExprValueImpl.numericRank(type) >= 0;
    }

    /**
     * @return the value converted to the class, null if it cannot be
     */
    private static Object convert(Class<?> boxedType, ExprValueType targetType, ExprValue arg) {
        try {
            Object value = arg.toValue(targetType);
            // toValue may return another class than the parameter needs; that counts as not
            // convertible.
            return boxedType.isInstance(value) ? value : null;
        } catch (ExprValueException e) {
            return null;
        }
    }

    private static Object[] convertArguments(Executable executable, ExprValue[] args) {
        Class<?>[] types = executable.getParameterTypes();
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object value = args[i].getValue();
            Class<?> boxedType = box(types[i]);
            // select accepted every argument here, so convert does not give null for a non-null
            // value.
            values[i] = value == null || boxedType.isInstance(value) ? value
                    : convert(boxedType, ExprValueType.getType(boxedType), args[i]);
        }
        return values;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        } else if (type == int.class) {
            return Integer.class;
        } else if (type == long.class) {
            return Long.class;
        } else if (type == double.class) {
            return Double.class;
        } else if (type == float.class) {
            return Float.class;
        } else if (type == boolean.class) {
            return Boolean.class;
        } else if (type == short.class) {
            return Short.class;
        } else if (type == byte.class) {
            return Byte.class;
        } else if (type == char.class) {
            return Character.class;
        }
        // Only void.class is left at this point.
        return Void.class;
    }

    private static String describe(ExprValue[] args) {
        // Example: "String, Integer, null", naming the argument classes as the error message shows
        // them.
        return Stream.of(args).map(arg -> arg.getValue() == null ? "null" : arg.getValue().getClass().getSimpleName())
                .collect(Collectors.joining(", "));
    }

    private ExprLangFunctionException callError(Throwable cause) {
        // String.valueOf keeps the message valid even if the cause is null.
        return new ExprLangFunctionException(
                Messages.getMessage("JavaFunction.callError", _className, _methodName, String.valueOf(cause)), cause);
    }
}
