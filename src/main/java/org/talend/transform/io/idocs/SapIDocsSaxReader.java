/*
 * Reads SAP IDoc flat text line by line and raises SAX element and character events shaped by an
 * Avro schema of the IDoc. parse runs the prolog, the root and the epilog in that order. The root
 * pass walks the schema depth-first while each segment container holds the current line, and a
 * line starting with EDI_DC40 begins a new document, closing the root element and opening a fresh
 * one. Loop start events are queued and emitted only once a segment inside the loop matches, and
 * the end set records which loops were opened so that only those get end events. Line, column and
 * offset are tracked so the reader serves as its own SAX Locator.
 */
package org.talend.transform.io.idocs;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.avro.AvroLocationBuilder;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.AbstractSaxCharacterReader;
import org.talend.transform.io.SaxParseReaderException;
import org.talend.transform.runtime.common.CommonTypes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * SAX Reader/Parser for SAP Idocs
 * 
 */
public class SapIDocsSaxReader extends AbstractSaxCharacterReader implements Locator {

    private static final Logger _log = LoggerFactory.getLogger(SapIDocsSaxReader.class);

    private final Schema _avroSchema;

    private final SapIDocsConfiguration _config;

    private AvroLocationBuilder _avroLocationBuilder;

    private String _systemId;

    private String _publicId;

    private BufferedReader _reader;

    /**
     * Set once the input is exhausted or a blank line is read; stops every parse loop.
     */
    private boolean _eof;

    /**
     * Set when a control line follows data lines, which ends the current document; cleared once
     * that control segment is parsed.
     */
    private boolean _eod;

    /**
     * Characters consumed so far, counting one per line break; reported in debug logs.
     */
    private long _offset;

    private int _currentCol;

    private long _currentLine;

    private final SapIDocsIDoc _idoc;

    private final SapIDocsControlSegment _controlSegment;

    private final SapIDocsDataSegment _dataSegment;

    private final SapIDocsConverter _converter;

    /**
     * Loops whose start event waits until a segment inside them is parsed, outermost first.
     */
    private final Queue<Schema> _startQueue;

    /**
     * Loops whose start event has been emitted and whose end event is still owed.
     */
    private final Set<Schema> _endQueue;

    /**
     * SAX Reader/Parser for SAP Idocs
     * 
     * @param schema
     *            Avro schema of the IDoc
     * @param config
     *            IDoc configuration
     * @param props
     *            environment properties
     */
    public SapIDocsSaxReader(Schema schema, SapIDocsConfiguration config, Map<String, Object> props) {
        super();
        this._avroSchema = schema;
        this._config = config;
        SapIDocsEnvironment environment = new SapIDocsEnvironment(props);
        // The IDoc layout is built once here and shared by both segment containers.
        this._idoc = new SapIDocsIDoc(schema, config);
        this._controlSegment = new SapIDocsControlSegment(_idoc, environment);
        this._dataSegment = new SapIDocsDataSegment(_idoc, environment);
        this._startQueue = new LinkedList<Schema>();
        this._endQueue = new HashSet<Schema>();
        this._converter = new SapIDocsConverter();
    }

    /**
     * Parse the input source. Use the SAX API to raise events
     * 
     * @param input
     *            input source to parse
     * @throws IOException
     * @throws SAXException
     */
    @Override
    public void parse(Source input) throws IOException, SAXException {
        _log.debug("Parsing " + _avroSchema.getName() + " started");
        long startTime = System.currentTimeMillis();
        try {
            parseProlog(input);
            parseRoot(_avroSchema);
            parseEpilog();
        } catch (SapIDocsSyntaxException e) {
            // Syntax errors are rethrown as reader exceptions that carry the current schema path.
            throw new SapIDocsSaxReaderException(e.getMessage(), this, e, getXpathLocation().get());
        }

        long endTime = System.currentTimeMillis();
        _log.debug("Parsing " + _avroSchema.getName() + " end. Duration " + (endTime - startTime) + "ms");
    }

    private void parseProlog(Source input) throws SAXException {
        _eof = false;
        _offset = 0;
        _currentCol = 1;
        _currentLine = 1;
        _reader = getReader(input, _config.getEncodingOrDefault());
        _avroLocationBuilder = new AvroLocationBuilder();
        startDocument();
        startParentElements();
    }

