/*
 * Callback that receives each resolved step of a location (root, record field, union alternative)
 * and appends its rendering to a buffer.
 */
package org.talend.transform.avro;

import org.apache.avro.Schema;

public interface AvroLocationConverter {

    void addRoot(StringBuilder buf, Schema rootSchema);

    void addField(StringBuilder buf, Schema.Field field);

    void addAlternative(StringBuilder buf, int idx, Schema altSchema);

}
