package org.talend.maplang.mql.interpreter.impl;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * Scope of the body of a parameterized WITH for one call: a record of the parameters, named as
 * declared, typed with the schemas of the call arguments.
 */
public class InputParamWithSchemaContext extends AbstractInputSchemaContext {

    public InputParamWithSchemaContext(MqlInterpreterContext interpreterContext, InputSchemaContext parentContext,
            String name, MqlSchema[] parameterSchemas) {
        // No alias and not a stream scope: the parameters are reached by name as fields of the
        // record.
        super(interpreterContext, parentContext, buildParametersSchema(interpreterContext, name, parameterSchemas),
                null, false);
    }

    private static RecordMqlSchema buildParametersSchema(MqlInterpreterContext interpreterContext, String name,
            MqlSchema[] parameterSchemas) {
        String[] parameterNames = interpreterContext.getParameterizedWithParameters(name);
        RecordMqlSchema parametersSchema = new RecordMqlSchema(interpreterContext);
        // One field per argument schema, matched by position; there must be at least as many
        // declared names as arguments, or the name lookup throws.
        for (int i = 0; i < parameterSchemas.length; i++) {
            parametersSchema.addField(parameterNames[i], parameterSchemas[i], true);
        }
        return parametersSchema;
    }
}
