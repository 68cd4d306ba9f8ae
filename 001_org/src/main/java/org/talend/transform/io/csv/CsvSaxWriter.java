/*
 * Turns a stream of record, attribute and primitive events into CSV lines written through a
 * CSVPrinter. startWriter must run first: it builds the printer, takes the header fields from the
 * configuration or from the root schema, sizes a per-line value buffer to the header count, and
 * may print the header row. Primitive values and XML attributes go into the buffer slot whose
 * header position matches the current location, and values with no matching position are dropped.
 * A stack of open record names lets startRecord and endRecord recognise a row record; the buffer
 * is printed and reset when a row record ends. endWriter adds a final line break unless multi-part
 * is set, then closes the printer.
 */
package org.talend.transform.io.csv;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;
import java.util.Stack;

import org.apache.avro.Schema;
import org.talend.transform.apache.commons.csv.CSVFormat;
import org.talend.transform.apache.commons.csv.CSVPrinter;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.AbstractSaxWriter;
import org.talend.transform.io.SaxWriterEventInfo.ParentInfo;
import org.talend.transform.io.SaxWriterException;
import org.xml.sax.SAXException;

/**
 * Csv Sax Writer implementation.
 */
public class CsvSaxWriter extends AbstractSaxWriter {

    /**
     * Name of the invisible field that holds XML attributes; it is also inserted as a path segment
     * when attribute locations are built.
     */
    private static final String ATTRIBUTES = "Attributes";
    /**
     * Separator placed between the current location, the optional attribute parent name and the
     * attribute key.
     */
    private static final String SEP = "/";
    private OutputStream _outputStream;
    private Writer _writer;
    private final CsvConfiguration _config;
    /**
     * Set through setMultiPart; when true, no header row is written and endWriter adds no final
     * line break.
     */
    private boolean _multiPart;
    private CSVPrinter printer;

    private CsvHeaderFields _headerFields;
    /**
     * One slot per header field, filled while a row record is open and printed in header order
     * when that row ends.
     */
    private String[] _currentLineValues;
    /**
     * All-null array of the same length, copied over _currentLineValues to reset it after each
     * row.
     */
    private String[] _emptyValues;
    /**
     * Lets a line break go before every row except the first, so rows are separated instead of
     * terminated; endWriter adds the last break.
     */
    private boolean firstRecord = true;
    /**
     * Computed once from the root schema; it decides which rule isRowRecord applies.
     */
    private final boolean _isRowsSchema;
    /**
     * Names of the open records. A name is pushed at the end of startRecord and popped at the
     * start of endRecord, so both methods see the same depth when they call isRowRecord.
     */
    private final Stack<String> _recordNames = new Stack<>();

    public CsvSaxWriter(Schema schema, OutputStream outputStream, CsvConfiguration config) {
        this(schema, config);
        _outputStream = outputStream;
    }

    public CsvSaxWriter(Schema schema, Writer writer, CsvConfiguration config) {
        this(schema, config);
        _writer = writer;
    }

    /**
     * Leaves both outputs null, so getAppendable returns null unless a public constructor or an
     * override supplies an output.
     */
    protected CsvSaxWriter(Schema schema, CsvConfiguration config) {
        super(schema, config);
        _config = config;
        _isRowsSchema = AvroSchemaUtils.isRows(schema);
    }

    /**
     * Header fields preset on the configuration win (the factory always presets them); otherwise
     * they are built from the given schema with the same false flag.
     */
    protected CsvHeaderFields getHeaderFields(Schema schema) {
        CsvHeaderFields headerFields = _config.getHeaderFields();
        if (headerFields == null) {
            headerFields = new CsvHeaderFields(schema, false);
        }
        return headerFields;
    }

    /**
     * A header row is printed only when the configuration does not skip it and the writer is not
     * multi-part.
     */
    protected boolean writeHeader() {
        if (_config.isSkipHeaderWriting() || _multiPart) {
            return false;
        }
        return true;
    }

