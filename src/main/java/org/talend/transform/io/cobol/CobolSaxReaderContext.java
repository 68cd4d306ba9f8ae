/*
 * Holds the per-read state of the COBOL SAX reader: pending record start names, operand values for
 * expressions, the Avro and COBOL location paths, the last conversion error and the first
 * primitive field. A root context reads from the real stream and emits to the real events
 * producer. A child context wraps its parent's stream and producer and starts from a copy of the
 * parent's state. The child is then either committed, which emits its buffered events, forwards
 * its warnings and copies its state back to the parent, or reset, which restores the parent's
 * state and resets its stream and producer.
 */
package org.talend.transform.io.cobol;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroLocationBuilder;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.cobol.CobolConverter;
import org.talend.transform.cobol.ConversionErrorListener;
import org.talend.transform.io.ExprReaderContext;
import org.xml.sax.SAXException;

/**
 * Cobol context object passed to expressions and used internally by SAX reader
 */
public class CobolSaxReaderContext implements ExprReaderContext {

    /**
     * Null for a root context; a child copies its state from this parent on creation and on reset,
     * and writes its state back into it on commit.
     */
    private final CobolSaxReaderContext _parentContext;

    /**
     * Record start element names not yet emitted, kept in push order so drainRecordStartQueue
     * emits the outermost first and endRecord can drop the innermost one still pending.
     */
    private Stack<String> _recordStartQueue;
    /**
     * Operand values keyed by the Avro location string current when each was stored; a later value
     * at the same location replaces the earlier one.
     */
    private Map<String, Object> _operandValues;
    private AvroLocationBuilder _avroLocationBuilder;
    private CobolLocationBuilder _cobolLocationBuilder;
    private String _convertErrorMsg;
    /**
     * Warnings buffered by a child context until commit; a root context forwards warnings at once,
     * so its list stays empty.
     */
    private List<CobolSaxReaderWarning> _convertWarnings;

    private BytesStream _sourceReader;

    private EventsProducer _eventsProducer;

    private Schema.Field _firstPrimitiveField;

    private final CobolConverter _converter;

    /**
     * Creates a root context
     *
     */
    public CobolSaxReaderContext(BytesStream sourceReader, EventsProducer events, CobolSaxReader cobolSaxReader) {
        init();
        _sourceReader = sourceReader;
        _eventsProducer = events;
        _parentContext = null;
        // Conversion errors are only recorded in _convertErrorMsg, while warnings go straight to
        // the reader with the Avro and COBOL locations current when the warning is raised.
        ConversionErrorListener conversionErrorListener = new CobolSaxReaderConversionErrorListener(m -> _convertErrorMsg = m,
                m -> cobolSaxReader.notifyWarning(getWarning(m)));
        _converter = new CobolConverter(cobolSaxReader.getConfig(), conversionErrorListener);
    }

    /**
     * Creates a child context from a parent context
     */
    public CobolSaxReaderContext(CobolSaxReaderContext parent, CobolSaxReader cobolSaxReader) {
        // The child reads and emits through wrappers around the parent's stream and producer, so
        // its reads and events can be dropped by reset or passed on by commit.
        _sourceReader = new CachedBytesStream(parent.getSourceReader());
        _eventsProducer = new CachedEventsProducer(parent.getEventsProducer());
        _parentContext = parent;
        // Unlike the root, warnings are held in _convertWarnings and reach the reader only when
        // commit runs.
        ConversionErrorListener conversionErrorListener = new CobolSaxReaderConversionErrorListener(m -> _convertErrorMsg = m,
                (m) -> _convertWarnings.add(getWarning(m)));
        _converter = new CobolConverter(cobolSaxReader.getConfig(), conversionErrorListener);
        // copyFrom also runs init, which creates the warning list the listener above adds to, so
        // it must run before any conversion.
        copyFrom(_parentContext);
    }

    private CobolSaxReaderWarning getWarning(String msg) {
        return new CobolSaxReaderWarning(msg, getAvroLocation(), getCobolLocation());
    }

    /**
     * Resets context
     */
    public void reset() {
        // Restores the state last copied from the parent, dropping all changes since; on a root
        // context the null parent leaves every field empty.
        copyFrom(_parentContext);
        _sourceReader.reset();
        _eventsProducer.reset();
    }

    /**
     * Commit the context up in the parental chain
     */
    public void commit(CobolSaxReader cobolSaxReader) throws SAXException {
        // Buffered events are emitted before warnings are forwarded, then the state is copied into
        // the parent; this requires a child context, since a root context's parent is null.
        _eventsProducer.emit();
        _convertWarnings.forEach(w -> cobolSaxReader.notifyWarning(w));
        _convertWarnings.clear();
        _parentContext.copyFrom(this);
    }

