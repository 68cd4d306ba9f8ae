package org.talend.maplang.mql.interpreter.schema;

import java.util.List;

/**
 * Reads the content of native schemas, so that they can be converted into MQL schemas.
 *
 * @param <S> the native schema type
 */
public interface SchemaContentProvider<S> {

    /**
     * @return the MQL type of a native schema; a map is an {@link MqlSchema.SchemaType#ARRAY} (see
     *         {@link #isMap(Object)})
     */
    MqlSchema.SchemaType getSchemaType(S schema);

    /**
     * @return the name of a named schema (record, enumeration), else null
     */
    String getName(S schema);

    /**
     * The other field methods take indexes below this count.
     */
    int getNbrOfFields(S recordSchema);

    /**
     * @return the name of a field as scripts write it
     */
    String getFieldName(S recordSchema, int index);

    /**
     * @return the name the field had in its origin when it differs from the field name, else null
     */
    String getFieldOriginalName(S recordSchema, int index);

    /**
     * @return the schema of a field, without the null alternative of an optional field
     */
    S getFieldSchema(S recordSchema, int index);

    /**
     * Returns true when the native field allows null. getFieldSchema then returns the schema
     * without that null alternative.
     */
    boolean isOptionalField(S recordSchema, int index);

    /**
     * @return true when an {@link MqlSchema.SchemaType#ARRAY} schema is a map
     */
    boolean isMap(S arraySchema);

    /**
     * @return the schema of the items of an array, or of the values of a map
     */
    S getItemSchema(S arraySchema);

    /**
     * This applies to CHOICE schemas only; each alternative becomes one alternative of the MQL
     * choice.
     */
    List<S> getAlternatives(S choiceSchema);

    /**
     * This applies to ENUM schemas only; the symbols are of the type given by getSymbolType.
     */
    List<String> getSymbols(S enumSchema);

    /**
     * @return the primitive type of the symbols of an enumeration
     */
    MqlSchema.SchemaType getSymbolType(S enumSchema);

    /**
     * @return the scale of a decimal schema, or null when it is not defined
     */
    Integer getScale(S decimalSchema);
}
