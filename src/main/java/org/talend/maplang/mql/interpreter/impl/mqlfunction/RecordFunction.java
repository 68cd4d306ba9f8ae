/*
 * Builds one record datum from an input datum. The record's shape is the function's output record
 * schema, which may be null. If "*" is set, the fields of the input record are copied in first.
 * The children then run in order: assignment children add a field each, and any other child (LET
 * or SET) is applied to the input for its effect. When the parent is the main function, each
 * assignment is wrapped in enter and exit calls on the context's output element path.
 */
package org.talend.maplang.mql.interpreter.impl.mqlfunction;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.datum.MqlDatum;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.mqlfunction.MqlSingleFunction;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;

/**
 * Block { ... }: builds a record from the fields of the input (for "*") and the assignments, in
 * order; LET and SET items of the block are computed in place, for the assignments after them.
 */
public class RecordFunction extends AbstractMqlFunction implements MqlSingleFunction {

    /**
     * The source range of the block. It is carried over into copies.
     */
    private Range range;

    /**
     * True when the block has "*". The input's fields are then added before any assignment runs.
     */
    private boolean assignAll;

    public RecordFunction() {
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public Range getRange() {
        return range;
    }

    public void setAssignAll(boolean assignAll) {
        this.assignAll = assignAll;
    }

    public boolean isAssignAll() {
        return assignAll;
    }

    @Override
    public MqlDatum apply(MqlDatum input) {
        checkCanceled();
        // This schema may be null. The getField helper accounts for that by returning null instead
        // of a field.
        RecordMqlSchema recordSchema = getOutputRecordMqlSchema();
        MqlDatumBuilder.RecordDatumBuilder builder = getMqlDatumBuilder().getRecordDatumBuilder(recordSchema,
                getContext());
        if (assignAll) {
            // The input fields are added first, so they come ahead of the assigned fields in the
            // order they are added to the builder.
            addInputFields(input, recordSchema, builder);
        }
        // output element paths (used to report errors) are given for the records of the script
        // output, as the schema builders do
        boolean outputElement = hasMainFunctionParent();
        // Children run in their written order. A LET or SET child changes the input before the
        // assignments after it read it, but not before the ones ahead of it.
        for (int i = 0; i < getChildrenSize(); i++) {
            AbstractMqlFunction childFunc = getChild(i);
            if (childFunc instanceof AssignFunction) {
                String targetName = ((AssignFunction) childFunc).getTargetName();
                if (outputElement) {
                    getContext().enterOutputElement(targetName);
                }
                // The finally block pairs every enter with an exit, even when an assignment
                // throws. This keeps the context's output element path balanced.
                try {
                    MqlDatum value = ((AssignFunction) childFunc).apply(input);
                    builder.addField(targetName, value, getField(recordSchema, targetName));
                } finally {
                    if (outputElement) {
                        getContext().exitOutputElement();
                    }
                }
            } else {
                // LET and SET of the block
                asSingleFunction(childFunc).apply(input);
            }
        }
        // The record is built only after every child has run, so every assigned field and every
        // LET or SET effect has already been applied.
        return builder.build();
    }

    /**
     * Copies the fields of the input record ("*").
     */
    protected void addInputFields(MqlDatum input, RecordMqlSchema recordSchema,
            MqlDatumBuilder.RecordDatumBuilder builder) {
        // The datum's own schema is used if it has one. Otherwise a schema is derived from its raw
        // value through the context.
        MqlSchema inputSchema = input.hasMqlSchema() ? input.getMqlSchema()
                : getContext().getMqlSchemaForValue(input.getValue());
        inputSchema = unref(inputSchema, true);
        if (!MqlSchemaUtils.isRecord(inputSchema)) {
            // Input whose schema is not a record contributes no fields. A "*" over a scalar
            // therefore adds nothing.
            return;
        }
        DatumAdapter datumAdapter = getContext().getDatumConfig().getDatumAdapter();
        Object inputValue = input.getValue();
        // If the datum adapter sees the raw value as a record, each field is read straight from
        // that value. Otherwise the field is looked up on the datum, searching the datum itself
        // and then its parents, with null as the default.
        boolean record = datumAdapter.isRecord(inputValue);
        for (MqlSchemaField inputField : ((RecordMqlSchema) inputSchema).getFields()) {
            String fieldName = inputField.getName();
            Object fieldValue = record ? datumAdapter.getRecordFieldValue(inputValue, fieldName)
                    : input.get(fieldName, MqlDatum.PathSearchPolicy.SELF_THEN_PARENTS, null);
            MqlSchema fieldSchema = inputField.getSchema();
            // Each value is adapted to MQL using the input field's schema, not the output field's
            // schema.
            MqlDatum fieldDatum = newSingleDatum(getContext().adaptToMql(fieldValue, fieldSchema), fieldSchema);
            builder.addField(fieldName, fieldDatum, getField(recordSchema, fieldName));
        }
    }

    private MqlSchemaField getField(RecordMqlSchema recordSchema, String name) {
        // A null output schema gives null for every field name.
        return recordSchema != null ? recordSchema.getField(name) : null;
    }

    @Override
    public <T> T accept(MqlFunctionsVisitor<T> visitor) {
        return visitor.visitRecord(this);
    }

    @Override
    protected void print(StringBuilder buf) {
        // The output prints "*" first when it is set. A comma then goes before each child, except
        // the first child when there is no "*". With "*" and children a and b, the result is "*",
        // comma, a, comma, b.
        func("record", buf);
        if (assignAll) {
            buf.append("*");
        }
        for (int i = 0; i < getChildrenSize(); i++) {
            if (assignAll || i > 0) {
                comma(buf);
            }
            getChild(i).print(buf);
        }
        close(buf);
    }

    @Override
    protected AbstractMqlFunction doCopy() {
        RecordFunction copy = new RecordFunction();
        // The range and the "*" flag are the state this function holds itself, and both are copied
        // here.
        copy.setRange(copy(range));
        copy.setAssignAll(assignAll);
        return copy;
    }
}
