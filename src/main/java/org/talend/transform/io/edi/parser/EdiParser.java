package org.talend.transform.io.edi.parser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.talend.transform.io.edi.EdiConfiguration;
import org.talend.transform.io.edi.EdiSaxReader;
import org.talend.transform.io.edi.Messages;
import org.talend.transform.io.edi.MutableEdiDelimiters;
import org.talend.transform.io.edi.edifact.EdifactConfiguration;
import org.talend.transform.io.edi.model.EdiCompositeElement;
import org.talend.transform.io.edi.model.EdiElement;
import org.talend.transform.io.edi.model.EdiLoop;
import org.talend.transform.io.edi.model.EdiModel;
import org.talend.transform.io.edi.model.EdiSegment;
import org.talend.transform.io.edi.model.EdiSimpleElement;

/**
 * Reads X12 or EDIFACT text segment by segment and matches each segment against the model of the
 * configuration, calling the reader back for the loops, segments and elements it matches. The
 * delimiters are those of the configuration until an X12 ISA segment or an EDIFACT UNA segment
 * gives others. Its own location is the start of the current segment.
 */
public class EdiParser extends EdiLocatorImpl {

    /**
     * Matched only in X12 input; a tag of these three letters then makes its fourth character the
     * element separator.
     */
    private static final String ISA = "ISA"; //$NON-NLS-1$

    /**
     * Matched only in EDIFACT input; a UNA segment is read by readUna, not by the separator loop.
     */
    private static final String UNA = "UNA"; //$NON-NLS-1$

    /** The elements of an ISA segment; the component separator ends the last one. */
    private static final int ISA_ELEMENTS = 16;

    /**
     * ISA11 sits at index 11 because the tag is element 0 of the list.
     */
    private static final int ISA_REPETITION_SEPARATOR = 11;

    private static final int UNEXPECTED_SEGMENT = 602;

    private final EdiConfiguration _config;

    private final boolean _edifact;

    private char _segmentTerminator;

    private char _elementSeparator;

    private char _componentSeparator;

    private char _repetitionSeparator;

    /** 0 for X12, which has none. */
    private char _releaseChar;

    private char _decimalPoint = '.';

    private Reader _reader;

    private long _nextOffset;

    private long _nextLine;

    private long _nextColumn;

    private EdiSaxReader _handler;

    private EdiParsedSegment _parsedSegment;

    /** The open loops, the main loop first. */
    private final List<Frame> _frames = new ArrayList<>();

    private boolean _mainLoopStarted;

    /** An open loop, with the child matched last and how often it occurred in a row. */
    private static class Frame {

        final EdiLoop _loop;

        int _index = -1;

        int _count;

        Frame(EdiLoop loop) {
            _loop = loop;
        }
    }

    public EdiParser(EdiConfiguration config) {
        _config = config;
        _edifact = config instanceof EdifactConfiguration;
        _segmentTerminator = config.getSegmentTerminator();
        if (_edifact) {
            EdifactConfiguration edifactConfig = (EdifactConfiguration) config;
            _elementSeparator = edifactConfig.getElementSeparator();
            _componentSeparator = edifactConfig.getComponentSeparator();
            _repetitionSeparator = edifactConfig.getRepetitionSeparator();
            _releaseChar = edifactConfig.getReleaseChar();
            _decimalPoint = edifactConfig.getDecimalPoint();
        } else {
            // X12 configurations are cast here, so they must implement MutableEdiDelimiters; the
            // release character stays 0 and the decimal point '.'.
            MutableEdiDelimiters<?> delimiters = (MutableEdiDelimiters<?>) config;
            _elementSeparator = delimiters.getElementSeparator();
            _componentSeparator = delimiters.getComponentSeparator();
            _repetitionSeparator = delimiters.getRepetitionSeparator();
        }
    }

