/*
 * Splits a string on a delimiter and returns an array of strings built through the context's datum
 * builder. extendedCall evaluates both argument nodes itself. It returns MissingDatum.VALUE if
 * either evaluation throws MissingValueException or either value is null. Otherwise it converts
 * both values to strings and splits with String.split, so the delimiter is read as a regular
 * expression. Each piece is wrapped as a string datum, and the built array's raw value is
 * returned. The declared result schema, an array of strings, matches the item schema used when
 * building, and direct calls throw.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.function.DsqlFunctionCategory;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * <code>split</code> function.
 *
 */
public class Split extends AbstractDsqlFunction {

    public static final String NAME = "split";

    /**
     * Constructor.
     */
    public Split() {
        // Two "any" arguments, the input and the delimiter; extendedCall enforces the count with
        // checkNbrOfArguments.
        super(NAME, 2, new String[]{"any", "any"});
    }

    @Override
    public String getDefaultCategory() {
        return DsqlFunctionCategory.SPECIAL;
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        // split always returns an array of strings
        return MqlSchemaUtils.buildArrayMqlSchema(MqlSchemaConstants.STRING_SCHEMA);
    }

    /**
     * Constant because getResultSchema ignores the argument schemas.
     */
    @Override
    public boolean isResultSchemaConstant() {
        return true;
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        return false;
    }

    @Override
    public boolean needExtendedCall(ELNode... argNodes) {
        // special case when evaluating arguments as we may have to deal with missing values
        return true;
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        checkNbrOfArguments(argNodes, 2);
        // evaluate expressions in args first: if at least one argument is missing or null,
        // a missing value is returned
        ExprValue inputExprValue;
        ExprValue delimiterExprValue;

        try {
            // Input is evaluated before delimiter, and both must succeed; a missing delimiter also
            // yields a missing result rather than an unsplit input.
            inputExprValue = argNodes[0].accept(evalVisitor);
            delimiterExprValue = argNodes[1].accept(evalVisitor);
        } catch (MissingValueException mve) {
            // return missing value
            return MissingDatum.VALUE;
        }

        // A null in either argument gives a missing value, not an empty array.
        if (inputExprValue.isNull() || delimiterExprValue.isNull()) {
            return MissingDatum.VALUE;
        }
        String input = inputExprValue.stringValue();
        String delimiter = delimiterExprValue.stringValue();

        // array schema for results
        ArrayMqlSchema arraySchema = new ArrayMqlSchema();
        // String item schema, consistent with getResultSchema, so the built array matches the
        // declared schema.
        arraySchema.setItemSchema(MqlSchemaConstants.STRING_SCHEMA);
        MqlDatumBuilder datumBuilder = context.getDatumConfig().getMqlDatumBuilder();
        MqlDatumBuilder.ArrayMapDatumBuilder arrayBuilder = datumBuilder.getArrayDatumBuilder(arraySchema, context);

        String[] splitted;
        // Empty input or an empty delimiter yields a one-element array holding the input, e.g. ""
        // gives [""] and ("abc", "") gives ["abc"], instead of the per-character split
        // String.split("") would produce.
        if (input.isEmpty() || delimiter.isEmpty()) {
            splitted = new String[]{input};
        } else {
            // Regex split that drops trailing empty strings but keeps leading ones: ("a,b,,", ",")
            // gives ["a","b"], and (",a", ",") gives ["","a"].
            splitted = input.split(delimiter);
        }
        for (String str : splitted) {
            MqlDatum itemDatum = datumBuilder.newSingleDatum(str, MqlSchemaConstants.STRING_SCHEMA, context);
            arrayBuilder.addItem(itemDatum);
        }
        // Returns the raw value of the built array datum, not the datum itself.
        return arrayBuilder.build().getValue();
    }

    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        // Direct calls are rejected because argument evaluation must happen in extendedCall.
        throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.unsupportedDirectCall", getName()));
    }

}
