package org.talend.maplang.el.interpreter.impl;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.temporal.Temporal;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.maplang.el.interpreter.Messages;
import org.talend.maplang.el.interpreter.api.DselHPathStore;
import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprInterpreter;
import org.talend.maplang.el.interpreter.api.ExprInterpreterException;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprLangFunction;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.InterpreterErrorMessageProvider;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctions;
import org.talend.maplang.el.parser.CustomOperators;
import org.talend.maplang.el.parser.DSLFunctions;
import org.talend.maplang.el.parser.ExprLangException;
import org.talend.maplang.el.parser.ExprParser;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.hpath.HPathStore;

/**
 * Implementation of the {@link ExprInterpreter Expression interpretor}.
 */
public class ExprInterpreterImpl implements ExprInterpreter {

    /** logger */
    private static final Logger LOG = LoggerFactory.getLogger(ExprInterpreterImpl.class);

    /** expression instance to evaluate */
    private String _input;

    /** the build model of the expression to evaluate */
    private ELNode _model = null;

    /** the expression visitor (to evaluate the expression from the _model) */
    private ExprEvalVisitor _visitor = null;

    /** interpreter content help to store values and responsible to interpreter initialization */
    private final ExprLangContext _context;

    /**
     * Initialize the interpreter with the {@link ExprLangContext system context}.
     */
    public ExprInterpreterImpl(ExprLangContext context) {
        // The context is completed with defaults before anything else can use it, so getStore and
        // the visitor never see a missing store or function set.
        _context = initContext(context);
    }

    /**
     * Create the value visitor if no exist.
     * 
     * @return exrpression evaluation visitor
     */
    protected ExprEvalVisitor getExprEvalVisitor() {
        // The visitor is created once per interpreter and then reused for every evaluation,
        // including after setExpression or setModel.
        if (_visitor == null) {
            _visitor = createExprEvalVisitor(_context);
            // The error message provider is attached right after creation, so every evaluation
            // runs with it set.
            _visitor.setErrorMessageProvider(createErrorMessageProvider(_context));
        }
        return _visitor;
    }

    /**
     * Create the concrete implementation of the {@link ExprEvalVisitor Visitor expression} for expression
     * evaluation.
     * 
     * @param context
     *            the context that reveices all storage and services information
     * @return visitor responsible to evaluate the expression (complex element)
     */
    protected ExprEvalVisitor createExprEvalVisitor(ExprLangContext context) {
        return new ExprEvalVisitorImpl(context);
    }

