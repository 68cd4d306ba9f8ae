package org.talend.transform.io.flat;

import java.util.ArrayList;
import java.util.List;

import org.talend.transform.io.flat.antlr.CharScanner;
import org.talend.transform.io.flat.antlr.CharStreamException;

/**
 * The ordered ways the input may go on at one point of the parse: after the start of a group (its initiator list)
 * or while and after the text of an element is read (its terminator list). Checking only looks ahead; nothing is
 * consumed, except a release character standing before a pattern.
 */
public class StopList {

    /** Flag: the check is made while the text of the element is read, so a stop that needs no input is not taken. */
    public static final int FLAG_READING = 1;

    /** Flag: a column in a pattern must already be reached, the scanner does not skip to it. */
    public static final int FLAG_NO_SKIP_TO_COLUMN = 2;

    /**
     * Entries are tried in this order and the first match wins, so the builder's sort decides
     * which of two matching ways is taken.
     */
    public final List<StopElem> _list = new ArrayList<>();

    /**
     * What may end an element early, before its minimum size is read: checks are made only where the input starts
     * with it (always when null).
     */
    public String _earlyTerminator;

    /** The element whose list this is. */
    final FlatElemNode _ownerElem;

    /** The release character escaping the patterns, for the text of a leaf that has no terminator of its own. */
    final String _release;

    /** Whether the entries are the ends of the owner, seen while its text is read. */
    final boolean _terminatorList;

    StopList(FlatElemNode ownerElem, String release, boolean terminatorList) {
        _ownerElem = ownerElem;
        _release = release;
        _terminatorList = terminatorList;
    }

    public int length() {
        return _list.size();
    }

    /**
     * Returns the first entry whose pattern matches the input ahead and whose expressions allow it, or null.
     */
    public StopElem checkForStop(FlatElemContext context, int flags, CharScanner scanner, FlatExprInterpreter interpreter)
            throws CharStreamException, FlatSaxReaderException {
        // The owner's value is recorded at most once per check, just before the first conditional
        // entry whose pattern matched.
        boolean valueRecorded = false;
        for (StopElem stopElem : _list) {
            // An entry that goes to no element is never returned.
            if (stopElem._delimElem == null) {
                continue;
            }
            // While reading, an entry with no pattern would match at once and end the text before
            // any character. End-of-input entries are still checked.
            if ((flags & FLAG_READING) != 0 && stopElem._pattern == null && stopElem._type != StopElem.TYPE_EOF) {
                continue;
            }
            // This only looks ahead. The exception is a release character standing before the
            // pattern: it is consumed and the entry does not match.
            if (!scanner.lookAheadMatch(stopElem._pattern, _release, stopElem._type == StopElem.TYPE_EOF,
                    (flags & FLAG_NO_SKIP_TO_COLUMN) == 0)) {
                continue;
            }
            if (stopElem.isConditional()) {
                // the expressions may read the value of the element ending here
                if (!valueRecorded && _terminatorList && _ownerElem._isOperand && _ownerElem._dataType != 0) {
                    interpreter.recordValue(_ownerElem, scanner.getBuffer(), 0, scanner.getBufferLength());
                    valueRecorded = true;
                }
                if (!stopElem.conditionsHold(context, interpreter)) {
                    continue;
                }
            }
            // Reached only when the pattern matched and, for a conditional entry, its expressions
            // hold.
            return stopElem;
        }
        return null;
    }

    @Override
    public String toString() {
        return StopListPrintUtils.listToString(_list);
    }
}
