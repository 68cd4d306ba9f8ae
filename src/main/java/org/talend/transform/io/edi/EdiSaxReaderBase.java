/*
 * Turns EDI text into SAX events. parse(Source) first runs parseProlog, which builds the locator,
 * the parser from createParser and the character reader, and opens the document. It then hands
 * this object to the parser, which calls back the loop, segment and element methods here, and
 * finally runs parseEpilog, which closes the document and releases everything. Before each start
 * or end event, the parser's offset, line and column are copied into a shared locator, so reports
 * point at the current input. A SAXException inside a callback becomes an EdiParserException with
 * code 217, which parse() turns into an EdiSaxReaderException.
 */
package org.talend.transform.io.edi;

import java.io.IOException;
import java.io.Reader;

import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.AbstractSaxCharacterReader;
import org.talend.transform.io.SaxParseReaderException;
import org.talend.transform.io.edi.model.EdiCompositeElement;
import org.talend.transform.io.edi.model.EdiDateElement;
import org.talend.transform.io.edi.model.EdiDateTimeElement;
import org.talend.transform.io.edi.model.EdiElement;
import org.talend.transform.io.edi.model.EdiLoop;
import org.talend.transform.io.edi.model.EdiModel;
import org.talend.transform.io.edi.model.EdiSegment;
import org.talend.transform.io.edi.model.EdiSimpleElement;
import org.talend.transform.io.edi.model.EdiTimeElement;
import org.talend.transform.io.edi.parser.EdiLocator;
import org.talend.transform.io.edi.parser.EdiLocatorImpl;
import org.talend.transform.io.edi.parser.EdiParsedSegment;
import org.talend.transform.io.edi.parser.EdiParser;
import org.talend.transform.io.edi.parser.EdiParserException;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

/**
 * The locator getters and setters all delegate to _readerLocation, which lets this object itself
 * be passed as the EdiLocator of an error, as parseEpilog does.
 */
public abstract class EdiSaxReaderBase extends AbstractSaxCharacterReader implements EdiSaxReader {
    private static final Logger _log = LoggerFactory.getLogger(EdiSaxReaderBase.class);

    private Schema _avroSchema;

    private EdiConfiguration _config;

    /* The location object used to pass to errorHandlers */
    private EdiLocator _readerLocation;

    /* The reader used to read the EDI content */
    private Reader _reader;

    /* The parser to use */
    private EdiParser _parser;

    /**
     * Set by every endSegment. parseEpilog uses it to tell input that was read but yielded no
     * complete segment.
     */
    private boolean _segmentProduced;

    /**
     * Only stores the arguments. The locator, parser and reader exist only from parseProlog on, so
     * the locator methods and getParsedSegment need a parse in progress.
     */
    public EdiSaxReaderBase(Schema avroSchema, EdiConfiguration ediConfig)
    {
        _avroSchema = avroSchema;
        _config = ediConfig;
    }

    @Override
    public void parse(Source input) throws IOException, SAXException {
        // The instance serves a single parse: parseEpilog clears _avroSchema and _config, and both
        // are read again at the start of a parse.
        String schemaName = _avroSchema.getName();
        _log.debug("Parsing " + schemaName + " started");
        long startTime = System.currentTimeMillis();

        // The order is required, since parse() uses the parser and reader that parseProlog
        // creates, and parseEpilog closes what parseProlog opened.
        parseProlog(input);
        parse();
        parseEpilog();

        long endTime = System.currentTimeMillis();
        _log.debug("Parsing " + schemaName + " end. Duration " + (endTime - startTime) + "ms");
    }

    /* Parse the content */
    protected void parse() throws IOException, SAXException {
        try {
            // This covers both failures raised by the parser and the code-217 wrappers thrown from
            // this class's callbacks; the path, error number and location are kept.
            _parser.parse(_reader, this, this);
        } catch (EdiParserException e) {
            throw new EdiSaxReaderException(e, e.getIdentifyingPath(), e.getErrorNum(), e.getLocation());
        }
    }

    /* Start parsing */
    protected void parseProlog(Source input) throws SAXException {

        _readerLocation = new EdiLocatorImpl();
        setLocation(0, 1, 1);
        _parser = createParser();
        _reader = getReader(input, _config.getEncodingOrDefault());
        _readerLocation.setSystemId(getSystemId());
        _readerLocation.setPublicId(getPublicId());

        // parseEpilog mirrors these two calls in reverse order: endParentElements, then
        // endDocument.
        startDocument();
        startParentElements();
    }

