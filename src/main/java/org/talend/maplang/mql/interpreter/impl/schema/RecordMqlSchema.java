package org.talend.maplang.mql.interpreter.impl.schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;

/**
 * The schema of records: fields in order. Field names are matched whether they are written escaped
 * (<code>`first name`</code>) or not.
 */
public class RecordMqlSchema extends AbstractMqlSchema {

    /**
     * Kept in insertion order; a replaced field keeps its original slot.
     */
    private final List<MqlSchemaField> fields = new ArrayList<>();

    /**
     * An unnamed record.
     */
    public RecordMqlSchema() {
        this((String) null);
    }

    public RecordMqlSchema(String name) {
        setName(name);
    }

    /**
     * An unnamed record built while a script is compiled or run (the record does not need the
     * context).
     */
    public RecordMqlSchema(MqlInterpreterContext context) {
        this((String) null);
    }

    @Override
    public SchemaType getSchemaType() {
        return SchemaType.RECORD;
    }

    /**
     * Adds a field; a field of the same name is replaced at its position.
     */
    public void addField(MqlSchemaField field) {
        // The lookup ignores escaping, so a field written `a` and one written a are the same
        // field, and the later one replaces the earlier.
        int index = indexOf(field.getName());
        if (index >= 0) {
            fields.set(index, field);
        } else {
            fields.add(field);
        }
    }

    public void addField(String name, MqlSchema schema, boolean optional) {
        addField(name, null, schema, optional);
    }

    public void addField(String name, String originalName, MqlSchema schema, boolean optional) {
        addField(new MqlSchemaField(name, originalName, schema, optional));
    }

    /**
     * @return the field of the name, or null
     */
    public MqlSchemaField getField(String name) {
        int index = indexOf(name);
        return index >= 0 ? fields.get(index) : null;
    }

    public boolean hasField(String name) {
        return indexOf(name) >= 0;
    }

    public List<MqlSchemaField> getFields() {
        // Read-only view; fields change only through addField, which keeps names distinct.
        return Collections.unmodifiableList(fields);
    }

    private int indexOf(String name) {
        String plainName = unescape(name);
        for (int i = 0; i < fields.size(); i++) {
            // Both sides are unescaped, so a field stored escaped is found by its plain name and
            // the other way round. The scan is linear in the number of fields.
            if (plainName.equals(unescape(fields.get(i).getName()))) {
                return i;
            }
        }
        return -1;
    }

    private static String unescape(String name) {
        return DslEscapeUtils.isEscaped(name) ? DslEscapeUtils.unescape(name) : name;
    }

    @Override
    protected AbstractMqlSchema newCopy() {
        RecordMqlSchema copy = new RecordMqlSchema();
        for (MqlSchemaField field : fields) {
            // Fields are appended directly, without the name lookup, because the source names are
            // already distinct. Each field schema goes through copyOf.
            copy.fields.add(new MqlSchemaField(field.getName(), field.getOriginalName(), copyOf(field.getSchema()),
                    field.isOptional()));
        }
        return copy;
    }

    @Override
    public String toString() {
        // Optional fields print with "?:", e.g. RECORD{a:STRING, b?:LONG}.
        return fields.stream().map(f -> f.getName() + (f.isOptional() ? "?:" : ":") + f.getSchema())
                .collect(Collectors.joining(", ", "RECORD{", "}"));
    }
}
