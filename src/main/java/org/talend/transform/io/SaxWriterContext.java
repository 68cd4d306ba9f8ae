/*
 * Writer-side contract that combines content-handler events with tracking of the current record,
 * primitive, union, map entry and array dimension. Each kind is entered by a set method taking a
 * SaxWriterState and left by an unset method returning one, so calls are expected in matching
 * pairs.
 */
package org.talend.transform.io;

import java.util.AbstractMap;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.xml.sax.ContentHandler;

public interface SaxWriterContext extends ContentHandler, SaxWriterContextStatus {

    void writePrimitive(char[] ch, int start, int length);

    void writeKey(char[] ch, int start, int length);

    Schema getRootSchema();

    void setCurrentRecord(Schema schema, SaxWriterState state);

    SaxWriterState unsetCurrentRecord();

    Schema getCurrentRecordSchema();

    /**
     * The entry's key is the matched field and its value is the schema that goes with it.
     */
    AbstractMap.SimpleEntry<Field, Schema> lookupFieldByName(String name);

    void setCurrentField(Field field, Schema schema);

    List<Field> getStartableFields();

    void setCurrentPrimitive(Schema schema, SaxWriterState state);

    SaxWriterState unsetCurrentPrimitive();

    void setCurrentUnion(Schema schema, SaxWriterState state);

    Schema getCurrentUnionSchema();

    /**
     * The result is a boxed Integer rather than an int, so callers must allow for null.
     */
    Integer lookupAlternativeByName(String name);

    void setCurrentAlternative(int alternativeIndex);

    SaxWriterState unsetCurrentUnion();

    void setCurrentMap(Schema schema, SaxWriterState state);

    Schema getCurrentMapSchema();

    SaxWriterState unsetCurrentMap();

    void setCurrentEntry(Schema schema, SaxWriterState state);

    Schema getCurrentMapValueSchema();

    SaxWriterState unsetCurrentEntry();

    void setCurrentDimension(Schema schema, SaxWriterState state);

    SaxWriterState unsetCurrentDimension();

    Schema getCurrentDimensionSchema();

    boolean isXmlAttributesWrapper();

    void writeXmlAttributesWrappedPrimitive(char[] ch, int start, int length);

    boolean isRowWithSameNameAsRoot(String name);

}
