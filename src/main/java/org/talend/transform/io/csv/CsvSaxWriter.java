/*
 * Turns the event stream of an Avro-schema-driven SAX writer into CSV lines through a Commons CSV
 * printer. startWriter creates the printer and a row buffer with one slot per header field, so it
 * must run before any record event. Primitive values and XML attribute values go into the buffer
 * at the column that matches their current location. When a row-level record ends, the buffer is
 * printed and reset. A line break is written before each row except the first and once more in
 * endWriter, and multipart mode leaves out both that final break and the header.
 */
package org.talend.transform.io.csv;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Stack;

import org.apache.avro.Schema;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.AbstractSaxWriter;
import org.talend.transform.io.SaxWriterEventInfo;
import org.talend.transform.io.SaxWriterException;
import org.xml.sax.SAXException;

/**
 * SAX Writer for writing CSV data.
 */
public class CsvSaxWriter extends AbstractSaxWriter
{
    /**
     * Name of the invisible field or parent field that holds a record's XML attributes; it is also
     * used as a path segment when locating attribute columns.
     */
    private static final String ATTRIBUTES = "Attributes";

    private static final String SEP = "/";

    private OutputStream _outputStream;

    private Writer _writer;

    private final CsvConfiguration _config;

    /**
     * When set, no header line and no trailing line break are written. It must be set through
     * setMultiPart before startWriter for the header to be suppressed.
     */
    private boolean _multiPart;

    // CSV printer
    private CSVPrinter printer;

    /**
     * Maps a location to its column index; a negative index means the location has no column and
     * its value is dropped.
     */
    private CsvHeaderFields _headerFields;

    /**
     * Buffer for the row being built, indexed by header column; slots never filled stay null.
     */
    private String[] _currentLineValues;

    /**
     * All-null array with the same length as the row buffer, copied over it to reset a row.
     */
    private String[] _emptyValues;

    /**
     * Becomes false after the first row ends, so startRecord writes the record separator only
     * between rows.
     */
    private boolean firstRecord = true;

    /**
     * For a rows schema, the top-level record is a wrapper and rows are its direct children, so
     * row detection uses nesting depth instead of the missing parent.
     */
    private final boolean _isRowsSchema;

    /**
     * Element names of the records currently open; its size is the nesting depth seen by
     * isRowRecord.
     */
    private final Stack<String> _recordNames = new Stack<>();

    /**
     * Constructor
     *
     * @param schema the Avro Schema for the writer
     * @param outputStream the output stream
     * @param config the config
     */
    public CsvSaxWriter(Schema schema, OutputStream outputStream, CsvConfiguration config)
    {
        this(schema, config);
        this._outputStream = outputStream;
    }

    /**
     * Constructor
     *
     * @param schema the Avro Schema for the writer
     * @param writer the writer
     * @param config the config
     */
    public CsvSaxWriter(Schema schema, Writer writer, CsvConfiguration config)
    {
        this(schema, config);
        this._writer = writer;
    }

    /**
     * Constructor
     *
     * @param schema the Avro Schema for the writer
     * @param config the config
     */
    protected CsvSaxWriter(Schema schema, CsvConfiguration config)
    {
        super(schema, config);
        this._config = config;
        this._isRowsSchema = AvroSchemaUtils.isRows(schema);
    }


    /**
     * Header fields set in the configuration take precedence, and otherwise they are derived from
     * the root schema.
     */
    protected CsvHeaderFields getHeaderFields(Schema schema)
    {
        CsvHeaderFields headerFields = _config.getHeaderFields();
        if (headerFields == null) {
            headerFields = new CsvHeaderFields(schema, false);
        }
        return headerFields;
    }

    /**
     * Writes a header only when the configuration does not skip it and the writer is not in
     * multipart mode.
     */
    protected boolean writeHeader()
    {
        if (!_config.isSkipHeaderWriting() && !_multiPart) {
            return true;
        }
        return false;
    }

    /**
     * A stream is written in the configured charset; the stream takes precedence when both a
     * stream and a writer are set.
     */
    protected Appendable getAppendable()
    {
        if (_outputStream != null) {
            return new OutputStreamWriter(_outputStream, Charset.forName(_config.getCharsetName()));
        } else {
            return _writer;
        }
    }

