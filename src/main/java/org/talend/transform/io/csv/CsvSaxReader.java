package org.talend.transform.io.csv;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.Schema;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.AbstractSaxReader;
import org.talend.transform.io.SaxReaderException;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * SAX Reader for CSV data.
 * Not thread-safe.
 */
public class CsvSaxReader extends AbstractSaxReader implements Locator {
    
    private static final Logger _log = LoggerFactory.getLogger(CsvSaxReader.class);
    
    private CsvConfiguration _config;
    private StreamSource _inputSource;
    private CsvSaxLocator _locator;
    private CsvHeaderFields _headerFields;

    // Avro objects
    private Schema rowSchema;
    /**
     * Set only when the schema is a ROWS wrapper; then a root element encloses all records.
     */
    private final String rootSaxName; // not null only if ROWS object
    private final String rowSaxName;
    
    /**
     * Create instance of CSV SAX Reader.
     * @param schema Avro schema of the destination object
     * @param config parsing configuration
     * @throws IllegalArgumentException if schema is not an Avro record
     */
    public CsvSaxReader(Schema schema, CsvConfiguration config) {
        if (schema != null && AvroSchemaUtils.isRecord(schema)) {
            if (AvroSchemaUtils.isRows(schema)) {
                rootSaxName = AvroSchemaUtils.getOriginalName(schema);
            } else {
                rootSaxName = null;
            }
            rowSchema = AvroSchemaUtils.getRow(schema);
            rowSaxName = AvroSchemaUtils.getOriginalName(rowSchema);
            
            init(config, rowSchema);
        } else {
            // Thrown for a null schema too, since the null check shares this branch.
            throw new IllegalArgumentException(Messages.getMessage("CsvSaxReader.InvalidAvroSchema"));
        }
    }
    
    private void init(CsvConfiguration config, Schema schema) {
        // A copy is kept, so changes to the caller's configuration after construction do not
        // affect this reader.
        _config = new CsvConfiguration(config);
        _headerFields = getOrCreateHeaderFields(schema, config);
    }
    
    private CsvHeaderFields getOrCreateHeaderFields(Schema schema, CsvConfiguration config) {
        CsvHeaderFields headerFields = config.getHeaderFields();
        if (headerFields == null) {
            // Without configured header fields, the fields are built from the row schema.
            headerFields = new CsvHeaderFields(schema, true);
        }
        return headerFields;
    }
    
    protected CsvConfiguration getConfig() {
        return this._config;
    }
    
