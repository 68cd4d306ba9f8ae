package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.List;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaAlternative;

/**
 * Datum adapter that finds the alternative of a choice a value belongs to with a
 * {@link ValueSchemaMatcher} of its data model, and reads record fields without fast path.
 */
public abstract class BaseDatumAdapter extends AbstractDatumAdapter {

    private ValueSchemaMatcher valueSchemaMatcher;

    protected BaseDatumAdapter(MqlInterpreterContext context) {
        super(context);
    }

    protected abstract ValueSchemaMatcher createValueSchemaMatcher();

    protected ValueSchemaMatcher getValueSchemaMatcher() {
        // Created on first use and then kept for the life of the adapter.
        if (valueSchemaMatcher == null) {
            valueSchemaMatcher = createValueSchemaMatcher();
        }
        return valueSchemaMatcher;
    }

    @Override
    public Object getRecordFieldValue(Object record, String fieldName) {
        return getRecordFieldValue(record, fieldName, null);
    }

    /**
     * @return the index of the first alternative the value matches, -1 when none
     */
    @Override
    public int resolveChoice(ChoiceMqlSchema choiceMqlSchema, Object value) {
        List<MqlSchemaAlternative> alternatives = choiceMqlSchema.getAlternatives();
        for (int index = 0; index < alternatives.size(); index++) {
            // The first match wins, so the order of the alternatives decides for a value that
            // matches several.
            if (getValueSchemaMatcher().matches(value, alternatives.get(index).getSchema())) {
                return index;
            }
        }
        return -1;
    }

    /**
     * @return the value when it belongs to the alternative, else null
     */
    @Override
    public Object getMatchedAlternativeValue(ChoiceMqlSchema choiceMqlSchema, int alternativeIndex, Object value) {
        // A value that also matches an earlier alternative gets null here. A null value gives null
        // either way, so null cannot tell a match from a miss.
        return resolveChoice(choiceMqlSchema, value) == alternativeIndex ? value : null;
    }
}