    /**
     * The charset is looked up by name here, so an unknown charset name fails when the writer
     * starts. The header fields fix the column count for every later row.
     */
    @Override
    public void startWriter()
    {
        final CSVFormat format = CsvFormatUtil.getCSVFormatForWriting(_config);
        try {
            printer = new CSVPrinter(getAppendable(), format);
        } catch (IOException e) {
            throw new SaxWriterException(Messages.getMessage("CsvSaxWriter.StartWriterException"), this, e);
        }
        _headerFields = getHeaderFields(getRootSchema());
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
     * For a rows schema, a row is a record with exactly one name on the stack, the wrapper.
     * startRecord checks before pushing and endRecord checks after popping, so both calls see the
     * same depth for the same record.
     */
    protected boolean isRowRecord(SaxWriterEventInfo.ParentInfo parentInfo)
    {
        return _isRowsSchema ? _recordNames.size() == 1 : parentInfo == null;
    }

    @Override
    public void startRecord(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo)
    {
        // only when processing the top level record !
        if (isRowRecord(parentInfo)) {
            try {
                // Separator before the row: rows 1, 2 and 3 produce "r1", "\n r2", "\n r3", and
                // endWriter adds the final break.
                if (!firstRecord) {
                    printer.println();
                }
            } catch (IOException e) {
                throw new SaxWriterException(Messages.getMessage("CsvSaxWriter.RecordException"), this, e);
            }
        }
        // the record itself holds the XML attributes
        if (isAttributesRecord(schema, parentInfo)) {
            writeXmlAttributes(schema);
        } else if (hasAttributesField(schema)) {
            // the record has an invisible attributes field
            writeXmlAttributes(schema, ATTRIBUTES);
        }
        // Pushed after the row check so that, for rows schemas, the wrapper itself counts as depth
        // zero.
        _recordNames.push(getCurrentElementName());
    }

    protected void writeXmlAttributes(Schema schema)
    {
        writeXmlAttributes(schema, null);
    }

    /**
     * Each attribute is resolved to a column by appending it to the current location. For location
     * L and key "id", this gives "L/id" with no parent name, or "L/Attributes/id" when called with
     * ATTRIBUTES. Attributes with no matching column are ignored.
     */
    protected void writeXmlAttributes(Schema schema, String attributeParentName)
    {
        if (getXmlAttributes().size() > 0) {
            String currentLoc = getCurrentLocation();
            // attributes location is attached to the current record content
            final String attrParentName = attributeParentName == null || attributeParentName.trim().isEmpty() ? SEP : SEP
                    + attributeParentName + SEP;
            for (Map.Entry<String, String> entry : getXmlAttributes().entrySet()) {
                // Match location from avro schema
                final String attrAvroLoc = currentLoc + attrParentName + entry.getKey();
                // find the position where the value should be set
                final int attrPos = _headerFields.getFieldPosition(attrAvroLoc);
                if (attrPos >= 0) {
                    _currentLineValues[attrPos] = entry.getValue();
                }
            }
        }
    }

    /**
     * True only when the record declares an ATTRIBUTES field that is marked invisible.
     */
    protected boolean hasAttributesField(Schema schema)
    {
        final Schema.Field field = schema.getField(ATTRIBUTES);
        if (field != null && AvroSchemaUtils.isInvisible(field)) {
            return true;
        }
        return false;
    }

    /**
     * True when this record is the value of an invisible field named ATTRIBUTES on its parent,
     * meaning the record's own fields are the attributes.
     */
    protected boolean isAttributesRecord(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo)
    {
        if (parentInfo != null && parentInfo.getField() != null && parentInfo.getField().name().equals(ATTRIBUTES)
                && AvroSchemaUtils.isInvisible(parentInfo.getField())) {
            return true;
        }
        return false;
    }

    /**
     * Resets every slot to null so values from one row never carry into the next.
     */
    protected void clearCurrentLineValues()
    {
        System.arraycopy(_emptyValues, 0, _currentLineValues, 0, _emptyValues.length);
    }

    /**
     * Prints each column as a field of the current CSV record without ending it; the line break
     * comes from the next startRecord or from endWriter.
     */
    protected void printLineValues() throws IOException
    {
        for (final String value : _currentLineValues) {
            printer.print(value);
        }
    }

    @Override
    public void endRecord(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo)
    {
        // Popped before the row check so the depth matches the one seen in startRecord.
        _recordNames.pop();
        // The buffered row is printed only at the end of a row record, after all its nested
        // records and primitives have filled their columns.
        if (isRowRecord(parentInfo)) {
            firstRecord = false;
            try {
                printLineValues();
                clearCurrentLineValues();
            } catch (IOException e) {
                throw new SaxWriterException(Messages.getMessage("CsvSaxWriter.RecordException"), this, e);
            }
        }
    }

    @Override
    public void startMap(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo)
    {
        // does nothing
    }

    @Override
    public void endMap(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo)
    {
        // does nothing
    }

    @Override
    public void startDimension(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo)
    {
        // does nothing
    }

    @Override
    public void endDimension(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo)
    {
        // does nothing
    }

    @Override
    public void startPrimitive(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo)
    {
        // does nothing
    }

    @Override
    public void endPrimitive(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo)
    {
        // does nothing
    }

    /**
     * The value is copied out of the character range and placed at the column for the current
     * location. A later value for the same location overwrites an earlier one within the row.
     */
    @Override
    public void writePrimitive(Schema schema, char[] chars, int start, int len,
            SaxWriterEventInfo.ParentInfo parentInfo)
    {
        final String value = new String(chars, start, len);
        final String avroLoc = getCurrentLocation();
        // find the position where the value should be set
        final int pos = _headerFields.getFieldPosition(avroLoc);
        if (pos >= 0) {
            _currentLineValues[pos] = value;
        }
    }

    @Override
    public void endDocument() throws SAXException
    {
        endWriter();
    }

    /**
     * Closes the printer, which also closes the underlying appendable if it is closeable. Outside
     * multipart mode, the last row is terminated first.
     */
    @Override
    public void endWriter()
    {
        try {
            if (!_multiPart) {
                printer.println();
            }
            printer.close();
        } catch (IOException e) {
            throw new SaxWriterException(Messages.getMessage("CsvSaxWriter.EndWriterException"), this, e);
        }
    }

    @Override
    public boolean acceptsOutOfOrderFields()
    {
        return false;
    }

    /**
     * Returns the toString of the stream or writer, with the stream taking precedence. It fails
     * when neither was given, as with the protected constructor.
     */
    public String getOutput()
    {
        if (_outputStream != null) {
            return _outputStream.toString();
        } else if (_writer != null) {
            return _writer.toString();
        } else {
            throw new IllegalStateException(Messages.getMessage("CsvSaxWriter.OutputException"));
        }
    }

    public boolean isMultiPart()
    {
        return _multiPart;
    }

    /**
     * Returns this writer so the call can be chained after construction.
     */
    public CsvSaxWriter setMultiPart(boolean multiPart)
    {
        this._multiPart = multiPart;
        return this;
    }

}
