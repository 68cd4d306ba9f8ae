/*
 * Configures the MQL interpreter context for Avro schemas over Mavro data. Datum handling comes
 * from a MavroDatumConfig given this context. Schema handling comes from a nested config that
 * reads Avro schemas through a content provider and builds them through a schema builder. Both of
 * these use AvroConfig's default DSQL-name and original-name property keys.
 */
package org.talend.transform.runtime.dsql.interpreter;

import org.apache.avro.Schema;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.interpreter.datum.DatumConfig;
import org.talend.maplang.mql.interpreter.impl.BaseMqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.avro.AvroConfig;
import org.talend.maplang.mql.interpreter.impl.schema.avro.AvroSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.avro.AvroSchemaContentProvider;
import org.talend.maplang.mql.interpreter.schema.SchemaBuilder;
import org.talend.maplang.mql.interpreter.schema.SchemaConfig;
import org.talend.maplang.mql.interpreter.schema.SchemaContentProvider;
import org.talend.transform.runtime.dsql.interpreter.datum.mavro.MavroDatumConfig;

/**
 * Interpreter context of the DSQL scripts over Mavro data: the schemas are Avro schemas whose
 * fields keep their script name in "talend.dsql.name" and their original name in
 * "talend.original.name".
 */
public class MavroMqlInterpreterContext extends BaseMqlInterpreterContext<Schema> {

    public MavroMqlInterpreterContext(ExprLangContext exprLangContext) {
        super(exprLangContext);
    }

    @Override
    protected DatumConfig createDatumConfig() {
        // The datum config is given this context, so it works against the same context instance.
        return new MavroDatumConfig(this);
    }

    @Override
    protected SchemaConfig<Schema> createSchemaConfig() {
        return new MavroSchemaConfig();
    }

    /**
     * Each instance creates its content provider and schema builder once and returns the same
     * objects on every call.
     */
    private static class MavroSchemaConfig implements SchemaConfig<Schema> {

        /**
         * The content provider and the builder use the same pair of property keys, so names
         * written into a built schema are read back under the same keys.
         */
        private final SchemaContentProvider<Schema> _contentProvider =
                new AvroSchemaContentProvider(AvroConfig.DEFAULT_DSQL_NAME_PROP, AvroConfig.DEFAULT_ORIGINAL_NAME_PROP);

        private final SchemaBuilder<Schema> _schemaBuilder =
                new AvroSchemaBuilder(AvroConfig.DEFAULT_DSQL_NAME_PROP, AvroConfig.DEFAULT_ORIGINAL_NAME_PROP);

        @Override
        public Class<Schema> getSchemaClass() {
            return Schema.class;
        }

        @Override
        public SchemaContentProvider<Schema> getSchemaContentProvider() {
            return _contentProvider;
        }

        @Override
        public SchemaBuilder<Schema> getSchemaBuilder() {
            return _schemaBuilder;
        }
    }
}