    public abstract EdiParser createParser();

    protected void parseEpilog() throws SAXException {
        EdiLoop mainLoop = _config.getLoop();
        // The offset moves only when a start or end callback syncs with the parser, so it is still
        // 0 when no element was ever reported; empty input then yields an empty main loop element.
        // A nonzero offset without any closed segment is error 601 instead.
        if (getOffset() == 0) {
            startLoop(mainLoop);
            endLoop(mainLoop);
        } else if (!_segmentProduced) {
            throw new EdiSaxReaderException(
                    Messages.getMessage("EdiSaxReader.UnrecognizedContent", _reader.toString()),
                    mainLoop.getIdentifyingPath(),
                    601, this);
        }
        // If closing the reader fails, the SAXException leaves _reader, _parser and _config
        // unchanged.
        endParentElements();
        endDocument();
        // Release resources
        _avroSchema = null;
        if (_reader != null) {
            try {
                _reader.close();
            } catch (IOException e) {
                throw new SAXException(e);
            }
        }
        _reader = null;
        _parser = null;
        _config = null;
    }

    @Override
    public void startLoop(EdiLoop loop) {
        // No attributes for loop
        startSaxElement(loop, loop.getQualifierIndex());
    }

    @Override
    public void startSegment(EdiSegment segment) {
        startSaxElement(segment, segment.getQualifierIndex());
    }

    @Override
    public void endSegment(EdiSegment segment) {
        endSaxElement(segment);
        // The flag is set only after the end event, so parseEpilog counts only segments that were
        // fully closed.
        _segmentProduced = true;
    }

    @Override
    public void startSimpleElement(EdiSimpleElement element) {
        startSaxElement(element, element.getQualifierIndex());
    }

    @Override
    public void setSimpleElementValue(EdiSimpleElement element, String value) {
        // On any conversion exception, including a null value reaching value.length(), a code-307
        // warning is raised and no characters are sent. endSimpleElement still closes the element,
        // which then stays empty.
        try {
            value = convertIfNeeded(element, value);
        } catch (Exception e) {
            convertionWarning(element, value, e);
            return;
        }
        saxCharacters(element, value);
    }

    @Override
    public void endSimpleElement(EdiSimpleElement element) {
        endSaxElement(element);
    }

    @Override
    public void startCompositeElement(EdiCompositeElement composite) {
        startSaxElement(composite, composite.getQualifierIndex());
    }

    @Override
    public void endCompositeElement(EdiCompositeElement composite) {
        endSaxElement(composite);
    }

    @Override
    public void endLoop(EdiLoop loop) {
        endSaxElement(loop);
    }

    @Override
    public void warning(String message, String identifyingPath, int errorNum, EdiLocator location) {
        // Warnings never stop parsing. With no handler they are logged, and a SAXException thrown
        // by the handler is swallowed and logged too.
        ErrorHandler eh = getErrorHandler();
        if (eh == null) {
            _log.warn(message + " @" + location.toString());
        } else {
            try {
                EdiSaxReaderException sre = new EdiSaxReaderException(message, identifyingPath, errorNum, location);
                eh.warning(new SaxParseReaderException(sre));
            } catch (SAXException e) {
                _log.warn(message + " @" + location.toString());
            }
        }
    }

    @Override
    public void error(String message, String identifyingPath, int errorNum, EdiLocator location) {
        // As in warning, a handler's SAXException is only logged here, so errors do not end the
        // parse from this method.
        ErrorHandler eh = getErrorHandler();
        if (eh == null) {
            _log.error(message + " @" + location.toString());
        } else {
            try {
                EdiSaxReaderException sre = new EdiSaxReaderException(message, identifyingPath, errorNum, location);
                eh.error(new SaxParseReaderException(sre));
            } catch (SAXException e) {
                _log.error(message + " @" + location.toString());
            }
        }
    }

    /* Start a sax element */
    protected void startSaxElement(String name, String identifyingPath) {
        // The String variant serves subclasses emitting names that have no model object. Syncing
        // first makes the handler see the position of the current parser token.
        try {
            // Sync the parser current line and column values
            syncWithParserLocation();
            startElement(name);
        } catch (SAXException e) {
            throw new EdiParserException(e, identifyingPath, 217, _parser);
        }
    }

    /* Start a sax element */
    private void startSaxElement(EdiModel model, int qualifierIndex) {
        try {
            // Sync the parser current line and column values
            syncWithParserLocation();
            startElement(model.getName(), qualifierIndex, model.getPositionWithinParent());
        } catch (SAXException e) {
            throw new EdiParserException(e, model.getIdentifyingPath(), 217, _parser);
        }
    }

