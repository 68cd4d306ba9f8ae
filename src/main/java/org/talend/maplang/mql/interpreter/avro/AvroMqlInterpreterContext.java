package org.talend.maplang.mql.interpreter.avro;

import org.apache.avro.Schema;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.datum.DatumConfig;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.impl.BaseMqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.avro.AvroConfig;
import org.talend.maplang.mql.interpreter.impl.datum.avro.AvroDatumAdapter;
import org.talend.maplang.mql.interpreter.impl.datum.avro.AvroMqlDatumBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.avro.AvroSchemaBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.avro.AvroSchemaContentProvider;
import org.talend.maplang.mql.interpreter.schema.SchemaBuilder;
import org.talend.maplang.mql.interpreter.schema.SchemaConfig;
import org.talend.maplang.mql.interpreter.schema.SchemaContentProvider;

/**
 * Interpreter context of scripts over Avro generic data (GenericRecord, GenericArray, Map): the
 * schemas are Avro schemas whose fields keep their script name and original name in the properties
 * of the {@link AvroConfig}.
 */
public class AvroMqlInterpreterContext extends BaseMqlInterpreterContext<Schema> {

    private final AvroConfig avroConfig = new AvroConfig();

    public AvroMqlInterpreterContext(ExprLangContext exprLangContext) {
        super(exprLangContext);
    }

    @Override
    protected DatumConfig createDatumConfig() {
        DatumAdapter datumAdapter = new AvroDatumAdapter(this, avroConfig);
        MqlDatumBuilder mqlDatumBuilder = new AvroMqlDatumBuilder(avroConfig);
        return new DatumConfig() {

            @Override
            public DatumAdapter getDatumAdapter() {
                return datumAdapter;
            }

            @Override
            public MqlDatumBuilder getMqlDatumBuilder() {
                return mqlDatumBuilder;
            }
        };
    }

    @Override
    protected SchemaConfig<Schema> createSchemaConfig() {
        SchemaContentProvider<Schema> contentProvider = new AvroSchemaContentProvider(avroConfig.getDsqlNameProp(),
                avroConfig.getOriginalNameProp());
        SchemaBuilder<Schema> schemaBuilder = new AvroSchemaBuilder(avroConfig.getDsqlNameProp(),
                avroConfig.getOriginalNameProp());
        return new SchemaConfig<Schema>() {

            @Override
            public Class<Schema> getSchemaClass() {
                return Schema.class;
            }

            @Override
            public SchemaContentProvider<Schema> getSchemaContentProvider() {
                return contentProvider;
            }

            @Override
            public SchemaBuilder<Schema> getSchemaBuilder() {
                return schemaBuilder;
            }
        };
    }
}
