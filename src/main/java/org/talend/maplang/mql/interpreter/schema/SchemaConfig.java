package org.talend.maplang.mql.interpreter.schema;

/**
 * How the native schemas of a data model are converted into MQL schemas and back.
 *
 * @param <S> the native schema type
 */
public interface SchemaConfig<S> {

    /**
     * This is the native schema class; passing it to MqlSchema.getSchema returns the native schema
     * kept by an MQL schema.
     */
    Class<S> getSchemaClass();

    /**
     * @return what converts native schemas into MQL schemas
     */
    SchemaContentProvider<S> getSchemaContentProvider();

    /**
     * @return what builds native schemas from MQL schemas
     */
    SchemaBuilder<S> getSchemaBuilder();
}
