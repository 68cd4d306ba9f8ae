/*
 * Base class for expression-language functions. Each constructor records a name, an optional
 * result class or array of result classes, and an arity range, then derives the maximum arity and
 * the list of accepted argument counts. Those arity fields drive getVersions, getArgumentsTypes
 * and isSupportedArgumentType. Subclasses implement call(Object...) and validate their arguments
 * with the protected check helpers, which throw ExprLangFunctionException with a localized message
 * naming the function and, for single arguments, a one-based argument number. The remaining
 * helpers convert raw arguments through the context's ExprValue factory or evaluate parse-tree
 * nodes into plain values.
 */
package org.talend.maplang.el.interpreter.impl.function;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprLangFunction;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.impl.ExprValueUtils;
import org.talend.maplang.el.parser.model.ELNode;

/**
 * All instance state is assigned in the constructors and has no setters, so the arity and result
 * information stays fixed for the function's lifetime.
 */
public abstract class AbstractExprLangFunction implements ExprLangFunction {

    /**
     * Joined with getName() to build the message key for the description, so a function named
     * "upper" looks up "ExprLangFunction.description.upper".
     */
    protected static final String DSEL_MSG_ID_FOR_DESC = "ExprLangFunction.description.";

    protected static final String EMPTY_STRING = ""; //$NON-NLS-1$

    // Constants for types
    // Raw types
    protected static final Class<?> RESULT_BOOLEAN_CLASS = Boolean.class;

    protected static final Class<?> RESULT_DOUBLE_CLASS = Double.class;
    protected static final Class<?> RESULT_FLOAT_CLASS = Float.class;
    /**
     * The grouped arrays can be handed to the Class<?>[] constructors, which set
     * _isSingleClassResult to false.
     */
    protected static final Class<?>[] RESULT_FLOAT_CLASSES = new Class<?>[] {
            RESULT_FLOAT_CLASS,
            RESULT_DOUBLE_CLASS };

    protected static final Class<?> RESULT_INTEGER_CLASS = Integer.class;
    protected static final Class<?> RESULT_LONG_CLASS = Long.class;
    protected static final Class<?>[] RESULT_INT_CLASSES = new Class<?>[] {
            RESULT_INTEGER_CLASS,
            RESULT_LONG_CLASS };

    protected static final Class<?> RESULT_DECIMAL_CLASS = BigDecimal.class;

    protected static final Class<?> RESULT_STRING_CLASS = String.class;
    protected static final Class<?> RESULT_BYTES_CLASS = byte[].class;
    protected static final Class<?>[] RESULT_STRING_OR_BYTES_CLASSES = new Class<?>[] {
            RESULT_STRING_CLASS,
            RESULT_BYTES_CLASS };

    /**
     * Holds the five numeric classes in the order Long, Integer, Float, BigDecimal, Double.
     */
    protected static final Class<?>[] RESULT_NUMBER_CLASSES = new Class<?>[] {
            RESULT_LONG_CLASS,
            RESULT_INTEGER_CLASS,
            RESULT_FLOAT_CLASS,
            RESULT_DECIMAL_CLASS,
            RESULT_DOUBLE_CLASS };

    protected static final Class<?> RESULT_DATE_CLASS = LocalDate.class;
    protected static final Class<?> RESULT_LOCALTIME_CLASS = LocalTime.class;
    protected static final Class<?> RESULT_OFFSETTIME_CLASS = OffsetTime.class;
    protected static final Class<?>[] RESULT_TIME_CLASSES = new Class<?>[] {
            RESULT_LOCALTIME_CLASS,
            RESULT_OFFSETTIME_CLASS };
    protected static final Class<?> RESULT_OFFSETDATETIME_CLASS = OffsetDateTime.class;
    protected static final Class<?> RESULT_LOCALDATETIME_CLASS = LocalDateTime.class;
    protected static final Class<?>[] RESULT_DATETIME_CLASSES = new Class<?>[] {
            RESULT_OFFSETDATETIME_CLASS,
            RESULT_LOCALDATETIME_CLASS };