    private void parseEpilog() throws SAXException {
        if (_reader != null) {
            try {
                // The reader is closed before the end events, so a close failure aborts without
                // closing the open parent elements or the document.
                _reader.close();
            } catch (IOException e) {
                throw new SAXException(e);
            }
        }
        endParentElements();
        endDocument();
    }

    private void parseRoot(Schema rootSchema) throws SAXException {

        // A root that is not a record is rejected before any line is read.
        if (!AvroSchemaUtils.isRecord(rootSchema)) {
            throw new SapIDocsSaxReaderException(Messages.getMessage("SapIDocsSaxReader.InvalidSchema", rootSchema.getType()), this,
                    getXpathLocation().get());
        }

        _avroLocationBuilder.startRoot(rootSchema.getName());

        // read the first line
        String line = readLine(_reader);
        // Empty input, or a blank first line, ends the parse without any element of the root.
        if (_eof) {
            return;
        }
        // check the first line is the EDI_DC40 segment
        if (!isControlSegment(line)) {
            throw new SapIDocsSaxReaderException(Messages.getMessage("SapIDocsSaxReader.NoControlSegment", line), this,
                    getXpathLocation().get());
        }
        // initialize the control segment container.
        _controlSegment.setFrom(line);

        while (!_eof) {
            // Each call emits one root element for one document and stops when a new control line
            // sets _eod or the input ends; the while loop then starts the next document.
            parseLoop(rootSchema, Integer.MAX_VALUE);
        }
        _avroLocationBuilder.endRoot();
    }

    /**
     * Repeats the loop group up to maxOccurs times. Example: with maxOccurs 3 and two matching
     * groups, the third pass parses no segment, so the loop never leaves the start queue; it is
     * removed from the queue and the repetition stops without emitting events.
     */
    private void parseLoop(Schema loopSchema, int maxOccurs) throws SAXException {
        for (int index = 0; index < maxOccurs; index++) {
            _startQueue.add(loopSchema);
            parseChildren(loopSchema);
            if (!_endQueue.contains(loopSchema)) {
                // Drops this loop's pending start so that a later segment elsewhere does not open
                // it.
                _startQueue.remove(loopSchema);
                break;
            }
            end(loopSchema);
            // Clearing the mark lets the next pass tell whether it opened the loop again.
            _endQueue.remove(loopSchema);
            if (_eof || _eod) {
                break;
            }
        }
    }

    private void parseChildren(Schema groupSchema) throws SAXException {
        // Children are tried in schema order, with data segments checked before control segments
        // and loops; anything else is a schema error.
        for (Schema.Field childField : groupSchema.getFields()) {
            _avroLocationBuilder.startField(childField.name());
            Schema fieldSchema = AvroSchemaUtils.getInnerSchema(childField.schema());
            if (_idoc.isDataSegment(fieldSchema)) {
                parseDataSegment(fieldSchema, getOccurs(childField.schema()));
            } else if (_controlSegment.is(fieldSchema)) {
                parseControlSegment(fieldSchema);
            } else if (_idoc.isLoop(fieldSchema)) {
                parseLoop(fieldSchema, getOccurs(childField.schema()));
            } else {
                throw new SapIDocsSaxReaderException(Messages.getMessage("SapIDocsSaxReader.NotASegmentOrLoop", _avroLocationBuilder),
                        this, getXpathLocation().get());
            }
            _avroLocationBuilder.endField();
            // Once the document or the input ends, the remaining children are skipped; the current
            // field has already been closed in the location builder.
            if (_eof || _eod) {
                break;
            }
        }

    }

    /**
     * Emits the held control line, then reads the document's first data line into the data
     * container.
     */
    private void parseControlSegment(Schema segSchema) throws SAXException {
        parseSegment(_controlSegment, segSchema);
        String line = readLine(_reader);
        if (line == null) {
            _eof = true;
        }
        // A new document begins, so the end-of-document flag left by the previous one is cleared.
        _eod = false;
        _dataSegment.setFrom(line);
    }

    /**
     * Consumes consecutive lines that match this segment schema, up to maxOccurs; a held line that
     * does not match is left for the next schema field.
     */
    private void parseDataSegment(Schema segSchema, int maxOccurs) throws SAXException {
        for (int index = 0; index < maxOccurs; index++) {
            if (!_dataSegment.is(segSchema)) {
                break;
            }
            parseSegment(_dataSegment, segSchema);
            String line = readLine(_reader);
            if (line == null) {
                _eof = true;
                break;
            } else if (isControlSegment(line)) {
                _eod = true;
                _controlSegment.setFrom(line);
                break;
            } else {
                _dataSegment.setFrom(line);
            }
        }
    }

