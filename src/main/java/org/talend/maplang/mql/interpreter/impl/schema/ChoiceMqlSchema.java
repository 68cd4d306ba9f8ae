package org.talend.maplang.mql.interpreter.impl.schema;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * The schema of values that follow one of several alternative schemas.
 */
public class ChoiceMqlSchema extends AbstractMqlSchema {

    /**
     * Alternatives keep the order in which they were added, and that order is their index.
     * Duplicates are kept.
     */
    private final List<MqlSchemaAlternative> alternatives = new ArrayList<>();

    @Override
    public SchemaType getSchemaType() {
        return SchemaType.CHOICE;
    }

    public void addSchema(MqlSchema schema) {
        alternatives.add(new MqlSchemaAlternative(schema));
    }

    public List<MqlSchemaAlternative> getAlternatives() {
        // The list itself is returned, so changes to it change this schema.
        return alternatives;
    }

    /**
     * @return the alternative at the index, null when the index is not valid
     */
    public MqlSchemaAlternative getAlternative(int index) {
        // A negative index, or one at or past the size, gives null rather than an exception.
        return isValidAlternativeIndex(index) ? alternatives.get(index) : null;
    }

    public int getNbrOfAlternatives() {
        return alternatives.size();
    }

    public boolean isValidAlternativeIndex(int index) {
        return index >= 0 && index < alternatives.size();
    }

    /**
     * @return the schemas of the alternatives
     */
    public List<MqlSchema> getChoiceTypes() {
        // The schemas are returned in alternative order, so their positions match the indexes of
        // the alternatives.
        return alternatives.stream().map(MqlSchemaAlternative::getSchema).collect(Collectors.toList());
    }

    /**
     * @return the alternatives whose schema is not the null schema
     */
    public List<MqlSchemaAlternative> getNotNullAlternatives() {
        // Each alternative must have a schema. A null one would make this throw a
        // NullPointerException.
        return alternatives.stream().filter(a -> a.getSchema().getSchemaType() != SchemaType.NULL)
                .collect(Collectors.toList());
    }

    /**
     * @return true when an alternative is of the type
     */
    public boolean hasType(SchemaType schemaType) {
        return alternatives.stream().anyMatch(a -> a.getSchema().getSchemaType() == schemaType);
    }

    @Override
    protected AbstractMqlSchema newCopy() {
        ChoiceMqlSchema copy = new ChoiceMqlSchema();
        for (MqlSchemaAlternative alternative : alternatives) {
            // Each alternative schema is deep copied in order, so the indexes of the copy match.
            copy.addSchema(copyOf(alternative.getSchema()));
        }
        return copy;
    }

    @Override
    public String toString() {
        // String.valueOf lets a null alternative print as "null". For example, two records A and B
        // print as CHOICE<A|B>.
        return getChoiceTypes().stream().map(String::valueOf).collect(Collectors.joining("|", "CHOICE<", ">"));
    }
}