    /**
     * Holds all thirteen single result classes declared above in one array.
     */
    protected static final Class<?>[] RESULT_ANY_CLASS = new Class<?>[] {
            RESULT_BOOLEAN_CLASS,
            RESULT_DOUBLE_CLASS,
            RESULT_FLOAT_CLASS,
            RESULT_INTEGER_CLASS,
            RESULT_LONG_CLASS,
            RESULT_DECIMAL_CLASS,
            RESULT_STRING_CLASS,
            RESULT_BYTES_CLASS,
            RESULT_DATE_CLASS,
            RESULT_LOCALTIME_CLASS,
            RESULT_OFFSETTIME_CLASS,
            RESULT_OFFSETDATETIME_CLASS,
            RESULT_LOCALDATETIME_CLASS };

    private String _name;

    /**
     * Used by getInput when no timeout argument is present: 10000 milliseconds, which is ten
     * seconds.
     */
    private static final int DEFAULT_TIMEOUT_MILLISECONDS = 10000;

    /**
     * Only the single-class constructors set this; it stays null otherwise.
     */
    private Class<?> _resultClass = null;

    /**
     * Only the array constructors set this; it stays null otherwise.
     */
    private Class<?>[] _resultClasses = null;

    /**
     * Stays true for the constructors without a result class, so both result fields are null while
     * this still reports a single class.
     */
    private boolean _isSingleClassResult = true;

    /**
     * A value of -1 means unspecified. These two fields are the inclusive bounds that
     * checkNumberOfArguments enforces and computeVersions expands.
     */
    private int _defaultNbrOfArguments = -1;
    private int _maxNbrOfArguments = -1;

    /**
     * Argument types by position, returned by {@link #getArgumentsTypes(int)}.
     */
    private String[] _argumentsTypes = null;

    /**
     * Computed once per instance and returned by getVersions without copying.
     */
    private int _versions[] = null;

    /**
     * Constructor with single return class
     */
    protected AbstractExprLangFunction(String name, Class<?> resultClass) {
        // With default -1 and no argument types, the maximum becomes max(0, -1) = 0, so
        // computeVersions yields {-1, 0}.
        this(name, resultClass, -1, new String[] {});
    }

    /**
     * Constructor with single return class
     */
    protected AbstractExprLangFunction(String name, Class<?> resultClass, int defaultNbrOfArguments,
            String... argumentsTypes) {
        this(name, resultClass, defaultNbrOfArguments, -1, argumentsTypes);
    }

    protected AbstractExprLangFunction(String name, Class<?> resultClass, int defaultNbrOfArguments, int maxNbrOfArguments,
            String... argumentsTypes) {
        // The default must be assigned before getMaxNbrOfArguments and computeVersions run,
        // because both read _defaultNbrOfArguments.
        this._name = name;
        this._resultClass = resultClass;
        this._defaultNbrOfArguments = defaultNbrOfArguments;
        this._maxNbrOfArguments = getMaxNbrOfArguments(maxNbrOfArguments, argumentsTypes);
        this._argumentsTypes = argumentsTypes;
        this._versions = computeVersions();
    }

    /**
     * Constructor with array of classes
     */
    protected AbstractExprLangFunction(String name, Class<?>[] resultClasses) {
        this(name, resultClasses, -1, new String[] {});
    }

    /**
     * Constructor with array of classes
     */
    protected AbstractExprLangFunction(String name, Class<?>[] resultClasses, int defaultNbrOfArguments,
            String... argumentsTypes) {
        this(name, resultClasses, defaultNbrOfArguments, -1, argumentsTypes);
    }

    protected AbstractExprLangFunction(String name, Class<?>[] resultClasses, int defaultNbrOfArguments,
            int maxNbrOfArguments, String... argumentsTypes) {
        this._name = name;
        this._resultClasses = resultClasses;
        // This is what distinguishes the array constructors from the others for callers of
        // isSingleClassResult.
        this._isSingleClassResult = false;
        this._defaultNbrOfArguments = defaultNbrOfArguments;
        this._maxNbrOfArguments = getMaxNbrOfArguments(maxNbrOfArguments, argumentsTypes);
        this._argumentsTypes = argumentsTypes;
        this._versions = computeVersions();
    }

    /**
     * Constructor without result class
     */
    protected AbstractExprLangFunction(String name) {
        this(name, -1, new String[] {});
    }

    /**
     * Constructor without result class
     */
    protected AbstractExprLangFunction(String name, int defaultNbrOfArguments, String... argumentsTypes) {
        this(name, defaultNbrOfArguments, -1, argumentsTypes);
    }