    /**
     * Create the error message provider used when an interpreter runtime error occurs during interpretation.
     * Inheriting class can return a specialized {@link InterpreterErrorMessageProvider provider}.
     * 
     * @param context
     *            the interpreter context
     * @return by default a {@link DefaultInterpreterErrorMessageProvider}
     */
    protected InterpreterErrorMessageProvider createErrorMessageProvider(ExprLangContext context) {
        return new DefaultInterpreterErrorMessageProvider();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.el.interpreter.api.ExprInterpreter#setExpression(java.lang.String)
     */
    @Override
    public ExprInterpreter setExpression(final String expression) {
        this._input = expression;
        // Clearing the cached model forces the next evaluation to parse the new expression instead
        // of reusing the previous model.
        this._model = null;
        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.talend.maplang.el.interpreter.api.ExprInterpreter#setModel(org.talend.maplang.el.parser.model.ELNode)
     */
    @Override
    public ExprInterpreter setModel(final ELNode model) {
        // The text is dropped so that the given model is the only source. If the model is null,
        // the next evaluation fails with the no-expression error, because no input remains to
        // rebuild from.
        _input = null;
        this._model = model;
        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.el.interpreter.api.ExprInterpreter#storeValue(java.lang.String, java.lang.Object)
     */
    @Override
    public ExprInterpreter storeValue(final String key, final Object value) {
        getStore().put(key, value);
        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.el.interpreter.api.ExprInterpreter#storeValues(java.util.Map)
     */
    @Override
    public ExprInterpreter storeValues(final Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            // Values are put one by one into the shared store. Entries already in the store that
            // are not in this map are left in place.
            getStore().put(entry.getKey(), entry.getValue());
        }
        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.el.interpreter.api.ExprInterpreter#eval()
     */
    @Override
    public Object eval() {
        // The typed evalAs methods below all evaluate the expression again; each call runs a fresh
        // evaluation rather than reading a cached result.
        return evalAsExprValue().getValue();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.el.interpreter.api.ExprInterpreter#evalAsBoolean()
     */
    @Override
    public Boolean evalAsBoolean() {
        return evalAsExprValue().booleanValue();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.el.interpreter.api.ExprInterpreter#evalAsInteger()
     */
    @Override
    public Integer evalAsInteger() {
        return evalAsExprValue().intValue();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.el.interpreter.api.ExprInterpreter#evalAsDouble()
     */
    @Override
    public Double evalAsDouble() {
        return evalAsExprValue().doubleValue();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.el.interpreter.api.ExprInterpreter#evalAsFloat()
     */
    @Override
    public Float evalAsFloat() {
        return evalAsExprValue().floatValue();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.el.interpreter.api.ExprInterpreter#evalAsLong()
     */
    @Override
    public Long evalAsLong() {
        return evalAsExprValue().longValue();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.el.interpreter.api.ExprInterpreter#evalAsString()
     */
    @Override
    public String evalAsString() {
        return evalAsExprValue().stringValue();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.el.interpreter.api.ExprInterpreter#evalAsBigDecimal()
     */
    @Override
    public BigDecimal evalAsBigDecimal() {
        return evalAsExprValue().bigDecimalValue();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.el.interpreter.api.ExprInterpreter#evalAsBytes()
     */
    @Override
    public byte[] evalAsBytes() {
        return evalAsExprValue().bytesValue();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.el.interpreter.api.ExprInterpreter#evalAsDateTime()
     */
    @Override
    public OffsetDateTime evalAsDateTime() {
        return evalAsExprValue().dateTimeValue();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.el.interpreter.api.ExprInterpreter#evalAsTemporalDateTime()
     */
    @Override
    public Temporal evalAsTemporalDateTime() {
        return evalAsExprValue().dateTimeAsTemporalValue();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.el.interpreter.api.ExprInterpreter#evalAsDate()
     */
    @Override
    public LocalDate evalAsDate() {
        return evalAsExprValue().dateValue();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.el.interpreter.api.ExprInterpreter#evalAsTime()
     */
    @Override
    public LocalTime evalAsTime() {
        return evalAsExprValue().timeValue();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.el.interpreter.api.ExprInterpreter#evalAsTemporalTime()
     */
    @Override
    public Temporal evalAsTemporalTime() {
        return evalAsExprValue().timeAsTemporalValue();
    }

    /**
     * Build the {@link ELNode EL expression model} according to the expression set with the
     * {@link #setExpression(String) input setter}.
     * 
     * @return the model instance
     * @throws ExprInterpreterException
     *             if no expression is set or the expression cannot be parsed
     */
    private ELNode buildModel() {
        if (_input == null) {
            throw new ExprInterpreterException(Messages.getMessage("ExprInterpreterImpl.NoExpression"));
        }
        final ExprParser parser = new ExprParser();
        // The parser needs the function set and custom operators from the context so that it can
        // resolve function names and operators while parsing.
        parser.setDslFunctions(getDslFunctions());
        parser.setCustomOperators(getCustomOperators());

        try {
            return parser.parse(_input);
        } catch (ExprLangException e) {
            // Parse failures are rethrown as interpreter exceptions, keeping the message and the
            // cause, so callers only deal with one exception type.
            throw new ExprInterpreterException(e.getMessage(), e);
        }
    }

    private DSLFunctions getDslFunctions() {
        return new ExprLangFunctions(getContext());
    }

    private CustomOperators getCustomOperators() {
        return new CustomOperatorsImpl(getContext());
    }

    /**
     * Getter of the exression model.
     * 
     * @return expression model
     */
    private ELNode getModel() {
        // The model is parsed at most once per expression. Repeated evaluations reuse it while
        // only the stored values change.
        if (_model == null) {
            _model = buildModel();
        }
        return _model;
    }

    /**
     * Evaluate the expression model with the expression evaluation visitor.
     * 
     * @return the value result
     */
    public ExprValue evalAsExprValue() {
        final ELNode model = getModel();
        // The trace check avoids building the string from the model when tracing is off.
        if (LOG.isTraceEnabled()) {
            LOG.trace("Evaluate EL expression: " + model.toString());
        }
        // Evaluation reads values from the context store at this point, so values stored before
        // this call are the ones used.
        final ExprValue result = model.accept(getExprEvalVisitor());
        if (LOG.isTraceEnabled()) {
            LOG.trace("Evaluation result: " + result.toString());
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.talend.maplang.el.interpreter.api.ExprInterpreter#removeValue(java.lang.String)
     */
    @Override
    public ExprInterpreter removeValue(final String key) {
        getStore().remove(key);
        return this;
    }

    @Override
    public ExprLangContext getContext() {
        return _context;
    }

    private HPathStore getStore() {
        return _context.getStore();
    }

    /**
     * Initialize the interpreter context, setting a default store, class loader, function set and value factory
     * where the context has none.
     * 
     * @param context
     *            the interpreter context
     * @return the same context filled with the default requested information
     */
    public static ExprLangContext initContext(ExprLangContext context) {
        // Each default is filled in only where the context has none, so values set by the caller
        // are kept. The context passed in is changed in place and returned.
        if (context.getStore() == null) {
            context.setStore(new DselHPathStore());
        }
        if (context.getJavaClassLoader() == null) {
            // The class loader is taken from the thread that builds the interpreter, not the
            // thread that later evaluates.
            context.setJavaClassLoader(Thread.currentThread().getContextClassLoader());
        }
        // Functions must be loaded after the store and class loader defaults are set, since
        // loadFunctions reads the context's extensions class loader.
        if (context.getFunctions() == null) {
            context.setFunctions(loadFunctions(context));
        }
        if (context.getExprValueFactory() == null) {
            context.setExprValueFactory(new ExprValueFactoryImpl());
        }

        return context;
    }

    private static Map<String, ExprLangFunction> loadFunctions(ExprLangContext context) {
        // A concurrent map is used because the same function map is stored in the context. A null
        // name or null function cannot be put into it and would throw.
        Map<String, ExprLangFunction> functions = new ConcurrentHashMap<String, ExprLangFunction>();
        // Built-in functions are loaded first so that anything found through the extensions class
        // loader, loaded after them, wins on a name clash.
        loadFunctions(functions, ExprLangFunction.class.getClassLoader());
        if (context.getExtensionsClassLoader() != null) {
            loadFunctions(functions, context.getExtensionsClassLoader());
        }
        return functions;
    }

    private static void loadFunctions(Map<String, ExprLangFunction> functions, ClassLoader cl) {
        // ServiceLoader instantiates each provider lazily while iterating, so a provider that
        // fails to load surfaces as a ServiceConfigurationError from hasNext or next.
        ServiceLoader<ExprLangFunction> loader = ServiceLoader.load(ExprLangFunction.class, cl);
        Iterator<ExprLangFunction> funcIter = loader.iterator();
        while (funcIter.hasNext()) {
            ExprLangFunction function = funcIter.next();
            // Keys are lower-cased, so function lookup is case-insensitive. A later provider with
            // the same lower-cased name replaces an earlier one, which lets the extensions class
            // loader override built-in functions of that name.
            functions.put(function.getName().toLowerCase(), function);
        }
    }

}