    /**
     * Parses the whole text. At the end the locator is left at the end of the text, so an offset
     * above zero there tells that input was read.
     */
    public void parse(Reader reader, EdiSaxReader handler, EdiLocator locator) throws IOException {
        _reader = reader;
        _handler = handler;
        setSystemId(locator.getSystemId());
        setPublicId(locator.getPublicId());
        _nextOffset = 0;
        _nextLine = 1;
        _nextColumn = 1;
        // The main loop frame is always the first entry; match searches it last and close ends it
        // last.
        _frames.clear();
        _frames.add(new Frame(_config.getLoop()));
        // The main loop is started only when a segment first matches, so input with no match gives
        // no loop events at all.
        _mainLoopStarted = false;

        for (EdiParsedSegment segment = readSegment(); segment != null; segment = readSegment()) {
            _parsedSegment = segment;
            match(segment);
        }

        // The closing endLoop events report the end of the text, and then the caller's locator
        // gets it too.
        setLocation(this);
        if (_mainLoopStarted) {
            // Loops are ended innermost first, mirroring the order they were started.
            for (int i = _frames.size() - 1; i >= 0; i--) {
                _handler.endLoop(_frames.remove(i)._loop);
            }
        }
        setLocation(locator);
    }

    private void setLocation(EdiLocator locator) {
        locator.setOffset(_nextOffset);
        locator.setLongLine(_nextLine);
        locator.setLongColumn(_nextColumn);
    }

    public EdiParsedSegment getParsedSegment() {
        return _parsedSegment;
    }

    /**
     * The index of an element in a segment (1 for the first after the tag) from its sequence
     * number: X12 numbers 1, 2, 3, EDIFACT 10, 20, 30.
     */
    public int sequenceIdToIndex(int sequenceId) {
        // Integer division: EDIFACT 10 gives 1 and 20 gives 2; X12 numbers are used as they are.
        return _edifact ? sequenceId / 10 : sequenceId;
    }

    // ---------------------------------------------------------------- matching

    /**
     * A segment matches the first child with its tag (a loop by its first segment) from the child
     * matched last of the innermost open loop, then of each enclosing loop, as long as the child
     * may occur once more. Loops left behind are ended.
     */
    private void match(EdiParsedSegment parsed) {
        String tag = parsed.getTag();
        for (int depth = _frames.size() - 1; depth >= 0; depth--) {
            Frame frame = _frames.get(depth);
            List<EdiModel> children = frame._loop.getChildren();
            // A new frame has index -1, so its search starts at the first child; otherwise earlier
            // children are never matched again in this frame.
            for (int j = Math.max(frame._index, 0); j < children.size(); j++) {
                EdiModel child = children.get(j);
                if (!tag.equals(firstTag(child))
                        || (j == frame._index && child.getMaxOccurs() >= 0 && frame._count >= child.getMaxOccurs())) {
                    continue;
                }
                // Nothing has matched yet, so only the main frame is open and depth is 0 here.
                if (!_mainLoopStarted) {
                    _handler.startLoop(frame._loop);
                    _mainLoopStarted = true;
                }
                // Deeper loops are ended before the new segment is started, so events nest
                // properly.
                while (_frames.size() - 1 > depth) {
                    _handler.endLoop(_frames.remove(_frames.size() - 1)._loop);
                }
                // A repeat of the same child adds to its count; any other child starts a new run
                // at 1.
                frame._count = j == frame._index ? frame._count + 1 : 1;
                frame._index = j;
                enter(child, parsed);
                return;
            }
        }
        // An EDIFACT UNA segment only gives the delimiters unless the model holds it
        if (_edifact && UNA.equals(tag)) {
            return;
        }
        // The locator passed is the parser, which stands at the start of the offending segment.
        _handler.error(Messages.getMessage("EdiParser.UnexpectedSegment", tag), //$NON-NLS-1$
                _frames.get(_frames.size() - 1)._loop.getIdentifyingPath(), UNEXPECTED_SEGMENT, this);
    }

    private static String firstTag(EdiModel model) {
        if (model instanceof EdiSegment) {
            return ((EdiSegment) model).getTag();
        }
        List<EdiModel> children = ((EdiLoop) model).getChildren();
        // An empty loop has no first tag and, because tag.equals(null) is false, is never matched.
        return children.isEmpty() ? null : firstTag(children.get(0));
    }