    /**
      * Parses given source and call event handlers on parsed nodes.
      * @param input Source
      */
    @Override
    public void parse(Source input) throws IOException, SAXException {
        // rootSaxName is null for a single-record schema, so the log then shows "null".
        _log.debug(new StringBuilder("Parsing ").append(rootSaxName).append("records started").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        long startTime = System.currentTimeMillis();
        
        // The reader and its buffer are closed even when parsing fails; events already sent are
        // not undone.
        try (Reader reader = getReader(input);
                CsvBufferedReader csvReader = new CsvBufferedReader(reader);) {
            // The locator must exist before any SAX event, since start, characters and end update
            // it.
            _locator = new CsvSaxLocator(_config, csvReader);
            startDocument();
            // Parent elements open before the records and close in reverse order after them,
            // keeping the SAX output well nested.
            startParentElements();
            parseSource(csvReader);
            endParentElements();
            endDocument();
            csvReader.clear();
        }
        
        long endTime = System.currentTimeMillis();
        _log.debug(new StringBuilder("Parsing ").append(rootSaxName).append("records end. Duration ").append(endTime - startTime).append("ms").toString()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    protected Reader getReader(Source input) throws SAXException {
        _inputSource = getStreamSource(input);
        return getReader(_inputSource, _config);
    }

    protected StreamSource getStreamSource(Source source) throws SAXException {
        if (!(source instanceof StreamSource)) {
            throw new SAXException(Messages.getMessage("CsvSaxReader.UsupportedSource", source.getClass().getName()));
        }
        return (StreamSource) source;
    }
    
    protected Reader getReader(StreamSource source, CsvConfiguration config) throws SAXException {
        if (source.getReader() != null) {
            // A reader already in the source is used directly and the configured charset is
            // ignored.
            return source.getReader();
        } else {
            InputStream inputStream = getInputStream(source);
            try {
                return new InputStreamReader(inputStream, config.getCharsetName());
            } catch (UnsupportedEncodingException e) {
                throw new SAXException(Messages.getMessage("CsvSaxReader.UsupportedEncoding", e));
            } 
        }
    }

    /**
      * Parses every records in the source and call handlers on parsed records.
      * @param reader reader for the source
      */
    protected void parseSource(Reader reader) throws SAXException {
        CSVFormat format = CsvFormatUtil.getCSVFormatForReading(_config);
        try {
            CSVParser parser = format.parse(reader);

            Iterator<CSVRecord> iterator = parser.iterator();
            boolean firstRecord = true;
            CSVRecord record;
            while ((record = nextRecord(iterator, parser.getCurrentLineNumber() + 1)) != null) {
                // Check if first record must be skipped
                if (firstRecord && _config.isSkipHeaderReading()) {
                    firstRecord = false;
                    continue;
                }
                parseMainRecord(record);
            }
        } catch (IOException e) {
            throw new SAXException(e.getMessage(), e);
        }

    }

    /**
      * Reads the next record, or null at the end; a record the parser cannot read (an unclosed
      * quote for instance) is reported as a reader error at the line where it starts.
      */
    private CSVRecord nextRecord(Iterator<CSVRecord> iterator, long lineNumber) {
        try {
            return iterator.hasNext() ? iterator.next() : null;
        } catch (UncheckedIOException e) {
            throw new SaxReaderException(Messages.getMessage("CsvSaxReader.InvalidRecord", lineNumber, e.getCause().getMessage()),
                    getPublicId(), getSystemId(), (int) lineNumber, -1, -1, e, getXpathLocation().get(), 217);
        }
    }

    /**
      * Parses a main record node and triggers corresponding SAX events.
      * @param record current CSV record
      */
    protected void parseMainRecord(CSVRecord record) throws SAXException {
        CsvItem csvItem = new CsvItem(record.getCharacterPosition());
        start(getRecordElementName(), csvItem);

        // Extra CSV columns beyond the header are ignored, and missing trailing columns produce no
        // element at all.
        for (int i=0; i<_headerFields.size() && i<record.size(); i++) {
            Schema.Field field = _headerFields.getField(i);
            String fieldName = AvroSchemaUtils.getOriginalName(field);
            Schema fieldSchema = field.schema();
            parsePrimitive(fieldName, record, i, fieldSchema);
        }

        end(getRecordElementName(), csvItem);
    }

    /**
      * Parses a primitive node and triggers corresponding SAX events.
      * @param localName local name produced in SAX parsing
      * @param record current CSV record
      * @param fieldIndex index of current field
      * @param schema field schema
      */
    protected void parsePrimitive(String localName, CSVRecord record, int fieldIndex, Schema schema) throws SAXException {
        String value = record.get(fieldIndex);
        CsvItem csvItem = new CsvItem(fieldIndex);
        // A null value, e.g. one matching the configured null string, is sent as empty text, so
        // null and empty look the same to handlers.
        String emittedValue = value != null ? value : ""; //$NON-NLS-1$

        start(localName, csvItem);
        characters(localName, emittedValue);
        end(localName, csvItem);
    }

    /**
      * Open/start new element corresponding to given CSV item.
      * @param localName local name produced in SAX parsing
      * @param csvItem CSV item
      */
    protected void start(String localName, CsvItem csvItem) throws SAXException {
        // The locator is updated before the event so handlers see the position of this item.
        _locator.start(csvItem);
        startElement(localName);
    }

    /**
      * Delivers character content.
      */
    @Override
    public void characters(String localName, String value) throws SAXException {
        _locator.characters(value);
        super.characters(localName, value);
    }

    /**
      * Close element corresponding to given CSV item.
      * @param localName local name produced in SAX parsing
      * @param csvItem CSV item
      */
    protected void end(String localName, CsvItem csvItem) throws SAXException {
        _locator.end(csvItem);
        endElement(localName);
    }
 
    private InputStream getInputStream(StreamSource input) throws SAXException {
        try {
            InputStream is = null;
            // An explicit input stream wins over the system id; the system id must be a valid URL
            // and its stream is buffered.
            if (input.getInputStream() != null) {
                is = input.getInputStream();
            } else if (input.getSystemId() != null) {
                // read from URL if InputStream not specified
                URL url = new URL(input.getSystemId());
                is = new BufferedInputStream(url.openStream());
            } else {
                throw new SAXException(Messages.getMessage("CsvSaxReader.UsupportedStreamSource"));
            }
            return is;
        } catch (MalformedURLException e) {
            throw new SAXException(e);
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    /**
      * {@inheritDoc}
      */
    @Override
    public int getColumnNumber() {
        // Valid only while parse runs or after it; before the first parse the locator is null.
        return _locator.getColumnNumber();
    }

    /**
      * {@inheritDoc}
      */
    @Override
    public int getLineNumber() {
        return _locator.getLineNumber();
    }

    /**
      * {@inheritDoc}
      */
    @Override
    public String getPublicId() {
        // _inputSource is only set by parse, so these fail if called earlier.
        return _inputSource.getPublicId();
    }

    /**
      * {@inheritDoc}
      */
    @Override
    public String getSystemId() {
        return _inputSource.getSystemId();
    }

    @Override
    public void startParentElements() throws SAXException {
        super.startParentElements();
        if (rootSaxName != null) {
            startElement(rootSaxName);
        }
    }

    @Override
    public void endParentElements() throws SAXException {
        if (rootSaxName != null) {
            endElement(rootSaxName);
        }
        super.endParentElements();
    }

    @Override
    public String getRecordElementName() {
        return rowSaxName;
    }

}