    protected AbstractExprLangFunction(String name, int defaultNbrOfArguments, int maxNbrOfArguments,
            String... argumentsTypes) {
        // Neither result field is set here, so getResultClass and getResultClasses both return
        // null.
        this._name = name;
        this._defaultNbrOfArguments = defaultNbrOfArguments;
        this._maxNbrOfArguments = getMaxNbrOfArguments(maxNbrOfArguments, argumentsTypes);
        this._argumentsTypes = argumentsTypes;
        this._versions = computeVersions();
    }

    @Override
    public String getName() {
        return this._name;
    }

    @Override
    public String getDescription() {
        return Messages.getMessage(DSEL_MSG_ID_FOR_DESC + getName());
    }

    @Override
    public Object call(ExprLangContext context, Object... parms) {
        // The context is dropped here; a subclass that needs it must override this overload
        // instead of call(Object...).
        return call(parms);
    }

    public abstract Object call(Object... parms) throws ExprLangFunctionException;

    @Override
    public Class<?> getResultClass() {
        return this._resultClass;
    }

    @Override
    public Class<?>[] getResultClasses() {
        return this._resultClasses;
    }

    @Override
    public boolean isSingleClassResult() {
        return this._isSingleClassResult;
    }

    @Override
    public int getDefaultNbrOfArguments() {
        return this._defaultNbrOfArguments;
    }

    private int getMaxNbrOfArguments(int maxNbrOfArguments, String[] argumentsTypes) {
        // An explicit maximum other than -1 wins. Otherwise the larger of the number of declared
        // argument types and the default is the maximum, so default 2 with types {"string", "number", "number"} gives 3. This
        // runs inside the constructor, so _defaultNbrOfArguments must already be assigned before
        // the call.
        return maxNbrOfArguments != -1
                ? maxNbrOfArguments
                : argumentsTypes != null
                    ? Math.max(argumentsTypes.length, this._defaultNbrOfArguments)
                    : this._defaultNbrOfArguments;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int[] getVersions() {
        return this._versions;
    }

    /**
     * Compute possible arities from _defaultNbrOfArguments to _maxNbrOfArguments
     */
    private int[] computeVersions() {
        // The array length is max minus default plus one. For example, default 1 and max 3 give
        // length 3 and the entries {1, 2, 3}.
        int[] versions = new int[this._maxNbrOfArguments - this._defaultNbrOfArguments + 1];
        for (int i = 0; i < versions.length; i++) {
            versions[i] = this._defaultNbrOfArguments + i;
        }
        return versions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getArgumentsTypes(int nbrOfArgs) {
        // Functions whose minimum is zero or unspecified report null. isSupportedArgumentType then
        // answers false for every type.
        if (this._defaultNbrOfArguments <= 0) {
            return null;
        }
        // An out-of-range count throws here, before any copy is made.
        checkNumberOfArguments(nbrOfArgs);
        // Returns a copy, so callers cannot alter _argumentsTypes. Types {"string", "number",
        // "number"} asked for 2 give {"string", "number"}. If an explicit maximum exceeds the
        // declared types, the extra slots come back null.
        return Arrays.copyOfRange(this._argumentsTypes, 0, nbrOfArgs);
    }

    private void checkNumberOfArguments(int nbrOfArgs) {
        if (nbrOfArgs < this._defaultNbrOfArguments) {
            throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.invalidMinimalNbrOfArguments", //$NON-NLS-1$
                    getName(), this._defaultNbrOfArguments));
        }
        if (nbrOfArgs > this._maxNbrOfArguments) {
            throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.invalidMaximalNbrOfArguments", //$NON-NLS-1$
                    getName(), this._maxNbrOfArguments));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSupportedArgumentType(int nbrOfArgs, int position, String type) {
        // The position is checked before the types are fetched, so a bad position throws instead
        // of indexing outside the array.
        checkArgumentPosition(nbrOfArgs, position);
        String[] types = getArgumentsTypes(nbrOfArgs);
        if (types == null) {
            return false;
        }
        return types[position] == "any" ? true : types[position].equals(type); //$NON-NLS-1$
    }