    /** Starts the loops that lead to the first segment of the model, then the segment. */
    private void enter(EdiModel model, EdiParsedSegment parsed) {
        while (model instanceof EdiLoop) {
            EdiLoop loop = (EdiLoop) model;
            _handler.startLoop(loop);
            Frame frame = new Frame(loop);
            // The loop is entered through its first child, so that child is already matched once.
            frame._index = 0;
            frame._count = 1;
            _frames.add(frame);
            // Only loops reached through firstTag get here, so each has a first child down to a
            // segment.
            model = loop.getChildren().get(0);
        }
        EdiSegment segment = (EdiSegment) model;
        _handler.startSegment(segment);
        List<EdiElement> elements = segment.getElements();
        for (int i = 0; i < elements.size(); i++) {
            EdiElement element = elements.get(i);
            // Without a sequence number the position is used; index 0 is the tag, hence i + 1.
            String text = parsed.getElement(element.getSequenceNo() > 0 ? sequenceIdToIndex(element.getSequenceNo()) : i + 1);
            // Absent and empty elements produce no events at all.
            if (text == null || text.isEmpty()) {
                continue;
            }
            // An element that cannot repeat is not split, so a repetition separator inside it
            // stays as text.
            List<String> repetitions = element.getMaxOccurs() == 1 ? Collections.singletonList(text)
                    : parsed.getRepetitions(text);
            for (String repetition : repetitions) {
                if (element instanceof EdiCompositeElement) {
                    composite((EdiCompositeElement) element, repetition, parsed);
                } else {
                    // Unescaping happens after splitting, so escaped separators are not split on.
                    simple((EdiSimpleElement) element, parsed.unescape(repetition));
                }
            }
        }
        _handler.endSegment(segment);
    }

    private void composite(EdiCompositeElement composite, String text, EdiParsedSegment parsed) {
        List<String> parts = parsed.getComponents(text);
        List<EdiSimpleElement> components = composite.getComponents();
        String[] values = new String[components.size()];
        boolean empty = true;
        for (int k = 0; k < values.length; k++) {
            int sequenceNo = components.get(k).getSequenceNo();
            // Component indexes start at 0, hence the minus one; an index outside the parts makes
            // the component absent.
            int index = sequenceNo > 0 ? sequenceIdToIndex(sequenceNo) - 1 : k;
            values[k] = index >= 0 && index < parts.size() ? value(components.get(k), parsed.unescape(parts.get(index)))
                    : null;
            empty &= values[k] == null;
        }
        // A composite whose components are all empty or absent produces no events.
        if (empty) {
            return;
        }
        _handler.startCompositeElement(composite);
        for (int k = 0; k < values.length; k++) {
            if (values[k] != null) {
                emit(components.get(k), values[k]);
            }
        }
        _handler.endCompositeElement(composite);
    }

    private void simple(EdiSimpleElement element, String text) {
        String value = value(element, text);
        if (value != null) {
            emit(element, value);
        }
    }

    private void emit(EdiSimpleElement element, String value) {
        _handler.startSimpleElement(element);
        _handler.setSimpleElementValue(element, value);
        _handler.endSimpleElement(element);
    }

    /**
     * The value of an element: trimmed when the configuration asks, with the decimal point of
     * EDIFACT numbers turned into '.'; null when empty.
     */
    private String value(EdiSimpleElement element, String text) {
        String value = _config.isTrimInput() ? text.trim() : text;
        if (value.isEmpty()) {
            return null;
        }
        // Example: with ',' as the decimal point, numeric "12,5" becomes "12.5".
        return _edifact && element.isNumeric() ? value.replace(_decimalPoint, '.') : value;
    }

    // ---------------------------------------------------------------- tokenizing

    private int read() throws IOException {
        int c = _reader.read();
        if (c == -1) {
            return c;
        }
        // Offsets count chars read; only '\n' starts a new line, so '\r' takes a column.
        _nextOffset++;
        if (c == '\n') {
            _nextLine++;
            _nextColumn = 1;
        } else {
            _nextColumn++;
        }
        return c;
    }

