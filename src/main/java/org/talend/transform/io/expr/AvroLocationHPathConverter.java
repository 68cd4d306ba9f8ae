/*
 * Builds the path form of an Avro location one step at a time. The root is added by its original
 * schema name, each field after a ".", and each union branch as ".@" followed by its index. Names
 * are escaped for DSEL; for root r, field a and branch 1, the calls append escaped r, then "." and
 * escaped a, then ".@1".
 */
package org.talend.transform.io.expr;

import org.apache.avro.Schema;
import org.talend.maplang.el.parser.DslEscapeUtils;
import org.talend.transform.avro.AvroLocationConverter;
import org.talend.transform.avro.AvroSchemaUtils;

public class AvroLocationHPathConverter implements AvroLocationConverter {

    @Override
    public void addRoot(StringBuilder hpath, Schema rootSchema) {
        hpath.append(toHPathStepName(AvroSchemaUtils.getOriginalName(rootSchema)));
    }

    @Override
    public void addField(StringBuilder hpath, Schema.Field field) {
        hpath.append(".");
        hpath.append(toHPathStepName(AvroSchemaUtils.getOriginalName(field)));
    }

    @Override
    public void addAlternative(StringBuilder hpath, int index, Schema altSchema) {
        // A branch is identified only by its position, so altSchema does not enter the path.
        hpath.append(".@");
        hpath.append(index);
    }

    public String toHPathStepName(String fieldName) {
        return DslEscapeUtils.escapeFieldName(fieldName);
    }
}