    private void init() {
        _recordStartQueue = new Stack<>();
        _operandValues = new LinkedHashMap<>();
        _avroLocationBuilder = new AvroLocationBuilder();
        _cobolLocationBuilder = new CobolLocationBuilder();
        _convertErrorMsg = null;
        _convertWarnings = new ArrayList<>();
        _firstPrimitiveField = null;
    }

    public void copyFrom(CobolSaxReaderContext other) {
        // init runs first, so the copy replaces the current state rather than merging with it;
        // _convertWarnings is not copied and starts empty.
        init();
        if (other == null) {
            return;
        }
        _recordStartQueue.addAll(other.getRecordStartQueue());
        _operandValues.putAll(other.getOperandValues());
        _avroLocationBuilder.addAll(other.getAvroLocationBuilder());
        _cobolLocationBuilder.addAll(other.getCobolLocationBuilder());
        _convertErrorMsg = other.getConvertErrorMsg();
        _firstPrimitiveField = other.getFirstPrimitiveField();
    }

    public Stack<String> getRecordStartQueue() {
        return _recordStartQueue;
    }

    public String getConvertErrorMsg() {
        return _convertErrorMsg;
    }

    public void setConvertErrorMsg(String convertErrorMsg) {
        this._convertErrorMsg = convertErrorMsg;
    }

    @Override
    public Map<String, Object> getOperandValues() {
        return _operandValues;
    }

    @Override
    public Map<String, Object> getOperandOffsets() {
        // Offsets are not tracked here; expressions always get the shared empty map.
        return EMPTY_CACHE;
    }

    private AvroLocationBuilder getAvroLocationBuilder() {
        return _avroLocationBuilder;
    }

    private CobolLocationBuilder getCobolLocationBuilder() {
        return _cobolLocationBuilder;
    }

    public String getAvroLocation() {
        return _avroLocationBuilder.toString();
    }

    public String getCobolLocation() {
        return _cobolLocationBuilder.toString();
    }

    public BytesStream getSourceReader() {
        return _sourceReader;
    }

    public EventsProducer getEventsProducer() {
        return _eventsProducer;
    }

    public boolean isEof() {
        return _sourceReader.isEof();
    }

    public void startRootLocation(Schema schema) {
        _avroLocationBuilder.startRoot(schema.getName());
        _cobolLocationBuilder.startRoot(AvroSchemaUtils.getOriginalName(schema));
    }

    public void endRootLocation() {
        _avroLocationBuilder.endRoot();
        _cobolLocationBuilder.endRoot();
    }

    public void startFieldLocation(Schema.Field field) {
        _avroLocationBuilder.startField(field.name());
        _cobolLocationBuilder.startField(field.name(), AvroSchemaUtils.getOriginalName(field));
    }

    public void endFieldLocation() {
        _avroLocationBuilder.endField();
        _cobolLocationBuilder.endField();
    }

    public void startAlternativeLocation(Schema altschema, int alternativeIndex) {
        _avroLocationBuilder.startAlternative(alternativeIndex);
        _cobolLocationBuilder.startAlternative(AvroSchemaUtils.getOriginalName(altschema));
    }

    public void endAlternativeLocation() {
        _avroLocationBuilder.endAlternative();
        _cobolLocationBuilder.endAlternative();
    }

    public void storeOperandValue(Object saxValue) {
        // The key is the full Avro location of the field currently open, as built by the start and
        // end location calls.
        _operandValues.put(_avroLocationBuilder.get(), saxValue);
    }

    public Object getOperandValue(String objectLocation) {
        return _operandValues.get(objectLocation);
    }

    public CobolConverter getConverter() {
        return _converter;
    }

    public Schema.Field getFirstPrimitiveField() {
        return _firstPrimitiveField;
    }

    public void setFirstPrimitiveField(Schema.Field firstPrimitiveField) {
        this._firstPrimitiveField = firstPrimitiveField;
    }

    public void startRecord(String recordSaxName) {
        _recordStartQueue.add(recordSaxName);
    }

    public void drainRecordStartQueue(long offset) throws SAXException {
        // A Stack iterates from bottom to top, so pending records start outermost first, all at
        // the same offset.
        for (String ev : _recordStartQueue) {
            _eventsProducer.startElement(ev, offset);
        }
        _recordStartQueue.clear();
    }

    public void endRecord(String recordSaxName) throws SAXException {
        // An empty queue means this record's start was already emitted, so its end is emitted at
        // the current byte count. Otherwise its start is still pending, and both start and end are
        // dropped. Example: startRecord A, startRecord B, then endRecord B pops B, and a later
        // drain emits only A.
        if (_recordStartQueue.isEmpty()) {
            long offset = getSourceReader().getBytesRead();
            _eventsProducer.endElement(recordSaxName, offset);
        } else {
            _recordStartQueue.pop();
        }
    }
}