    /**
     * @param segContainer
     * @param segSchema
     * @throws SAXException
     */
    private void parseSegment(SapIDocsSegment segContainer, Schema segSchema) throws SAXException {

        // emit the start events of the pending loop ancestors

        while (!_startQueue.isEmpty()) {
            // FIFO order opens outer loops before inner ones, and each loop is recorded so
            // parseLoop later closes it.
            Schema ancestor = _startQueue.remove();
            start(ancestor);
            _endQueue.add(ancestor);
        }

        // start the segment event
        start(segSchema);

        int pos = 0;
        // Fields are read while their offset is below the container's highest position, so
        // trailing fields past it get no events. Example: with highest position 15 and widths 10,
        // 3, 5 and 4, offsets 0, 10 and 13 are parsed; pos then reaches 18 and the fourth field is
        // skipped.
        for (int i = 0; pos < segContainer.getHighestPos() && i < segSchema.getFields().size(); i++) {
            Schema.Field childField = segSchema.getFields().get(i);
            Schema primitiveSchema = AvroSchemaUtils.getInnerSchema(childField.schema());
            String primitiveName = AvroSchemaUtils.getOriginalName(childField);
            _avroLocationBuilder.startField(childField.name());
            parsePrimitive(segContainer, primitiveName, primitiveSchema, segContainer.getHighestPos());
            _avroLocationBuilder.endField();
            pos += SapIDocsIDoc.getMaxLength(primitiveSchema);
        }

        // end the segment event
        end(segSchema);

        // start a new line
        _currentCol = 1;
        // The Locator moves to column 1 of the next line, and the offset counts the line break as
        // one character.
        _currentLine += 1;
        _offset += 1;
    }

    /**
     * @param segment
     * @param primitiveName
     * @param primitiveSchema
     * @param segLength
     * @throws SAXException
     */
    private void parsePrimitive(SapIDocsSegment segment, String primitiveName, Schema primitiveSchema, int segLength)
            throws SAXException {
        start(primitiveName, primitiveSchema);

        // Read the value
        characters(segment, primitiveName, primitiveSchema);

        // Read the coordinates
        SapIDocsIDoc.Coordinates coordinates = segment.getCoordinates(primitiveName);
        // The width is clipped to what remains of the line: a field at offset 13 with width 5 and
        // a segment length of 15 gives len 2, so the column becomes 16 and the offset grows by 2.
        int len = Math.min(segLength - coordinates.getPos(), coordinates.getLen());
        _currentCol = coordinates.getPos() + len + 1;
        _offset += len;
        end(primitiveName, primitiveSchema);
    }

    /**
     * Start an element event. XML Namespacing is not yet processed correctly
     * 
     * @param elemSchema
     *            Avro schema of that element
     */
    private void start(Schema elemSchema) throws SAXException {
        start(AvroSchemaUtils.getOriginalName(elemSchema), elemSchema);
    }

    private void start(String elemName, Schema elemSchema) throws SAXException {
        startElement(elemName);
        if (_log.isDebugEnabled()) {
            // Schema bounds are computed only for the debug log.
            int minSize = AvroSchemaUtils.getMinLength(elemSchema);
            int maxSize = SapIDocsIDoc.getMaxLength(elemSchema);
            int minOccurs = AvroSchemaUtils.getMinOccurs(elemSchema);
            int maxOccurs = AvroSchemaUtils.getMaxOccurs(elemSchema);
            _log.debug("Started " + elemName //
                    + ". At offset=" + _offset //
                    + ". MinSize=" + minSize //
                    + ". MaxSize=" + maxSize //
                    + ". OccurMinTimes=" + minOccurs //
                    + ". OccurMaxTimes=" + maxOccurs);
        }
    }

    /**
     * End an element event. XML Namespacing is not yet processed correctly
     * 
     * @param elemSchema
     *            Avro schema of that element
     */
    private void end(Schema elemSchema) throws SAXException {
        end(AvroSchemaUtils.getOriginalName(elemSchema), elemSchema);
    }

    private void end(String elemName, Schema elemSchema) throws SAXException {
        endElement(elemName);
        if (_log.isDebugEnabled()) {
            _log.debug("Ended " + elemName);
        }
    }

