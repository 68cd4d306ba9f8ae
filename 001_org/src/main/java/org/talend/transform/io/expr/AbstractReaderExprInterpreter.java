/*
 * Evaluates expressions attached to schema locations. setExpression converts the text through the
 * subclass, parses it, caches the tree under a location-and-property key, and makes it the current
 * model. The setOperand* methods and setVariableValues fill maps keyed by converted paths. eval
 * copies operands and then variables into the context store and walks the model with
 * ReaderExprEvalVisitor. Element properties such as offsets sit in a map shared with the
 * registered getElemProp function, and variables assigned during evaluation flow back into the
 * variable map through the visitor. setExpression must precede eval or any evalAs* call.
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

public abstract class AbstractReaderExprInterpreter implements ReaderExprInterpreter {

    /**
     * Path -> property key -> value; this same instance is handed to GetElemProp, so offsets set
     * later are visible to expressions without registering the function again.
     */
    private final Map<String, Map<String, Object>> _elemProperties;
    private final Map<String, Object> _operandValues;
    /**
     * Also passed to the visitor, which writes assigned variables into it while eval runs, so
     * getVariableValues reflects them afterwards.
     */
    private final Map<String, Object> _variableValues;
    /**
     * Keyed by location plus "#" plus property, not by expression text, so a second setExpression
     * for the same key with different text reuses the first parse until clearModelCache or
     * cleanUp.
     */
    private final Map<String, ELNode> _elNodeCache;

    private final ExprLangContext _context;
    private final ExprEvalVisitor _visitor;
    /**
     * Current model chosen by the last setExpression; null until then, which makes eval throw.
     */
    private ELNode _model;

    public AbstractReaderExprInterpreter() {
        _elemProperties = new HashMap<>();
        _operandValues = new HashMap<>();
        _variableValues = new HashMap<>();
        _elNodeCache = new HashMap<>();

        _context = new ExprLangContext();
        ExprInterpreterImpl.initContext(_context);
        _context.setJavaCallAllowed(true);
        // Names are stored lower-cased; these puts run after initContext, so they take over any
        // entries initContext put under the same keys.
        _context.getFunctions().put(GetElemProp.NAME.toLowerCase(), new GetElemProp(_elemProperties));
        _context.getFunctions().put("hasValue".toLowerCase(), new HasValue());
        _context.getFunctions().put(IsPresent.NAME.toLowerCase(), new IsPresent());

        _visitor = new ReaderExprEvalVisitor(_context, _variableValues);
    }

    @Override
    public void setExpression(String avroloc, SchemaExpressionConstants.ExpressionProperty expressionKey,
            String expression) {
        // String.valueOf turns a null location into the text "null" instead of throwing; location
        // "/r/a" with property P gives the key "/r/a#P".
        String key = new StringBuilder(String.valueOf(avroloc)).append("#").append(expressionKey).toString();
        // The lambda ignores the key and parses the expression passed to this call, after subclass
        // conversion.
        _model = _elNodeCache.computeIfAbsent(key, expr -> parse(convertToDSELExpression(expression)));
    }

    public abstract String convertToDSELExpression(String expression);

    private ELNode parse(String expression) {
        ExprParser parser = new ExprParser();
        parser.setDslFunctions(new ExprLangFunctions(_context));
        parser.setCustomOperators(new CustomOperatorsImpl(_context));
        try {
            return parser.parse(expression);
        } catch (ExprLangException e) {
            // Parse failures surface as the unchecked ReaderExprException.
            throw new ReaderExprException(e);
        }
    }

    @Override
    public ExprValue eval() {
        if (_model == null) {
            throw new ReaderExprException(Messages.getMessage("ReaderExprInterpreter_NoExpression"));
        }
        // The store is rebuilt on every eval so values from an earlier evaluation do not linger;
        // variables are put after operands, so a variable whose name equals an operand path wins.
        setStore();
        return (ExprValue) _model.accept(_visitor);
    }

    @Override
    public void setOperandOffset(String avroloc, int offset) {
        setElementProperty("talend.element.property.key.offset", avroloc, offset);
    }

    @Override
    public void setOperandOffsets(Map<String, Object> operandOffsets) {
        // Only offset entries are dropped; other properties of each path stay, and path maps left
        // empty remain in the outer map.
        _elemProperties.values().forEach(props -> props.remove("talend.element.property.key.offset"));
        operandOffsets.forEach((k, v) -> setElementProperty("talend.element.property.key.offset", k, v));
    }

    private void setElementProperty(String key, String avroloc, Object value) {
        // Properties are keyed by converted path, so expression lookups through getElemProp must
        // use that converted form.
        String hpath = convertToHpath(avroloc);
        Map<String, Object> map = _elemProperties.computeIfAbsent(hpath, al -> new HashMap<>());
        map.put(key, value);
    }

    public abstract String convertToHpath(String avroloc);

    @Override
    public void cleanUp() {
        _elemProperties.clear();
        _operandValues.clear();
        _variableValues.clear();
        _elNodeCache.clear();
        // The context store and cache are cleared as well, so no value set before cleanUp reaches
        // the next eval.
        _context.getStore().clear();
        _context.getCache().clear();
    }

    @Override
    public void clearModelCache() {
        _elNodeCache.clear();
    }

    /**
     * Get all operand values, including those added by a setOperandValue.
     * 
     */
    @Override
    public Map<String, Object> getOperandValues() {
        // The live map is returned, so changes made by a caller feed the next eval.
        return _operandValues;
    }

    @Override
    public void setOperandValue(String avroloc, Object value) {
        // A later call for a location that converts to the same path overwrites the earlier value.
        _operandValues.put(convertToHpath(avroloc), value);
    }

    @Override
    public void setOperandValues(Map<String, Object> operandValues) {
        // Replaces rather than merges: operands absent from the new map disappear.
        _operandValues.clear();
        operandValues.forEach(this::setOperandValue);
    }

    @Override
    public Map<String, Object> getVariableValues() {
        return _variableValues;
    }

    @Override
    public void setVariableValues(Map<String, Object> variables) {
        _variableValues.clear();
        _variableValues.putAll(variables);
    }

    private void setStore() {
        _context.getStore().clear();
        _operandValues.forEach((k, v) -> _context.getStore().put(k, v));
        _variableValues.forEach((k, v) -> _context.getStore().put(k, v));
    }

    public ExprLangContext getContext() {
        return _context;
    }

    @Override
    public Boolean evalAsBoolean() {
        // A null result counts as false instead of reaching booleanValue.
        return evalAs(ev -> {
            if (ev.isNull()) {
                return false;
            }
            return ev.booleanValue();
        });
    }

    @Override
    public Integer evalAsInteger() {
        return evalAs(ExprValue::intValue);
    }

    public Double evalAsDouble() {
        return evalAs(ExprValue::doubleValue);
    }

    public Float evalAsFloat() {
        return evalAs(ExprValue::floatValue);
    }

    public Long evalAsLong() {
        return evalAs(ExprValue::longValue);
    }

    public String evalAsString() {
        return evalAs(ExprValue::stringValue);
    }

    public BigDecimal evalAsBigDecimal() {
        return evalAs(ExprValue::bigDecimalValue);
    }

    public byte[] evalAsBytes() {
        return evalAs(ExprValue::bytesValue);
    }

    public OffsetDateTime evalAsDateTime() {
        return evalAs(ExprValue::dateTimeValue);
    }

    public Temporal evalAsTemporalDateTime() {
        return evalAs(ExprValue::dateTimeAsTemporalValue);
    }

    public LocalDate evalAsDate() {
        return evalAs(ExprValue::dateValue);
    }

    public LocalTime evalAsTime() {
        return evalAs(ExprValue::timeValue);
    }

    public Temporal evalAsTemporalTime() {
        return evalAs(ExprValue::timeAsTemporalValue);
    }

    /**
     * Only conversion errors (ExprValueException) are wrapped; ReaderExprException thrown by eval
     * itself passes through unchanged.
     */
    private <T> T evalAs(Function<ExprValue, T> f) {
        try {
            return f.apply(eval());
        } catch (ExprValueException e) {
            throw new ReaderExprException(e);
        }
    }

    public ExprInterpreter setModel(ELNode model) {
        // The generic ExprInterpreter mutators are rejected; the model and store are set only
        // through setExpression(avroloc, key, expression) and the operand and variable setters.
        throw new UnsupportedOperationException();
    }

    public ExprInterpreter setExpression(String expression) {
        throw new UnsupportedOperationException();
    }

    public ExprInterpreter storeValue(String key, Object value) {
        throw new UnsupportedOperationException();
    }

    public ExprInterpreter storeValues(Map<String, Object> values) {
        throw new UnsupportedOperationException();
    }

    public ExprInterpreter removeValue(String key) {
        throw new UnsupportedOperationException();
    }
}