    private void checkArgumentPosition(int nbrOfArgs, int position) {
        // Valid positions run from 0 to nbrOfArgs - 1, and the message reports that highest valid
        // index. With 3 arguments, position 3 or -1 throws.
        if (position > nbrOfArgs - 1 || position < 0) {
            throw new ExprLangFunctionException(Messages.getMessage(
                    "ExprLangFunction.invalidArgumentPosition", //$NON-NLS-1$
                    getName(), nbrOfArgs - 1));
        }
    }

    /**
     * The count is validated first, so an out-of-range count is reported ahead of a bad position.
     */
    protected void checkNumberOfArgumentsAndPosition(int nbrOfArgs, int position) {
        checkNumberOfArguments(nbrOfArgs);
        checkArgumentPosition(nbrOfArgs, position);
    }

    /**
     * The match is exact and case-sensitive. A call that passes only the type binds to the
     * one-argument overload below, not to this one.
     */
    protected boolean isOneOfArgTypes(String type, String... expectedTypes) {
        for (String expectedType : expectedTypes) {
            if (type.equals(expectedType)) {
                return true;
            }
        }
        return false;
    }

    protected boolean isOneOfArgTypes(String type) {
        // Accepts only the eight type names listed here. A null type throws NullPointerException
        // from the switch.
        switch (type) {
        case "any":
        case "boolean":
        case "bytes":
        case "date":
        case "datetime":
        case "time":
        case "number":
        case "string":
            return true;
        default:
            return false;
        }
    }

    protected void checkNbrOfArguments(Object[] params, int size) {
        // Demands an exact count. The message reports the required size, not the count received.
        if (params.length != size) {
            throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.invalidNbrOfArguments", getName(), size)); //$NON-NLS-1$
        }
    }

