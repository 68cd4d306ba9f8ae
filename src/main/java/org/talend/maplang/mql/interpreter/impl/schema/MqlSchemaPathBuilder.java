package org.talend.maplang.mql.interpreter.impl.schema;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.schema.SchemaPath;

/**
 * Sets the full paths of a schema and of the schemas inside it: a field adds its name to the path of
 * its record, the items of an array and the alternatives of a choice have the path of their
 * container, the entries of a map have the path of the map followed by "entry". References are not
 * followed, and the shared schemas are left unchanged.
 */
public class MqlSchemaPathBuilder {

    private static final String MAP_ENTRY = "entry";

    public void buildFullPaths(MqlSchema mqlSchema, String rootName) {
        buildFullPaths(mqlSchema, rootName, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    private void buildFullPaths(MqlSchema mqlSchema, String path, Set<MqlSchema> visited) {
        // A schema met twice keeps the first path it got. Shared constants and schemas that are
        // not AbstractMqlSchema get no path.
        if (!(mqlSchema instanceof AbstractMqlSchema) || MqlSchemaConstants.isConstant(mqlSchema)
                || !visited.add(mqlSchema)) {
            return;
        }
        ((AbstractMqlSchema) mqlSchema).setFullPath(new SchemaPath(path));
        switch (mqlSchema.getSchemaType()) {
        case RECORD:
            for (MqlSchemaField field : ((RecordMqlSchema) mqlSchema).getFields()) {
                // Example: root "in" and field "tags" give "in.tags". For a map, its entry gets
                // "in.tags.entry" and the entry value "in.tags.entry.value".
                buildFullPaths(field.getSchema(), path + "." + field.getName(), visited);
            }
            break;
        case ARRAY:
            boolean map = ((ArrayMqlSchema) mqlSchema).isMapEntries();
            buildFullPaths(mqlSchema.getItemSchema(), map ? path + "." + MAP_ENTRY : path, visited);
            break;
        case CHOICE:
            for (MqlSchema altSchema : ((ChoiceMqlSchema) mqlSchema).getChoiceTypes()) {
                // The alternatives share the path of their choice.
                buildFullPaths(altSchema, path, visited);
            }
            break;
        default:
            break;
        }
    }
}
