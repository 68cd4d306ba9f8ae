/*
 * Renders each resolved location step as "/" plus the original name of the root, field or union
 * alternative, so a numeric union index such as Order/payment/1 becomes /Order/payment/ followed
 * by the second alternative's original name.
 */
package org.talend.transform.avro;

import org.apache.avro.Schema;

public class AvroLocationXPathConverter implements AvroLocationConverter {

    @Override
    public void addRoot(StringBuilder xpath, Schema rootSchema) {
        xpath.append("/");
        xpath.append(AvroSchemaUtils.getOriginalName(rootSchema));
    }

    @Override
    public void addField(StringBuilder xpath, Schema.Field field) {
        xpath.append("/");
        xpath.append(AvroSchemaUtils.getOriginalName(field));
    }

    @Override
    public void addAlternative(StringBuilder xpath, int index, Schema altSchema) {
        xpath.append("/");
        xpath.append(AvroSchemaUtils.getOriginalName(altSchema));
    }

}