    protected Appendable getAppendable() {
        // A new OutputStreamWriter with the platform default charset is made on each call;
        // startWriter calls this once.
        if (_outputStream != null) {
            return new OutputStreamWriter(_outputStream);
        }
        return _writer;
    }

    @Override
    public void startWriter() {
        CSVFormat format = CsvFormatUtil.getCSVFormatForWriting(_config);

        try {
            printer = new CSVPrinter(getAppendable(), format);
        } catch (IOException e1) {
            throw new SaxWriterException(Messages.getMessage("CsvSaxWriter.StartWriterException"), this, e1);
        }

        // Uses the root schema, so column order and every position lookup stay fixed for the whole
        // output.
        _headerFields = getHeaderFields(getRootSchema());
        // With 3 header fields, both the line buffer and the empty template have length 3.
        _currentLineValues = new String[_headerFields.size()];
        _emptyValues = new String[_currentLineValues.length];

        if (writeHeader()) {
            try {
                printer.printRecord(_headerFields.getHeader(_config));
            } catch (IOException e) {
                throw new SaxWriterException(Messages.getMessage("CsvSaxWriter.WriteHeaderException"), this, e);
            }
        }
    }

    /**
     * For a rows schema, the check runs before the push, so the wrapper record sees size 0 and the
     * record one level inside it sees size 1 and counts as the row. For any other schema, only a
     * record with no parent is a row.
     */
    protected boolean isRowRecord(ParentInfo parentInfo) {
        return _isRowsSchema ? _recordNames.size() == 1 : (parentInfo == null);
    }

    @Override
    public void startRecord(Schema schema, ParentInfo parentInfo) {
        if (isRowRecord(parentInfo)) {
            try {
                // Rows A then B: nothing is printed before A, and a line break is printed before
                // B.
                if (!firstRecord) {
                    printer.println();
                }
            } catch (IOException e) {
                throw new SaxWriterException(Messages.getMessage("CsvSaxWriter.RecordException"), this, e);
            }
        }
        // A record reached through the invisible Attributes field writes its attributes directly
        // under the current location. A record that only contains such a field writes them under
        // "/Attributes/".
        if (isAttributesRecord(schema, parentInfo)) {
            writeXmlAttributes(schema);
        } else if (hasAttributesField(schema)) {
            writeXmlAttributes(schema, ATTRIBUTES);
        }
        //need to push name after writing attributes, to let curr name be the parent one.
        _recordNames.push(getCurrentElementName());
    }

    /**
     * With no parent name, the attribute location becomes the current location plus "/" plus the
     * key.
     */
    protected void writeXmlAttributes(Schema schema) {
        writeXmlAttributes(schema, null);
    }

    protected void writeXmlAttributes(Schema schema, String attributeParentName) {
        if (getXmlAttributes().size() > 0) {
            String currentLoc = getCurrentLocation();
            // A null or blank name gives "/", and "Attributes" gives "/Attributes/".
            String attrParentName =
                    ((attributeParentName == null || attributeParentName.trim().isEmpty())) ? SEP : new StringBuilder(SEP)
                            .append(attributeParentName).append(SEP).toString();
            for (Map.Entry<String, String> entry : getXmlAttributes().entrySet()) {
                // A current location "/root/item", the parent "/Attributes/" and key "id" give
                // "/root/item/Attributes/id".
                String attrAvroLoc = new StringBuilder(String.valueOf(currentLoc))
                        .append(attrParentName)
                        .append(entry.getKey()).toString();
                // A negative position means no header column matches, so the attribute is silently
                // dropped.
                int attrPos = _headerFields.getFieldPosition(attrAvroLoc);
                if (attrPos >= 0) {
                    _currentLineValues[attrPos] = entry.getValue();
                }
            }
        }
    }

    /**
     * True only when the schema has a field named Attributes and that field is flagged invisible.
     */
    protected boolean hasAttributesField(Schema schema) {
        Schema.Field field = schema.getField(ATTRIBUTES);
        if (field != null && AvroSchemaUtils.isInvisible(field)) {
            return true;
        }
        return false;
    }

