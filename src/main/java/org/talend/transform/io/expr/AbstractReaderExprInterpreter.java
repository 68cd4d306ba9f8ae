/*
 * Evaluates expressions tied to schema locations while data is read, using the maplang expression
 * engine. setExpression selects a parsed model cached under the location and property key, and
 * eval then copies operand and variable values into the context store and runs the visitor on that
 * model. The getElemProp function reads the same element-property map that the offset setters
 * fill, and the visitor holds the same variable map, so later updates are seen without registering
 * anything again. Subclasses supply the conversions from the expression text to the engine's
 * syntax and from an Avro location to the key used for element paths.
 */
package org.talend.transform.io.expr;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.temporal.Temporal;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprInterpreter;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.api.ExprValueException;
import org.talend.maplang.el.interpreter.impl.CustomOperatorsImpl;
import org.talend.maplang.el.interpreter.impl.ExprInterpreterImpl;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctions;
import org.talend.maplang.el.parser.ExprLangException;
import org.talend.maplang.el.parser.ExprParser;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.transform.io.Messages;
import org.talend.transform.schema.SchemaExpressionConstants;

/**
 * AbstractReaderExprInterpreter is a super class to compute expression defined in schema (provider) allowing to set
 * different elements of a tuple being read for this tuple but also information like Operand and Variables values
 *
 */
public abstract class AbstractReaderExprInterpreter implements ReaderExprInterpreter
{
    /**
     * Properties per element path (hpath), shared by reference with the getElemProp function. Only
     * the offset property is written here.
     */
    private final Map<String, Map<String, Object>> _elemProperties = new HashMap<>();

    /**
     * Operand values keyed by hpath, copied into the context store on each eval.
     */
    private final Map<String, Object> _operandValues = new HashMap<>();

    private final Map<String, Object> _variableValues = new HashMap<>();

    /**
     * Parsed models keyed by "location#property"; it is emptied by clearModelCache and cleanUp.
     */
    private final Map<String, ELNode> _elNodeCache = new HashMap<>();

    private final ExprLangContext _context = new ExprLangContext();

    private final ExprEvalVisitor _visitor;

    /**
     * Model chosen by the last setExpression; eval fails while it is null.
     */
    private ELNode _model;

    public AbstractReaderExprInterpreter()
    {
        ExprInterpreterImpl.initContext(_context);
        _context.setJavaCallAllowed(true);
        // Functions are registered under lower-case names, and this hasValue is the local subclass
        // that treats blank strings as empty.
        _context.getFunctions().put(GetElemProp.NAME.toLowerCase(), new GetElemProp(_elemProperties));
        _context.getFunctions().put("hasValue".toLowerCase(), new HasValue());
        _context.getFunctions().put(IsPresent.NAME.toLowerCase(), new IsPresent());
        // The visitor holds the variable map itself, which is why setVariableValues refills it in
        // place instead of replacing it.
        _visitor = new ReaderExprEvalVisitor(_context, _variableValues);
    }

    @Override
    public void setExpression(String avroloc, SchemaExpressionConstants.ExpressionProperty expressionKey,
            String expression)
    {
        // For avroloc "/a/b" and property P the key is "/a/b#P", and a null location gives
        // "null#P". On a cache hit the expression argument is ignored, so changing the text for
        // the same key needs clearModelCache first.
        final String key = new StringBuilder(String.valueOf(avroloc)).append("#").append(expressionKey).toString();
        _model = _elNodeCache.computeIfAbsent(key, expr -> {
            final String expr2 = convertToDSELExpression(expression);
            final ELNode model = parse(expr2);
            return model;
        });
    }

    public abstract String convertToDSELExpression(String expression);

    /**
     * Each parse uses a new parser bound to this context's functions and operators. Syntax errors
     * surface as ReaderExprException.
     */
    private ELNode parse(String expression)
    {
        final ExprParser parser = new ExprParser();
        parser.setDslFunctions(new ExprLangFunctions(_context));
        parser.setCustomOperators(new CustomOperatorsImpl(_context));
        try {
            return parser.parse(expression);
        } catch (ExprLangException e) {
            throw new ReaderExprException(e);
        }
    }

    @Override
    public ExprValue eval()
    {
        if (_model == null) {
            throw new ReaderExprException(Messages.getMessage("ReaderExprInterpreter_NoExpression"));
        }
        // The store is rebuilt from the current operands and variables before every evaluation.
        setStore();
        final ExprValue val = _model.accept(_visitor);
        return val;
    }

    @Override
    public void setOperandOffset(String avroloc, int offset)
    {
        setElementProperty("talend.element.property.key.offset", avroloc, offset);
    }

