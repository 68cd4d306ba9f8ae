/*
 * Converts between collected objects, Mavro containers and SAX events for the DSQL runner,
 * reporting problems through the inherited status routing. toMavroDatum turns a collection of
 * input datums into a root record holding one row array when the schema is a row, and into a plain
 * array otherwise. fromMavroDatum flattens an array result, unwrapping row records when the output
 * schema is a row, and replays it as SAX events into the given handler through a MavroSaxReader.
 */
package org.talend.transform.runtime.dsql;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.ObjectResult;
import org.talend.transform.io.ObjectSource;
import org.talend.transform.io.mavro.MavroSaxReader;
import org.talend.transform.io.mavro.MavroSaxWriter;
import org.talend.transform.mavro.MavroArray;
import org.talend.transform.mavro.MavroContainer;
import org.talend.transform.mavro.MavroRecord;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class DSQLMavroSaxAdaptor extends DSQLMapSaxAdaptorBase {

    public DSQLMavroSaxAdaptor(DSQLMapStatusHandler statusHandler) {
        super(statusHandler);
    }

    public MavroSaxWriter getMavroWriter(Schema schema, ObjectResult result) {
        MavroSaxWriter writer = new MavroSaxWriter(schema, result);
        // Writer errors go to this adaptor, and so to the status handler, instead of being thrown.
        writer.setErrorHandler(this);
        return writer;
    }

    public MavroContainer toMavroDatum(String inputAvroRootName, String inputDsqlRootName, Schema schema, ObjectResult result) {
        Object o = result.getObject();
        // Only a collection is accepted, and a null object puts a null class name in the message.
        if (!(o instanceof Collection)) {
            throw new DSQLMapSaxAdaptorException(Messages.getMessage("DSQLMavroSaxAdaptor.UnsupportedObject", o == null ? null : o.getClass().getName()));
        }
        @SuppressWarnings("unchecked")
        Collection<MavroContainer> inputDatums = (Collection<MavroContainer>)o;
        if (AvroSchemaUtils.isRow(schema)) {
            // For a row schema, the datums become the rows of a single root record whose schema is
            // built from both root names.
            Schema rootSchema = DSQLSchemaUtils.toRootSchema(inputAvroRootName, inputDsqlRootName, schema);
            return toRootRecord(rootSchema, schema, inputDatums);
        } else {
            Schema arrayInputSchema = DSQLSchemaUtils.wrapSchemaAsArray(schema);
            return new MavroArray<>(arrayInputSchema, inputDatums);
        }
    }

    public void fromMavroDatum(MavroContainer datum, ContentHandler writer, Schema outputRecordSchema) {
        try {
            // Only arrays are replayed, and any other datum, including null, is rejected.
            if (!(datum instanceof MavroArray)) {
                throw new DSQLMapSaxAdaptorException(Messages.getMessage("DSQLMavroSaxAdaptor.UnsupportedDatum", datum));
            }

            MavroSaxReader reader = new MavroSaxReader(outputRecordSchema);
            reader.setErrorHandler(this);
            reader.setContentHandler(writer);

            List<Object> list = toDatumList((MavroArray<?>)datum, outputRecordSchema);
            ObjectSource source = new ObjectSource(list);
            reader.parse(source);
        } catch (IOException | SAXException e) {
            // Checked parse failures are rethrown unchecked, so callers need no checked handling.
            throw new DSQLMapSaxAdaptorException(e);
        }
    }

    private List<Object> toDatumList(MavroArray<?> array, Schema outputRecordSchema) {
        List<Object> list = new ArrayList<>(array.size());
        // With a row output schema, each element is a record whose first field holds its rows, and
        // those rows are concatenated. For example, two records with 2 and 3 rows give a list of
        // 5.
        if (AvroSchemaUtils.isRow(outputRecordSchema)) {
            array.forEach(c -> list.addAll(toRowRecords(c)));
        } else {
            array.forEach(c -> list.add(c));
        }

        return list;
    }

    public List<Object> toRowRecords(Object c) {
        if (c instanceof MavroRecord) {
            MavroRecord record = (MavroRecord)c;
            // A null first field yields no rows rather than an error.
            if (record.get(0) == null) return new ArrayList<>();

            MavroArray<?> rows = (MavroArray<?>)record.get(0);
            List<Object> list = new ArrayList<>(rows.size());
            rows.forEach(list::add);

            return list;
        } else {
            throw new DSQLMapSaxAdaptorException(Messages.getMessage("DSQLMavroSaxAdaptor.UnsupportedRowContainer", c.getClass().getName()));
        }
    }

    public MavroRecord toRootRecord(Schema rootSchema, Schema rowSchema, Collection<MavroContainer> rowDatums) {
        // The root schema's first field supplies the row array schema, and the array of row datums
        // is stored in that field at index 0.
        Schema rowArraySchema = rootSchema.getFields().get(0).schema();
        MavroContainer rowArray = new MavroArray<>(rowArraySchema, rowDatums);
        MavroRecord rootRecord = new MavroRecord(rootSchema);
        rootRecord.put(0, rowArray);
        return rootRecord;
    }
}