    protected void checkMinimalNbrOfArguments(Object[] params, int min) {
        if (params.length < min) {
            throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.invalidMinimalNbrOfArguments", //$NON-NLS-1$
                    getName(), min));
        }
    }

    protected void checkMaximalNbrOfArguments(Object[] params, int max) {
        if (params.length > max) {
            throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.invalidMaximalNbrOfArguments", //$NON-NLS-1$
                    getName(), max));
        }
    }

    protected void checkNbrOfArguments(Object[] params, int min, int max) {
        // Both bounds are inclusive, so min 1 and max 3 accept one, two or three arguments.
        if (!(params.length >= min && params.length <= max)) {
            throw new ExprLangFunctionException(Messages
                    .getMessage("ExprLangFunction.nbrOfArgumentsNotValidInRange", getName(), min, max)); //$NON-NLS-1$
        }
    }

    /**
     * Checks every argument against the same class and stops at the first null or mismatch.
     */
    protected void checkArgumentsClass(Object[] params, Class<?> expectedClass) {
        for (int i = 0; i < params.length; i++) {
            checkArgumentClass(params, i, expectedClass);
        }
    }

    /**
     * A call with exactly one Class argument resolves to this overload rather than the varargs
     * one. A null argument gets its own message that names the expected class. Subclasses pass,
     * because isAssignableFrom lets an Integer satisfy Number.class.
     */
    protected void checkArgumentClass(Object[] params, int index, Class<?> expectedClass) {
        if (params[index] == null) {
            throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.invalidArgumentNullClass", //$NON-NLS-1$
                    getName(), index + 1, expectedClass.getSimpleName()));
        }
        Object param = params[index];
        Class<? extends Object> paramClass = param.getClass();
        if (!expectedClass.isAssignableFrom(paramClass)) {
            throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.invalidArgumentClass", //$NON-NLS-1$
                    getName(), index + 1, paramClass.getSimpleName(), expectedClass.getSimpleName()));
        }
    }

    /**
     * A null argument is rejected first with the generic null message, before any class test.
     */
    protected void checkArgumentClass(Object[] params, int index, Class<?>... expectedClasses) {
        checkArgumentNotNullByIndex(params, index);
        Object param = params[index];
        Class<? extends Object> paramClass = param.getClass();
        boolean valid = false;
        List<String> expectedClassNames = new ArrayList<>();
        for (Class<?> expectedClass : expectedClasses) {
            // The loop continues after a match so that the error message can list every expected
            // class name, joined with commas.
            valid = valid || expectedClass.isAssignableFrom(paramClass);
            expectedClassNames.add(expectedClass.getSimpleName());
        }
        if (!valid) {
            throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.invalidArgumentClasses", //$NON-NLS-1$
                    getName(), index + 1, paramClass.getSimpleName(), String.join(",", expectedClassNames))); //$NON-NLS-1$
        }
    }

    protected void checkArgumentsNotNull(Object[] params) {
        for (int index = 0; index < params.length; index++) {
            checkArgumentNotNullByIndex(params, index);
        }
    }

    protected void checkArgumentNotNullByIndex(Object[] params, int index) {
        if (params[index] == null) {
            throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.invalidArgumentNull", //$NON-NLS-1$
                    getName(), index + 1));
        }
    }

    protected void checkArgumentNotEmptyByIndex(Object[] params, int index) {
        // Only an empty String is rejected. Null, non-String values and whitespace-only strings
        // pass.
        if (params[index] instanceof String && ((String) params[index]).isEmpty()) {
            throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.invalidArgumentEmpty", //$NON-NLS-1$
                    getName(), index + 1));
        }
    }

    /**
     * The null check comes first, so the empty check only ever sees a present value.
     */
    protected void checkArgumentNotNullEmptyByIndex(Object[] params, int index) {
        checkArgumentNotNullByIndex(params, index);
        checkArgumentNotEmptyByIndex(params, index);
    }

    /**
     * The index is zero-based, and the message adds one to match the other argument messages.
     */
    protected void checkInvalidNegativeIntArgumentByIndex(int inputValue, int index) {
        if (inputValue < 0) {
            throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.invalidNegativeArg", //$NON-NLS-1$
                    getName(), index + 1));
        }
    }

    /**
     * The input argument must be non-null and is converted to a string through the context. A
     * timeout is taken from timeoutIndex only when that index lies inside the array.
     */
    protected CharSequence getInput(ExprLangContext context, int inputIndex, int timeoutIndex, Object... parms) {
        checkArgumentNotNullByIndex(parms, inputIndex);
        String input = stringValue(context, parms[inputIndex]);
        // A timeout argument that is absent or reports no value falls back to
        // DEFAULT_TIMEOUT_MILLISECONDS.
        if (parms.length > timeoutIndex && hasValue(context, parms[timeoutIndex])) {
            // The timeout may be a Number, String or byte[], and the ExprValue's longValue turns
            // it into the millisecond count.
            checkArgumentClass(parms, timeoutIndex, Number.class, String.class, byte[].class);
            long timeout = exprValue(context, parms[timeoutIndex]).longValue();
            return new TimeoutCharSequence(input, timeout);
        }
        return new TimeoutCharSequence(input, DEFAULT_TIMEOUT_MILLISECONDS);
    }

    protected void isBytesOrHexString(Object[] params, int index) {
        // Passes raw byte arrays and any value that ExprValueUtils accepts as a hex-string
        // candidate. Everything else throws, with its simple class name in the message.
        if (!(params[index] instanceof byte[]) && !ExprValueUtils.isHexStringCandidate(params[index])) {
            throw new ExprLangFunctionException(
                    Messages.getMessage("ExprLangFunction.invalidArgumentBytes", getName(), index, //$NON-NLS-1$
                            params[index].getClass().getSimpleName()));
        }
    }

    protected ExprValue exprValue(ExprLangContext context, Object value) {
        // Every conversion helper below goes through this call, so the context and its factory
        // must be available.
        return context.getExprValueFactory().create(value);
    }

    protected String stringValue(ExprLangContext context, Object arg) {
        return exprValue(context, arg).stringValue();
    }

    protected boolean booleanValue(ExprLangContext context, Object arg) {
        return exprValue(context, arg).booleanValue();
    }

    protected Object[] evaluateArguments(ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        Object[] values = new Object[argNodes.length];
        for (int i = 0; i < argNodes.length; i++) {
            // Nodes are visited left to right with the same visitor, and each result is unwrapped
            // to its raw value. The returned array is as long as the node list.
            values[i] = argNodes[i].accept(evalVisitor).getValue();
        }
        return values;
    }

    protected boolean hasValue(ExprLangContext context, Object arg) {
        try {
            // If the factory fails with ExprValueException, the argument counts as having no value
            // instead of propagating the error; getInput relies on this to fall back to the
            // default timeout.
            return context.getExprValueFactory().create(arg).hasValue();
        } catch (ExprValueException e) {
            return false;
        }
    }

}
