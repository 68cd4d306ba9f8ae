package org.talend.transform.runtime.dsql.interpreter.datum.mavro;

import org.apache.avro.Schema;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.BaseMqlFunctionBuilder;

/**
 * Function builder of the DSQL scripts whose input and output schemas are Avro schemas.
 */
public class MavroMqlFunctionBuilder extends BaseMqlFunctionBuilder<Schema> {

    /**
     * Fixes the schema type of the base builder to Avro Schema; the context is passed through
     * unchanged.
     */
    public MavroMqlFunctionBuilder(MqlInterpreterContext interpreterContext) {
        super(interpreterContext);
    }
}