    /**
     * Removes the offset from every element's properties and then sets the new offsets. Element
     * entries are kept even when left empty.
     */
    @Override
    public void setOperandOffsets(Map<String, Object> operandOffsets)
    {
        // delete any current offsets
        _elemProperties.values().forEach(pties -> pties.remove("talend.element.property.key.offset"));
        // then set the new ones
        operandOffsets.forEach((k, v) -> setElementProperty("talend.element.property.key.offset", k, v));
    }

    private void setElementProperty(String key, String avroloc, Object value)
    {
        // Properties are keyed by hpath, the same form getElemProp receives as its path argument.
        final String hpath = convertToHpath(avroloc);
        final Map<String, Object> map = _elemProperties.computeIfAbsent(hpath, al -> new HashMap<>());
        map.put(key, value);
    }

    public abstract String convertToHpath(String avroloc);

    /**
     * Clears all state including the parsed-model cache and the engine's store and cache, but
     * leaves the selected model in place.
     */
    @Override
    public void cleanUp()
    {
        _elemProperties.clear();
        _operandValues.clear();
        _variableValues.clear();
        _elNodeCache.clear();
        _context.getStore().clear();
        _context.getCache().clear();
    }

    @Override
    public void clearModelCache()
    {
        _elNodeCache.clear();
    }

    /**
     * Returns the live map, so changes made by the caller take effect at the next eval.
     */
    @Override
    public Map<String, Object> getOperandValues()
    {
        return _operandValues;
    }

    @Override
    public void setOperandValue(String avroloc, Object value)
    {
        _operandValues.put(convertToHpath(avroloc), value);
    }

    @Override
    public void setOperandValues(Map<String, Object> operandValues)
    {
        // Replaces all operands, converting each given location to its hpath.
        _operandValues.clear();
        operandValues.forEach(this::setOperandValue);
    }

    @Override
    public Map<String, Object> getVariableValues()
    {
        return _variableValues;
    }

    @Override
    public void setVariableValues(Map<String, Object> variables)
    {
        _variableValues.clear();
        _variableValues.putAll(variables);
    }

    /**
     * Clearing first keeps values from earlier evaluations out. Variables are added after
     * operands, so a variable with the same key as an operand hpath wins.
     */
    private void setStore()
    {
        _context.getStore().clear();
        _operandValues.forEach((k, v) -> _context.getStore().put(k, v));
        _variableValues.forEach((k, v) -> _context.getStore().put(k, v));
    }

    @Override
    public ExprLangContext getContext()
    {
        return _context;
    }

    @Override
    public Boolean evalAsBoolean()
    {
        // A null result counts as false instead of failing the conversion.
        return evalAs(ev -> {
            if (ev.isNull()) {
                return false;
            } else {
                return ev.booleanValue();
            }
        });
    }

    @Override
    public Integer evalAsInteger()
    {
        return evalAs(ExprValue::intValue);
    }

    @Override
    public Double evalAsDouble()
    {
        return evalAs(ExprValue::doubleValue);
    }

    @Override
    public Float evalAsFloat()
    {
        return evalAs(ExprValue::floatValue);
    }

    @Override
    public Long evalAsLong()
    {
        return evalAs(ExprValue::longValue);
    }

    @Override
    public String evalAsString()
    {
        return evalAs(ExprValue::stringValue);
    }

    @Override
    public BigDecimal evalAsBigDecimal()
    {
        return evalAs(ExprValue::bigDecimalValue);
    }

    @Override
    public byte[] evalAsBytes()
    {
        return evalAs(ExprValue::bytesValue);
    }

    @Override
    public OffsetDateTime evalAsDateTime()
    {
        return evalAs(ExprValue::dateTimeValue);
    }

    @Override
    public Temporal evalAsTemporalDateTime()
    {
        return evalAs(ExprValue::dateTimeAsTemporalValue);
    }

    @Override
    public LocalDate evalAsDate()
    {
        return evalAs(ExprValue::dateValue);
    }

    @Override
    public LocalTime evalAsTime()
    {
        return evalAs(ExprValue::timeValue);
    }

    @Override
    public Temporal evalAsTemporalTime()
    {
        return evalAs(ExprValue::timeAsTemporalValue);
    }

    /**
     * Conversion failures are wrapped in ReaderExprException, while the missing-model error from
     * eval passes through unchanged.
     */
    private <T> T evalAs(Function<ExprValue, T> f)
    {
        try {
            return f.apply(eval());
        } catch (ExprValueException e) {
            throw new ReaderExprException(e);
        }
    }

    /**
     * The generic ExprInterpreter setters always throw; models and values are supplied only
     * through the location-based methods above.
     */
    @Override
    public ExprInterpreter setModel(ELNode model)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ExprInterpreter setExpression(String expression)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ExprInterpreter storeValue(String key, Object value)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ExprInterpreter storeValues(Map<String, Object> values)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public ExprInterpreter removeValue(String key)
    {
        throw new UnsupportedOperationException();
    }

}