    /* End a sax element */
    private void endSaxElement(EdiModel model) {
        endSaxElement(model.getName(), model.getIdentifyingPath());
    }

    /* End a sax element */
    protected void endSaxElement(String name, String identifyingPath) {
        try {
            // Sync the parser current line and column values
            syncWithParserLocation();
            endElement(name);
        } catch (SAXException e) {
            throw new EdiParserException(e, identifyingPath, 217, _parser);
        }
    }

    /* Send the Sax characters for the element content */
    protected void saxCharacters(EdiElement model, String value) {
        saxCharacters(model.getName(), model.getIdentifyingPath(), value);
    }

    /* Send the Sax characters for the element content */
    protected void saxCharacters(String name, String identifyingPath, String value) {
        try {
            // Unlike the start and end paths, this does not sync the location, so characters share
            // the position of the preceding start event.
            characters(name, value);
        } catch (SAXException e) {
            throw new EdiParserException(e, identifyingPath, 217, _parser);
        }
    }

    /**
     * The format is picked from the value's length alone. Simple elements that are not date,
     * date-time or time elements are returned unchanged, null included.
     */
    private String convertIfNeeded(EdiSimpleElement element, String value) {
        if (element instanceof EdiDateElement) {
            return EdiDateConverter.asISODateString(value, EdiDateElement.DateFormat.from(value.length()));
        }
        if (element instanceof EdiDateTimeElement) {
            return EdiDateConverter
                    .asISODateTimeString(value, EdiDateTimeElement.DateTimeFormat.from(value.length()));
        }
        if (element instanceof EdiTimeElement) {
            return EdiDateConverter.asISOTimeString(value, EdiTimeElement.TimeFormat.from(value.length()));
        }
        return value;
    }

    /* Handle the conversion error */
    public void convertionWarning(EdiSimpleElement element, String value, Exception e) {
        // The parser, not the synced locator, is passed as location, so the warning carries the
        // parser's current position.
        warning(Messages.getMessage("EdiSaxReader.FailedConversion", value, element.getName(),
                e.getMessage()), element.getIdentifyingPath(), 307, _parser);
    }

    /* Return parsed segment information */
    public EdiParsedSegment getParsedSegment() {
        // _parser is null before parseProlog and after parseEpilog, so this works only during a
        // parse.
        return _parser.getParsedSegment();
    }

    /* Convert sequence id to index */
    public int sequenceIdToIndex(int sequenceId) {
        return _parser.sequenceIdToIndex(sequenceId);
    }

    // Delegate methods to _readerLocation
    @Override
    public String getPublicId() {
        return _readerLocation.getPublicId();
    }

    @Override
    public String getSystemId() {
        return _readerLocation.getSystemId();
    }

    @Override
    public long getLongLine() {
        return _readerLocation.getLongLine();
    }

    @Override
    public long getLongColumn() {
        return _readerLocation.getLongColumn();
    }

    @Override
    public int getLineNumber() {
        return _readerLocation.getLineNumber();
    }

    @Override
    public int getColumnNumber() {
        return _readerLocation.getColumnNumber();
    }

    @Override
    public void setLongLine(long line) {
        _readerLocation.setLongLine(line);
    }

    @Override
    public void setLongColumn(long column) {
        _readerLocation.setLongColumn(column);
    }

    @Override
    public long getOffset() {
        return _readerLocation.getOffset();
    }

    @Override
    public void setOffset(long offset) {
        _readerLocation.setOffset(offset);
    }

    @Override
    public String asString() {
        return _readerLocation.asString();
    }

    @Override
    public void setSystemId(String systemId) {
        _readerLocation.setSystemId(systemId);
    }

    @Override
    public void setPublicId(String publicId) {
        _readerLocation.setPublicId(publicId);
    }

    /**
     * Set the input offset, current line and column.
     * 
     * @param offset
     *            the current offset
     * @param line
     *            the current line
     * @param column
     *            the current column
     */
    public void setLocation(long offset, long line, long column) {
        _readerLocation.setOffset(offset);
        _readerLocation.setLongLine(line);
        _readerLocation.setLongColumn(column);
    }

    public void syncWithParserLocation() {
        // Called before every start and end event, so the locator lags behind the parser only
        // between events.
        setLocation(_parser.getOffset(), _parser.getLongLine(), _parser.getLongColumn());
    }

}