    /**
     * The next segment, null at the end of the text. Line ends between segments are skipped. An
     * X12 ISA segment sets the element separator (its 4th character), the repetition separator
     * (ISA11 when it is no letter or digit), the component separator (ISA16) and the segment
     * terminator (the character after ISA16); an EDIFACT UNA segment gives the component and
     * element separators, the decimal point, the release character, the repetition separator
     * (unless blank) and the segment terminator.
     */
    private EdiParsedSegment readSegment() throws IOException {
        int c;
        do {
            // The location is taken before each read, so it ends at the first character of the
            // segment, not at a skipped line end.
            setLocation(this);
            c = read();
        } while ((c == '\r' || c == '\n') && c != _elementSeparator);
        if (c == -1) {
            return null;
        }
        List<String> elements = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        boolean isa = false;
        while (c != -1) {
            // c is the fourth character, not yet appended. For ISA it becomes the element
            // separator, and the branch below then ends the tag element with it.
            if (elements.isEmpty() && text.length() == 3) {
                if (!_edifact && ISA.contentEquals(text)) {
                    isa = true;
                    _elementSeparator = (char) c;
                } else if (_edifact && UNA.contentEquals(text)) {
                    return readUna(elements, text, c);
                }
            }
            // The test on 0 keeps a NUL in X12 input from being taken as a release. Both the
            // release and the next character stay in the text so later splitting still sees the
            // escape.
            if (c == _releaseChar && _releaseChar != 0) {
                text.append((char) c);
                c = read();
                if (c == -1) {
                    break;
                }
                text.append((char) c);
            } else if (c == _elementSeparator) {
                elements.add(text.toString());
                text.setLength(0);
                // Sixteen entries are the tag and ISA01 to ISA15. The next character is therefore
                // ISA16, the component separator, whatever it is.
                if (isa && elements.size() == ISA_ELEMENTS) {
                    readIsaEnd(elements, text);
                    break;
                }
            } else if (c == _segmentTerminator) {
                break;
            } else {
                text.append((char) c);
            }
            c = read();
        }
        // This also adds the last element; after an ISA it is ISA16.
        elements.add(text.toString());
        return new EdiParsedSegment(elements, _componentSeparator, _repetitionSeparator, _releaseChar);
    }

    private void readIsaEnd(List<String> elements, StringBuilder text) throws IOException {
        String repetition = elements.get(ISA_REPETITION_SEPARATOR);
        if (repetition.length() == 1 && !Character.isLetterOrDigit(repetition.charAt(0))) {
            _repetitionSeparator = repetition.charAt(0);
        }
        int c = read();
        if (c != -1) {
            _componentSeparator = (char) c;
            // Appended so that ISA16 holds the component separator as its value.
            text.append((char) c);
            c = read();
            if (c != -1) {
                // The character right after ISA16 becomes the terminator, so any character can
                // serve. It ends the segment without being added to it.
                _segmentTerminator = (char) c;
            }
        }
    }

    private EdiParsedSegment readUna(List<String> elements, StringBuilder text, int first) throws IOException {
        elements.add(text.toString());
        // The six service characters are the one already read plus the five after it: component,
        // element, decimal, release, repetition and terminator.
        StringBuilder advice = new StringBuilder().append((char) first);
        for (int i = 1; i < 6; i++) {
            int c = read();
            if (c == -1) {
                break;
            }
            advice.append((char) c);
        }
        // A UNA cut short by the end of the text leaves every delimiter unchanged.
        if (advice.length() == 6) {
            _componentSeparator = advice.charAt(0);
            _elementSeparator = advice.charAt(1);
            _decimalPoint = advice.charAt(2);
            _releaseChar = advice.charAt(3);
            // A blank repetition position keeps the current repetition separator.
            if (advice.charAt(4) != ' ') {
                _repetitionSeparator = advice.charAt(4);
            }
            _segmentTerminator = advice.charAt(5);
        }
        // The terminator is not part of the element, and the segment ends here without scanning
        // for it.
        elements.add(advice.substring(0, Math.min(5, advice.length())));
        return new EdiParsedSegment(elements, _componentSeparator, _repetitionSeparator, _releaseChar);
    }
}