    /**
     * Decided by the parent field alone; the schema argument is not consulted.
     */
    protected boolean isAttributesRecord(Schema schema, ParentInfo parentInfo) {
        if (parentInfo != null && parentInfo.getField() != null && parentInfo.getField().name().equals(ATTRIBUTES)
                && AvroSchemaUtils.isInvisible(parentInfo.getField())) {
            return true;
        }
        return false;
    }

    protected void clearCurrentLineValues() {
        // Resets every slot to null, so a column left unfilled in the next row is not carried over
        // from this one.
        System.arraycopy(_emptyValues, 0, _currentLineValues, 0, _emptyValues.length);
    }

    protected void printLineValues() throws IOException {
        for (String value : _currentLineValues) {
            printer.print(value);
        }
    }

    @Override
    public void endRecord(Schema schema, ParentInfo parentInfo) {
        // Pops before the row check, so the stack size matches what startRecord saw for the same
        // record.
        _recordNames.pop();
        if (isRowRecord(parentInfo)) {
            // Cleared at the end of the first row, so every later row start prints a separator.
            firstRecord = false;
            try {
                printLineValues();
                // Cleared only after printing succeeds; if printing throws, the buffer keeps its
                // values.
                clearCurrentLineValues();
            } catch (IOException e) {
                throw new SaxWriterException(Messages.getMessage("CsvSaxWriter.RecordException"), this, e);
            }
        }
    }

    @Override
    public void startMap(Schema schema, ParentInfo parentInfo) {
        // No Op
    }

    @Override
    public void endMap(Schema schema, ParentInfo parentInfo) {
        // No Op
    }

    @Override
    public void startDimension(Schema schema, ParentInfo parentInfo) {
        // No Op
    }

    @Override
    public void endDimension(Schema schema, ParentInfo parentInfo) {
        // No Op
    }

    @Override
    public void startPrimitive(Schema schema, ParentInfo parentInfo) {
        // No Op
    }

    @Override
    public void endPrimitive(Schema schema, ParentInfo parentInfo) {
        // No Op
    }

    @Override
    public void writePrimitive(Schema schema, char[] chars, int start, int len, ParentInfo parentInfo) {
        String value = new String(chars, start, len);
        String avroLoc = getCurrentLocation();
        // Uses the same position lookup as attributes. A later value for the same location
        // overwrites an earlier one, and an unknown location is ignored.
        int pos = _headerFields.getFieldPosition(avroLoc);
        if (pos >= 0) {
            _currentLineValues[pos] = value;
        }
    }

    @Override
    public void endDocument() throws SAXException {
        endWriter();
    }

    @Override
    public void endWriter() {
        try {
            if (!_multiPart) {
                // Ends the last row with a line break; in multi-part mode the output is left
                // without it.
                printer.println();// add end line if not multipart
            }
            printer.close();
        } catch (IOException e) {
            throw new SaxWriterException(Messages.getMessage("CsvSaxWriter.EndWriterException"), this, e);
        }
    }

    @Override
    public boolean acceptsOutOfOrderFields() {
        return false;
    }

    /**
     * Returns the toString of the stream or writer, which holds the written text only for
     * in-memory outputs such as a StringWriter or ByteArrayOutputStream.
     */
    public String getOutput() {
        if (_outputStream != null) {
            return _outputStream.toString();
        }
        if (_writer != null) {
            return _writer.toString();
        }
        throw new IllegalStateException(Messages.getMessage("CsvSaxWriter.OutputException"));
    }

    /**
     * Whether writes >1 records with headers. If so, add multi part since the headers will be written only once. Default is false
     *
     * @return multipart setting
     */
    public boolean isMultiPart() {
        return _multiPart;
    }

    /**
     * Whether writes >1 records with headers. If so, set multi part to true since the headers will be written only once. Default is
     * false
     *
     * @param multiPart
     * @return this object
     */
    public CsvSaxWriter setMultiPart(boolean multiPart) {
        // Must be set before startWriter, which reads the flag through writeHeader; endWriter
        // reads it again. Returns this so the flag can be set right after construction, as the
        // factory does.
        _multiPart = multiPart;
        return this;
    }

}
