package org.talend.transform.io.flat;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.AbstractExprSaxReader;
import org.talend.transform.io.ExprReaderContext;
import org.talend.transform.io.expr.ReaderExprException;
import org.talend.transform.io.flat.antlr.CharStreamException;
import org.talend.transform.io.flat.antlr.MismatchedCharException;
import org.talend.transform.runtime.common.BinaryConverter;
import org.talend.transform.runtime.common.CommonTypes;
import org.talend.transform.runtime.common.ConversionException;
import org.talend.transform.runtime.common.DataFormatConverterBinary;
import org.talend.transform.runtime.common.DataFormatConverterDate;
import org.talend.transform.runtime.common.DateConverter;
import org.talend.transform.schema.SchemaExpressionConstants;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Convert a flat multi-level file to SAX events.
 */
public class FlatSaxReader extends AbstractExprSaxReader implements
    SaxMultiLevelEvents, FlatElemContext, FlatExprInterpreter, Locator, ExprReaderContext {

    private static final Logger _log = LoggerFactory.getLogger(FlatSaxReader.class);

    /**
     * The schema represented by this reader.
     */
    private final Schema _avroSchema;

    /**
     * Interface to information about the format of the flat file.
     * This will be set to a flat or EBCDIC configuration, if appropriate.
     */
    private final FlatConfiguration _config;

    /**
     * The flat/EBCDIC character scanner. Initialized at parse(); uninitialized
     * otherwise.
     */
    private FlatSaxScanner _scanner;

    /**
     * The delegate that controls the stack of current elements. Initialized
     * at parse(); uninitialized otherwise.
     */
    private SaxMultiLevelDelegate _multiLevelDelegate;

    /**
     * Map of each Avro field name to its current value. At present, only
     * operand values are tracked. The key is the Avro location, giving the
     * full path back to the element root. The value here is converted to a String,
     * rather than being in the original on-the-wire format. There is one value
     * for each field; if a repeating field, the last value is remembered.
     */
    private final Map<String,Object> _operandValues = new LinkedHashMap<String, Object>();

    /**
     * Map of each Avro field name to its offset. The offset is the offset in the
     * underlying readable channel. The key is the Avro location, giving the
     * full path back to the element root.
     */
    private final Map<String,Object> _operandOffsets = new LinkedHashMap<String,Object>();

    private final Map<FlatElemNode,FlatElemNodeExecutionTime> _executionElemMap
        = new HashMap<FlatElemNode,FlatElemNodeExecutionTime>();

    /**
     * True if we're currently skipping elements for a row. This flag
     * records when we skip elements in a row so that we can tell when
     * we hit the start of the next row (at which point the flag is
     * reset.)
     */

    private boolean _skippingRow;

    /**
     * Converter for date fields. The same instance serves
     * for all dates.
     */
    private final DateConverter _dateConverter = new DataFormatConverterDate();

    private final BinaryConverter _binaryConverter = new DataFormatConverterBinary();

    protected  FlatElemNode _prevCurrentElem;

    /**
     * Create a Flat/EBCDIC reader for the given Avro schema and configuration.
     *
     * @param avroSchema the schema for this reader
     * @param config configuration information: how the incoming file is laid out
     */
    public FlatSaxReader(Schema avroSchema, FlatConfiguration config) {
        super(avroSchema, config);
        _avroSchema = avroSchema;
        _config = config;
    }

    /**
     * Top-level entry-point for parsing a flat or EBCDIC file. Return after parsing.
     * <p>
     * Writes events to the content handler.
     *
     * @param input source from which to read the data
     */
    @Override
    public void parse(Source input)
        throws IOException, SAXException
    {
        _log.debug(new StringBuilder().append("Parsing ")
        .append(_avroSchema.getName()).append(" started").toString());
        long startTime = System.currentTimeMillis();
        startDocument(  );
        FlatElemNode rootDelimElem = _config.getRootDelimElem();
        final boolean success = parseProlog( input, rootDelimElem );
        if ( success ) {
            parse( rootDelimElem );
        }
        endDocument(  );
        long endTime = System.currentTimeMillis();
        _log.debug(new StringBuilder().append("Parsing ")
            .append(_avroSchema.getName()).append(" ended. Duration ")
            .append((endTime-startTime)).append("ms").toString());
    }

    /**
     * Create a scanner for the given input and parse the prolog.
     * @param input the source to read
     * @param rootDelimElem the metadata for the root of the file
     * @return true to continue parsing at the root element, false to ignore
     * the rest of the file
     * @throws IOException oops
     * @throws SAXException oops
     */

    private boolean parseProlog( Source input, FlatElemNode rootDelimElem )  throws IOException, SAXException {
        // Without a root element or an initiator stop list there is nothing to parse. Returning
        // false skips the main parse, but endDocument is still called.
        if ( rootDelimElem == null || rootDelimElem._stopListInitiator == null ) {
            return false;
        }
        _scanner = new FlatSaxScanner(input, _config);

        _multiLevelDelegate = new SaxMultiLevelDelegate( this );

        // A root initiator must be present at the start of the input; a look-ahead is used so that
        // nothing is consumed before the element is started.
        if ( rootDelimElem._initiator != null ) {
            if ( ! lookAheadMatchInitiator( rootDelimElem )) {
                throw readException("FlatSaxReader.InitiatorNotMatched",
                        rootDelimElem._identifyingPath, 800, rootDelimElem._initiator);
            }
        }

        StopList sl = rootDelimElem._stopListInitiator;
        // Only stop entries not tied to an element are checked here. A type-2 entry triggers the
        // end-of-file test, and the first one found ends the loop.
        for ( int i = 0, len = sl.length(); i < len; i++ ) {
            StopElem stoppedElem = sl._list.get( i );
            if ( stoppedElem._delimElem != null ) {
                continue;
            }
            if ( stoppedElem._type == 2 ) {
                if ( _scanner.checkEof() ) {
                    // A start and end for the root are emitted so that the document still contains
                    // a balanced root element when the input is empty.
                    _multiLevelDelegate.startAndPush( rootDelimElem ); // Avoid unmatched end event
                    _multiLevelDelegate.endAndPop( rootDelimElem );
                    // Now at end-of-file
                    return false;
                } else {
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Does a depth-first, outside-in parse of the data, reporting start and
     * end element events to the content handler.
     *
     * @param rootDelimElem the outer-most element to start parse
     */

    private void parse( FlatElemNode rootDelimElem )
        throws IOException, SAXException
    {
        FlatElemNode targetElem = rootDelimElem;
        StopElem stoppedElem = null;
        // The stack in the delegate drives the loop: each pass starts targetElem, reads its text,
        // and ends whatever element stopped it, and the loop exits once the stack empties after an
        // end.
        do {
            _multiLevelDelegate.startAndPush( targetElem );
            StopList sl = targetElem._stopListInitiator;
            if ( sl.length() > 0 ) {
                // Scan for the stop list as specified for either "initiator" or
                // "begin parsing at this, ignoring content before".
                stoppedElem = sl.checkForStop( this, 0, _scanner.get(), this );
                // Group containers must be introduced by one of their stop-list entries; finding
                // none is an error rather than an empty group.
                if ( stoppedElem == null && targetElem._groupContainer) {
                    throw readException("FlatSaxReader.InitiatorNotMatched",
                        targetElem._identifyingPath, 800,
                        sl.toString());
                }
                // When the stop belongs to a different element, parsing moves on to that element
                // instead of terminating the current one. Group containers stay open because the
                // new element is nested in them.
                if ( stoppedElem != null && targetElem != stoppedElem._delimElem ) {
                    // Stopped at another element: read the current element's text,
                    // then continue the parse at the element that stopped it.
                    getElemText( targetElem );
                    if ( ! targetElem._groupContainer ) {
                        _multiLevelDelegate.endAndPop( stoppedElem._delimElem );
                    }
                    targetElem = stoppedElem._delimElem;
                    continue;
                }
            }
            stoppedElem = getElemText(targetElem);
            // Every element must end by matching some terminator stop entry; a null return means
            // the input matched none of them.
            if ( stoppedElem == null ) {
                throw readException("FlatSaxReader.TermNothingSatisfies",
                    targetElem._identifyingPath, 817,
                    mismatchErrorString( targetElem._stopListTerminator ));
            }

            // Now process the termination code for this element.

            sl = targetElem._stopListTerminator;
            // The element that stopped the read is the one that gets ended, which may be an
            // ancestor rather than targetElem itself, and it also becomes the next target.
            targetElem = stoppedElem._delimElem;
            _multiLevelDelegate.endAndPop( targetElem );
            if ( _multiLevelDelegate.isStackEmpty() ) {
                break;
            }
        } while ( true );
    }

    @Override
    public void endDocument(  )
        throws SAXException {
            // The scanner is null when parseProlog returned before creating it, so there is
            // nothing to close.
            if(_scanner != null) {
                try {
                    _scanner.close();
                } catch (IOException e) {
                    throw new SAXException(e);
                }
            }
        super.endDocument();
    }

    // ======== Delegation from _multiLevelDelegate ========

    /**
     * Callback from the multi-level delegate to process the contents of a data item.
     * Character data is read up to the maximum length of the element, or until
     * a stop code is found.
     * <p>
     * Note that there are two kinds of stops: the set processed inside
     * the loop (while reading characters) and after the loop (once the
     * maximum length has been read).
     *
     * @return the stopped element, or null if no stop was found
     */

    private StopElem getElemText( FlatElemNode delimElem )
        throws CharStreamException, SAXException
    {
        if ( _log.isDebugEnabled() ) {
            _log.debug(new StringBuilder().append("getElemText: ").append(delimElem.toString()).toString());
        }
        StopList sl = delimElem._stopListTerminator;
        FlatElemNodeExecutionTime dex = getExecutionTimeElem(delimElem);
        int stopListFlags = 0;
        final long saveOffset = getLongOffset();

        if ( delimElem._offsetExprAsText != null ) {
            _scanner.get().setOffset( evalOffset( delimElem ));
        }

        int maxLength = delimElem._maxSize;
        if ( maxLength != -1 ) {
            // Subtract what this element has already consumed in earlier passes, so a repeated
            // call cannot read past _maxSize; a negative remainder is clamped to zero so the
            // element reads nothing more. For example, with a _maxSize of 10 and 4 characters
            // already counted, only 6 remain.
            maxLength -= dex._currentSize; // Adjust max length by what was already read for this element
            if ( maxLength < 0 ) {
                maxLength = 0;
            }
        }
        if ( delimElem._lengthExprAsText != null ) {
            // A length expression takes precedence over both _maxSize and the already-read
            // adjustment above; its value is used as it is, without clamping.
            maxLength = evalLength( delimElem );
        }

        // Reading happens only when there is room left and the element has a data type, unless
        // nested content must be read regardless; otherwise only the stop list is checked, in the
        // else branch.
        if(maxLength != 0 && delimElem._dataType != 0 || delimElem._readNestedOtherRep) {
            int startLine = getLineNumber();
            int startCol = getColumnNumber();
            long startOffset = getLongOffset();
            // The offset is recorded only when reading actually moved the scanner, for example
            // after an offset expression or a column skip; doStartElem has already stored an
            // offset for operands.
            if (startOffset != saveOffset && delimElem._isOperand) {
                _operandOffsets.put(delimElem._avroLoc, startOffset);
            }
            boolean reportElem = reportElem( delimElem, dex ); // Report elem => include chars in buffer
            int minElemSize = delimElem._minSize;
            // For binary input, the fixed byte count of the data type overrides the configured
            // minimum size and, when no maximum is set, also serves as the maximum; a count of -1
            // means the type has no fixed size, and the configured sizes are kept.
            if ( reportElem && isBinary()) {
                int checkSize = CommonTypes.getByteCount( delimElem._dataType ); // Binary size override
                if ( checkSize != -1 ) {
                    minElemSize = checkSize;
                    if ( maxLength == -1 ) {
                        maxLength = minElemSize;
                    }
                }
            }
            boolean mayTerminateEarly = delimElem._mayTerminateEarly;
            StopElem stoppedElem = null;
            _scanner.get().resetText();
            int begin = _scanner.getLength();

            // A maxLength of -1 means the element is unbounded, so only a stop or end-of-file ends
            // the read.
            while ( _scanner.getLength() < maxLength || maxLength == -1) {
                boolean lookForStop = true;
                // Until the minimum size has been read, stops are ignored, because stop characters
                // may be part of the data. Elements that may terminate early instead ask the
                // scanner whether the early terminator list could apply here.
                if ( minElemSize > 0 ) {
                    if ( (minElemSize - _scanner.getLength()) > 0) {
                        if (mayTerminateEarly) {
                            lookForStop = _scanner.shouldLookForStop(sl._earlyTerminator);
                        } else {
                            lookForStop = false;
                        }
                    }
                }
                if ( lookForStop ) {
                    // Flags 1 and 2 are set only for the check inside the loop; the check after
                    // the loop passes the plain flags.
                    stoppedElem = sl.checkForStop( this, stopListFlags | 1 | 2, _scanner.get(), this );
                    if ( stoppedElem != null ) {
                        break;
                    }

                    // When the element's own terminator appears but no stop-list entry matched it,
                    // the input cannot be parsed past that point, so this is reported as an error
                    // rather than read as data.
                    if (delimElem._terminator != null
                        && _scanner.lookAheadMatch(delimElem._terminator, delimElem._release, 3, 0)
                        ) {
                        throw readException("FlatSaxReader.NoMatchPastTerminator",
                            delimElem._identifyingPath, 815);
                    }
                }
                try {
                    // Consumes one character into the scanner buffer; end-of-file in the middle of
                    // an element is always an error, and the error reports the element's starting
                    // position.
                    _scanner.matchNotEof(delimElem);
                } catch ( MismatchedCharException e ) {
                    eofMismatchError( e, startLine, startCol, startOffset, delimElem );
                }
            }
            if ( reportElem ) {
                int len = _scanner.getLength();
                String saxValue = convert(delimElem, _scanner.getBuffer(), begin, len);
                // begin is reset to 0 after the conversion and is not read again before the method
                // returns.
                begin = 0;
                _contentHandler.characters( saxValue.toCharArray(), 0, saxValue.length()   );
                _log.debug(new StringBuilder().append("characters: [")
                    .append(saxValue).append("], length=")
                    .append(saxValue.length()).toString());
                if ( delimElem._isOperand ) {
                    _operandValues.put( delimElem._avroLoc, saxValue );
                }
            }

            // If we didn't get a stop code inside the loop, we stopped as a result of
            // hitting maxLength; check for a stop now.

            if ( maxLength != -1 && stoppedElem == null ) {
                // A bounded read that ended because maxLength was reached has not yet looked for a
                // stop; this catches a terminator or end-of-file that immediately follows the
                // field.
                stoppedElem = sl.checkForStop( this, stopListFlags, _scanner.get(), this ); // Check for EOF
            }
            // Every element on the stack, including this one, is credited with the characters just
            // read, so enclosing elements' _maxSize limits take nested content into account.
            updateAncestorActualSize( _scanner.getLength() );
            return stoppedElem;
        } else {
            // Nothing to read for this element; just check for a stop.

            return sl.checkForStop( this, 0, _scanner.get(), this ); // Check for EOF
        }
    }

    /**
     * Update the currentSize of all elements on the delegate's stack.
     *
     * @param size number of characters to add to the actual size of all
     * enclosing fields processed thus far
     */

    private void updateAncestorActualSize( int size ) {

        Stack<FlatElemNode> stack = _multiLevelDelegate.getStack();
        int len = stack.size();
        for ( int i = 0; i < len; i++ ) {
            FlatElemNode delimElem = stack.get( i );
            final FlatElemNodeExecutionTime dex = getExecutionTimeElem(delimElem);
            dex._currentSize += size;
        }
    }

    /**
     * Is this element to be reported?
     *
     * @param delimElem the element to check
     * @param dex modified state of the given element
     * @return true if the data is to be reported, false if the data is to be discarded
     */
    private boolean reportElem( FlatElemNode delimElem, FlatElemNodeExecutionTime dex ) {
        if ( _skippingRow ) {
            return false;
        }
        if ( ! delimElem._reportElem ) {
            return false;
        }
        // Row skipping counts from the first iteration of the row loop. For example, with
        // getNumRowsSkip() of 2, rows with loop counts 1 and 2 are hidden and row 3 is reported.
        if ( delimElem._rowElem  &&  _config.getNumRowsSkip() > 0  ) {
            if ( dex._currentLoopCount <= _config.getNumRowsSkip() ) {
                if ( _log.isDebugEnabled() ) {
                    _log.debug(new StringBuilder().append("Skipping row: ")
                    .append(dex._currentLoopCount).toString());
                }

                return false;
            }
        }
        return true;
    }

    /**
     * Compare the incoming text to the element's initiator for a match.
     *
     * @param delimElem the element to be checked
     * @return true if the initiator matches, false if not
     * @throws SAXException oh no
     */
    private boolean lookAheadMatchInitiator( FlatElemNode delimElem )
        throws SAXException
    {
        try {
            return _scanner.lookAheadMatch(delimElem._initiator, delimElem._release, 3, 0);
        } catch ( CharStreamException e ) {
            throw readException("FlatSaxReader.InitiatorNotMatched",
                delimElem._identifyingPath, 810, e, delimElem._initiator);
        }
    }

    public boolean isBigEndian() {
        return _config.getByteOrder().equals(ByteOrder.BIG_ENDIAN);
    }

    /**
     * Verify the element begins with the initiator text. Evaluates the
     * element's utility expression, if any.
     * Handles the column property by skipping to the proper position on
     * the line, and skips the configured start offset.
     *
     * @param delimElem the element being processed
     * @throws IOException oops
     * @throws SAXException oops
     */

    @Override
    public void doStartElem( FlatElemNode delimElem )
        throws IOException, SAXException
    {
        final FlatElemNodeExecutionTime dex = getExecutionTimeElem(delimElem);
        final int startLine = getLineNumber();
        final int startCol = getColumnNumber();
        final long startOffset = getLongOffset();
        evalUtilExpression(delimElem);
        // The column skip and the start offset are applied before the loop count is updated and
        // before the start event, so the skipped characters never reach the content handler.
        if ( delimElem._column > 0 ) {
            try {
                if ( _log.isDebugEnabled() ) {
                    _log.debug(new StringBuilder().append("doStartElem: consuming until column: ")
                    .append(delimElem._column).toString());
                }
                _scanner.consumeUntilColumn(delimElem._column);
            } catch (CharStreamException e) {
                throw readException("FlatSaxReader.ColumnNotFound",
                    delimElem._identifyingPath, 814);
            }
        }
        if ( delimElem._startOffset > 0 ) {
            if ( _log.isDebugEnabled() ) {
                _log.debug(new StringBuilder().append("doStartElem: consuming start offset: ")
                .append(delimElem._startOffset).toString());
            }
            for (int i = 0; i < delimElem._startOffset; i++) {
                try {
                    _scanner.matchNotEof(delimElem);
                } catch ( MismatchedCharException e ) {
                    eofMismatchError( e, startLine, startCol, startOffset, delimElem );
                }
            }
        }
        // doEndElem sets _prevCurrentElem to the element just ended, and this method clears it at
        // the end; so a match here means the same element has started again immediately, which is
        // another iteration of a loop.
        if ( _prevCurrentElem == delimElem ) {
            dex._currentLoopCount++;
            if ( _log.isDebugEnabled() ) {
                _log.debug(new StringBuilder().append("doStartElem: loop continuing: ")
                    .append(dex._currentLoopCount).toString());
            }
        } else {
            // At the beginning of a loop
            dex._currentLoopCount = 1;
        }
        // Size is tracked per occurrence, so each iteration starts from zero.
        dex._currentSize = 0;
        boolean reportElem = reportElem( delimElem, dex );
        // Exceeding the maximum occurrence count is an error rather than a stopping point; -1
        // means no limit.
        if ( delimElem._occurMaxTimes != -1
            && dex._currentLoopCount > delimElem._occurMaxTimes ) {
            if ( _log.isDebugEnabled() ) {
                _log.debug(new StringBuilder().append("doStartElem: ")
                .append(delimElem.toString())
                .append(" loop stopped hit max occurs: ")
                .append(delimElem._occurMaxTimes).toString());
            }
            throw readException("FlatSaxReader.MaxOccursExceeded",
                delimElem._identifyingPath, 811,
                Integer.toString(dex._currentLoopCount),
                Integer.toString(delimElem._occurMaxTimes));
        }

        if ( reportElem ) {
            if ( delimElem._namespaceUri == null ) {
                startElement( delimElem._elemLocalName, delimElem._qualifierIndex,
                    delimElem._positionWithinParent   );
            } else {
                startElement(
                    delimElem._namespaceUri,
                    delimElem._elemLocalName,
                    delimElem._qName,
                    new AttributesImpl(),
                    delimElem._qualifierIndex,
                    delimElem._positionWithinParent
                    );
            }
            _log.debug(new StringBuilder().append("startElement: ").append(delimElem).toString());
            // The included initiator text is emitted from its original form rather than from the
            // form used for matching, and it counts toward both this element's size and its
            // ancestors' sizes.
            if ( delimElem._initiator != null && delimElem._includeInitiator ) {
                char[] init = delimElem._origInitiator.toCharArray();
                _contentHandler.characters( init, 0, init.length );
                updateAncestorActualSize( init.length );
                dex._currentSize += init.length;
            }
        } else {
            if ( delimElem._rowElem ) {
                // Once a row element is not reported, every element inside it is suppressed until
                // doEndElem for that row clears the flag.
                _skippingRow = true;
            }
        }

        // Whether the initiator counts as part of the operand decides whether its offset is taken
        // before or after the initiator is consumed.
        if ( delimElem._isOperand && delimElem._includeInitiator ) {
            _operandOffsets.put( delimElem._avroLoc, getLongOffset() );
        }

        if ( delimElem._initiator != null ) {
            try {
                _scanner.match(delimElem, delimElem._initiator);
            } catch ( MismatchedCharException e ) {
                addMismatchError(delimElem, e, true);
            }
            if ( _log.isDebugEnabled() ) {
                _log.debug(new StringBuilder().append("doStartElem: match (consume) init: ")
                .append( delimElem.toString())
                .append(": '")
                .append(delimElem._initiator)
                .append("'").toString());
            }
        }

        if ( delimElem._isOperand && ! delimElem._includeInitiator ) {
            _operandOffsets.put( delimElem._avroLoc, getLongOffset());
        }
        // Cleared so that any element ended and started again afterwards, such as a nested child,
        // is not mistaken for a loop iteration of this element.
        _prevCurrentElem = null;
    }

    /**
     * Verify the element ends with the terminator text (if including the terminator).
     *
     * @param delimElem the element being processed
     * @throws IOException oops
     * @throws SAXException oops
     */

    @Override
    public void doEndElem( FlatElemNode delimElem )
        throws IOException, SAXException
    {
        final FlatElemNodeExecutionTime dex = getExecutionTimeElem(delimElem);
        // The report decision is made before _skippingRow may be cleared below, so the row that
        // set the flag also ends without an event.
        boolean reportElem = reportElem( delimElem, dex ); // Report elem => include chars in buffer
        if ( delimElem._terminator != null ) {
            try {
                // The terminator is always consumed here, whether or not the element is reported;
                // a mismatch always throws.
                _scanner.match(delimElem, delimElem._terminator);
            } catch ( MismatchedCharException e) {
                addMismatchError(delimElem, e, false);
            }
            if ( reportElem  ) {
                if ( delimElem._includeTerminator) {
                    char[] term = delimElem._origTerminator.toCharArray();
                    _contentHandler.characters( term, 0, term.length );
                    updateAncestorActualSize( term.length );
                    dex._currentSize += term.length;
                }
            }
            if ( _log.isDebugEnabled() ) {
                _log.debug(new StringBuilder().append("doEndElem: match (consume) term: ")
                .append(delimElem.toString())
                .append(": '")
                .append( StopListPrintUtils.escapeForPrint(delimElem._terminator))
                .append("'").toString());
            }
        }

        if ( reportElem ) {
            if ( delimElem._namespaceUri== null ) {
                endElement( delimElem._elemLocalName );
            } else {
                endElement(
                    delimElem._namespaceUri,
                    delimElem._elemLocalName,
                    delimElem._qName
                    );
            }
            _log.debug(new StringBuilder().append("endElement: ").append(delimElem).toString());
        } else {
            if ( delimElem._rowElem ) {
                _skippingRow = false; // Allow the next row to be processed
            }
        }

        // Once the override loop count is reached, reset the loop count and
        // the override to the default

        if (dex._overrideLoopCount != -1 && dex._currentLoopCount >= dex._overrideLoopCount) {
            dex._currentLoopCount = 0;
            dex._overrideLoopCount = -1;
        }
        // Remembered so that the next doStartElem can tell a repeat of the same element from the
        // start of a new loop.
        _prevCurrentElem = delimElem;
    }

    /**
     * Get the state information for the runtime aspects of this
     * document element. The state is created on demand. Everyone that
     * references the same element gets the same object.
     *
     * @param delimElem the element
     * @return the state information for the element
     */

    @Override
    public FlatElemNodeExecutionTime getExecutionTimeElem(FlatElemNode delimElem) {
        // There is one state object per node identity for the lifetime of this reader, so loop
        // counts and sizes persist across parse passes.
        FlatElemNodeExecutionTime de =  _executionElemMap.get(delimElem);
        if ( de == null ) {
            de = new FlatElemNodeExecutionTime();
            _executionElemMap.put(delimElem, de);
        }
        return de;
    }

    /**
     * Convert the characters read by the scanner for the given element
     * to the String value to report. Binary data, and binary or base64 typed
     * elements, go through the binary conversion; everything else through the
     * character conversion.
     *
     * @param delimElem the element being read
     * @param inchars the input characters
     * @param begin the start offset of the data
     * @param len the number of chars to convert
     * @return the converted value
     * @throws FlatSaxReaderException if the conversion fails
     */

    private String convert( FlatElemNode delimElem, char[] inchars, int begin, int len )
        throws FlatSaxReaderException
    {
        String saxValue = null;
        // Data types 22 and 3 are always converted as binary, even in text files.
        if ( isBinary() || delimElem._dataType == 22 || delimElem._dataType == 3  ) {
            // The binary path always converts from index 0 of the scanner buffer and ignores
            // begin; getElemText resets the text before reading, so the data starts at the
            // beginning of the buffer.
            saxValue = binaryConvert( delimElem, _scanner.getBuffer(), len );
        } else {
            saxValue = charConvert( delimElem, _scanner.getBuffer(), begin, len );
        }
        return saxValue;
    }

    /**
     * Handle the conversion of binary and EBCDIC data to the format
     * expected by the rest of the processing components.
     *
     * @param delimElem element containing the data
     * @param inchars the input characters to convert
     * @param inlen the number of input characters
     * @return the converted value
     * @throws FlatSaxReaderException if the conversion fails
     */

    private String binaryConvert(FlatElemNode delimElem, char[] inchars, int inlen)
        throws FlatSaxReaderException
    {
        int outlen = -1;
        char[] outChars = null;
        switch ( delimElem._dataType ) {
        case 23:
        case 30:
        case 31:
        case 32:
            try {
                // Dates, with data types 23 and 30 to 32, use strict conversion here, and a
                // failure is an error; the text path in charConvert is lenient instead.
                outlen = _dateConverter.convert(true, inchars, 0, inlen, delimElem._minSize, delimElem._maxSize,
                    delimElem._dataType, delimElem._dataFormat, delimElem._elemString, _config.getEncodingOrDefault());
            } catch (ConversionException e) {
                throw readException("FlatSaxReader.FieldConversionError",
                    delimElem._identifyingPath, e.getErrorCode(), e.getValue(),
                    Integer.toString(e.getDataType()),
                    Integer.toString(e.getDataFormat()));
            }
            outChars = _dateConverter.getOutputBuffer();
            break;
        default:
            try {
                outlen = _binaryConverter.convert(true, inchars, 0, inlen, delimElem._minSize,
                    delimElem._dataType, delimElem._dataFormat, delimElem._elemString, _config.getEncodingOrDefault(),
                    isBigEndian(), !isBinary(),
                    ! _config.isBinaryEncodeDecimals(), delimElem._decimalPositions);
                outChars = _binaryConverter.getOutputBuffer();
            } catch (ConversionException e) {
                throw readException("FlatSaxReader.FieldConversionError",
                    delimElem._identifyingPath, e.getErrorCode(), e.getValue(),
                    Integer.toString(e.getDataType()),
                    Integer.toString(e.getDataFormat()));
            }
        }
        return new String ( outChars, 0, outlen );
    }

    /**
     * Handle the conversion of character-oriented data. Date and time values
     * are converted leniently; if that conversion fails, the input is
     * returned unchanged. Other types are returned unchanged.
     *
     * @param delimElem element being parsed
     * @param inchars the input characters
     * @param begin the start offset in the char[] of the data to process
     * @param len the number of chars starting at begin to process
     * @return the converted value
     * @throws FlatSaxReaderException declared for conversion errors
     */

    private String charConvert(FlatElemNode delimElem, char[] inchars, int begin, int len)
        throws FlatSaxReaderException {
        int outlen = len;
        char[] outChars = inchars;
        switch ( delimElem._dataType ) {
        case 23:
        case 30:
        case 31:
        case 32:
            try {
                outlen = _dateConverter.convertLenient(true, inchars, begin, len,
                    delimElem._minSize, delimElem._maxSize,
                    delimElem._dataType, delimElem._dataFormat, delimElem._elemString, _config.getEncodingOrDefault() );
            } catch ( ConversionException e) {
                outlen = -1;
            }
            // A result of zero or less, including the -1 set after an exception, keeps the raw
            // input, so a malformed date is passed through as it is instead of failing the parse.
            if ( outlen > 0 ) {
                outChars = _dateConverter.getOutputBuffer();
            } else {
                outlen = len;   // Conversion failed: keep the input as is
            }
            break;
        }
        return new String( outChars, 0, outlen );
    }

    /**
     * Is the data being read binary (or EBCDIC) or should the data be interpreted
     * as text?
     * @return true for binary data, false for text data
     */

    public boolean isBinary() {
        return _config.isBinaryPhysicalEncoding();
    }

    /**
     * Format an error message to explain to the user that a mismatch occurred.
     *
     * @param stopList the stop list that nothing in the input satisfied
     * @return The error message
     */
    private String mismatchErrorString( StopList stopList )
    {
        String errorMsg;
        try {
            char found = _scanner.get().LARaw( 1 /* one times further */ );
            // The look-ahead character is truncated to one byte and decoded in the file's encoding
            // for display; the message also shows its hexadecimal value.
            String foundData = StopListPrintUtils.escapeForPrint( new String(new byte[] { (byte) found }, _config.getEncodingOrDefault() ));
            String listStr = StopListPrintUtils.listToString( stopList._list );
            String foundStr = Integer.toString( found, 16 /* radix, base-16 */ );
            errorMsg = stopList.length() > 1
                ? Messages.getMessage("FlatSaxReader_MismatchErrorMulti", foundData, foundStr, listStr)
                : Messages.getMessage("FlatSaxReader_MismatchErrorSingle", foundData, foundStr, listStr);
        } catch (CharStreamException e) {
            throw new RuntimeException( e );
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException( e );
        }
        return errorMsg;
    }

    private void eofMismatchError( MismatchedCharException e,
        int startLine, int startCol, long startOffset, FlatElemNode delimElem )
    throws FlatSaxReaderException
    {
        throw readException("FlatSaxReader.UnexpectedEndOfFile",
            delimElem._identifyingPath, 802 );
    }

    /**
     * Report a mismatch between expected and actual characters in the file.
     * There are two styles of these depending on which initiator or terminator mismatched.
     *
     * @param delimElem the element that was being parsed when the mismatch occurred
     * @param e the scanner exception
     * @param initiator true if the mismatch occurred in the initiator, false if in the terminator
     * @throws FlatSaxReaderException in all cases
     */
    protected void addMismatchError( FlatElemNode delimElem, MismatchedCharException e, boolean initiator )
        throws FlatSaxReaderException
    {
        if ( initiator ) {
            throw readException("FlatSaxReader.InitiatorNotMatching",
                delimElem._identifyingPath, 800, delimElem._initiator );
        } else {
            throw readException("FlatSaxReader.TerminatorNotMatching",
                delimElem._identifyingPath, 801, delimElem._terminator );
        }
    }

    /**
     * The reader itself is passed as the Locator, so the exception carries the current line,
     * column and offset.
     */
    private FlatSaxReaderException readException( String msgId, String identifyingPath, int errorNum, String...args) {
        return new FlatSaxReaderException( msgId, this, identifyingPath, errorNum, args );
    }

    private FlatSaxReaderException readException( String msgId, String identifyingPath, int errorNum, Exception e, String...args ) {
        return new FlatSaxReaderException( msgId, this, e, identifyingPath, errorNum, args );
    }

    //=== FlatExprInterpreter  methods

    @Override
    public int evalLoopCount( FlatElemNode delimElem ) throws FlatSaxReaderException {
        try {
            return evaluateAsInteger(this, delimElem._avroLoc, delimElem._loopCountExprAsText,
                    SchemaExpressionConstants.ExpressionProperty.LOOP_COUNT);
        } catch (ReaderExprException e) {
            throw readException("FlatSaxReader.InvalidLoopCountExprValue",
                delimElem._identifyingPath, 820,
                e, delimElem._loopCountExprAsText, e.getMessage() );
        }
    }

    @Override
    public int evalOffset( FlatElemNode delimElem ) throws FlatSaxReaderException {
        try {
            return evaluateAsInteger(this, delimElem._avroLoc, delimElem._offsetExprAsText,
                    SchemaExpressionConstants.ExpressionProperty.OFFSET);
        } catch (ReaderExprException e) {
            throw readException("FlatSaxReader.InvalidOffsetExprValue",
                delimElem._identifyingPath, 820,
                e, delimElem._offsetExprAsText, e.getMessage() );
        }
    }

    @Override
    public int evalLength( FlatElemNode delimElem ) throws FlatSaxReaderException {
        try {
            return evaluateAsInteger(this, delimElem._avroLoc, delimElem._lengthExprAsText,
                    SchemaExpressionConstants.ExpressionProperty.LENGTH);
        } catch (ReaderExprException e) {
            throw readException("FlatSaxReader.InvalidLengthExprValue",
                delimElem._identifyingPath, 820,
                e, delimElem._lengthExprAsText, e.getMessage() );
        }
    }

    @Override
    public boolean evalIsPresent( FlatElemNode delimElem ) throws FlatSaxReaderException {
        try {
            return evaluateAsBoolean(this, delimElem._avroLoc, delimElem._isPresentExprAsText,
                    SchemaExpressionConstants.ExpressionProperty.IS_PRESENT);
        } catch (ReaderExprException e) {
            throw readException("FlatSaxReader.InvalidIsPresentExprValue",
                delimElem._identifyingPath, 819,
                e, delimElem._isPresentExprAsText, e.getMessage() );
        }
    }

    @Override
    public void evalUtilExpression( FlatElemNode delimElem ) throws FlatSaxReaderException {
        if ( delimElem._utilExprAsText == null ) {
            return;
        }
        try {
            evaluate(this, delimElem._avroLoc, delimElem._utilExprAsText,
                    SchemaExpressionConstants.ExpressionProperty.UTIL);
        } catch (ReaderExprException e) {
            throw readException("FlatSaxReader.InvalidUtilExprValue",
                delimElem._identifyingPath, 820,
                e, delimElem._utilExprAsText, e.getMessage() );
        }
        return;
    }

    @Override
    public Map<String,Object> getVariableValues() {
        return getExprInterpreter().getVariableValues();
    }

    @Override
    public void setVariableValues( Map<String,Object> variables ) {
        getExprInterpreter().setVariableValues(variables);
    }

    @Override
    public Map<String,Object> getOperandValues() {
        return _operandValues;
    }

    @Override
    public Map<String,Object> getOperandOffsets() {
        return _operandOffsets;
    }

    @Override
    public void recordValue( FlatElemNode delimElem, char[] text, int start, int length ) throws FlatSaxReaderException {
        // The value is stored after conversion, as in getElemText, so expressions see converted
        // values rather than raw input; a later value for the same location replaces an earlier
        // one.
        String saxValue = convert(delimElem, text, start,
            length);
        _operandValues.put( delimElem._avroLoc, saxValue );
    }

    // ========== Locator methods ==========

    /**
     * Return the current public ID.
     *
     * @return the current public ID.
     * @see org.xml.sax.Locator#getPublicId()
     */
    @Override
    public String getPublicId() {
        // The Locator methods answer null or -1 before parse() has created the scanner.
        return _scanner == null ? null : _scanner.getPublicId();
    }

    /**
     * Return the current system ID of the file being parsed.
     *
     * @return the current system ID.
     * @see org.xml.sax.Locator#getSystemId()
     */
    @Override
    public String getSystemId() {
        return _scanner == null ? null : _scanner.getSystemId();
    }

    /**
     * Return the current line number in the file being parsed.
     *
     * @return the current line number
     * @see org.xml.sax.Locator#getLineNumber()
     */
    @Override
    public int getLineNumber() {
        return _scanner == null ? -1 : _scanner.getLineNumber();
    }

    /**
     * Return the current column number in the file being parsed.
     *
     * @return the current column number
     * @see org.xml.sax.Locator#getColumnNumber()
     */
    @Override
    public int getColumnNumber() {
        return _scanner == null ? -1 : _scanner.getColumnNumber();
    }

    public long getLongOffset() {
        return _scanner == null ? -1L : _scanner.getOffset();
    }

}