    /**
     * Generate a character event. XML Namespacing is not yet processed correctly
     * 
     * @param segment
     *            segment container holding the value
     * @param primitiveName
     *            name of the element
     * @param primitiveSchema
     *            Avro schema of that element
     */
    private void characters(SapIDocsSegment segment, String primitiveName, Schema primitiveSchema) throws SAXException {
        String value = toStringValue(primitiveSchema, segment.getCharArray(primitiveName));
        characters(primitiveName, value);
        // for diagnosing purpose only
        if (_log.isDebugEnabled()) {
            _log.debug("        " + primitiveName + " value=" + value);
        }
    }

    private String toStringValue(Schema elemSchema, char[] rawValue) {

        int type = CommonTypes.toDataType(elemSchema);
        String strValue = new String(rawValue);
        // dispatch on the common data type code
        if (type >= 10 && type <= 17) {
            strValue = _converter.fromNUMC(strValue);
        } else if (type == 22) {
            strValue = _converter.fromDEC(strValue);
        } else if (type == 31) {
            strValue = _converter.fromDATS(strValue);
        } else if (type == 32) {
            strValue = _converter.fromTIMS(strValue);
        } else if (type == 3) {
            strValue = _converter.fromRAW(rawValue);
        } else {
            strValue = _converter.fromCHAR(strValue);
        }

        // A conversion error becomes a warning, not a failure. Codes 2 and 3 get the DATS and TIMS
        // messages, any other non-zero code gets a generic one, and the converted value is
        // returned either way.
        switch (_converter.getLastError()) {
        case 0:
            break;
        case 2:
            notifyWarning(Messages.getMessage("SapIDocsSaxReader.InvalidDATS", _avroLocationBuilder));
            break;
        case 3:
            notifyWarning(Messages.getMessage("SapIDocsSaxReader.InvalidTIMS", _avroLocationBuilder));
            break;
        default:
            notifyWarning(Messages.getMessage("SapIDocsSaxReader.ConvertError", _avroLocationBuilder));

        }

        return strValue;
    }

    private int getOccurs(Schema elemSchema) {
        // An array field repeats up to its max occurs, where -1 means unbounded; any other field
        // occurs once.
        return AvroSchemaUtils.isArray(elemSchema) ? AvroSchemaUtils.getMaxOccurs(elemSchema) == -1 ? Integer.MAX_VALUE : AvroSchemaUtils
                .getMaxOccurs(elemSchema) : 1;
    }

    /**
     * Check if the segment line is an EDI_DC40 segment.
     * 
     * @param line
     * @return
     */
    private boolean isControlSegment(String line) {
        // A prefix test, so any line whose first eight characters are EDI_DC40 counts as a new
        // document.
        return line.startsWith("EDI_DC40");
    }

    /**
     * @return the next line, or null at the end of the input or on a blank line
     * @throws SAXException
     */
    private String readLine(BufferedReader reader) throws SAXException {
        String line;
        try {
            line = reader.readLine();
            // A whitespace-only line is treated as end of input, so lines after it are never read.
            if (line == null || line.trim().length() == 0) {
                _eof = true;
                return null;
            }
        } catch (IOException e) {
            throw new SapIDocsSaxReaderException(e.getMessage(), this, e, getXpathLocation().get());
        }
        return line;
    }

    /**
     * Issue a Warning notification.
     * 
     * @param warning
     *            Warning message
     */
    public void notifyWarning(String warning) {
        ErrorHandler eh = getErrorHandler();
        // Without an error handler, warnings are dropped.
        if (eh == null) {
            return;
        }
        SapIDocsSaxReaderException sre = new SapIDocsSaxReaderException(warning, this, getXpathLocation().get());
        try {
            // A handler that rejects the warning with a SAXException stops the parse: the reader
            // exception is thrown in its place and must be unchecked, since this method declares
            // no checked exceptions.
            eh.warning(new SaxParseReaderException(sre));
        } catch (SAXException e) {
            // the error handler rejected the warning: stop processing
            throw sre;
        }
    }

    @Override
    public String getPublicId() {
        return _publicId;
    }

    @Override
    public String getSystemId() {
        return _systemId;
    }

    @Override
    public int getLineNumber() {
        // The line count is a long, so values beyond the int range are reported as
        // Integer.MAX_VALUE.
        return _currentLine > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) _currentLine;
    }

    @Override
    public int getColumnNumber() {
        return _currentCol;
    }
}
