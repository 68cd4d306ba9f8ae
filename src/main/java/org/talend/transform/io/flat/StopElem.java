package org.talend.transform.io.flat;

import java.util.Collections;
import java.util.List;

/**
 * One way the input may go on at a point of the parse: a pattern to look ahead for (the terminators of the
 * elements that end there, then the column, offset and initiators of the elements that start), and the element the
 * parse goes to when it matches.
 */
public class StopElem {

    /** Enters an element from its parent, at the start of the parent. */
    public static final int TYPE_INITIATOR = 1;

    /** The pattern must be followed by the end of the input. */
    public static final int TYPE_EOF = 2;

    /** Ends the element being read and goes on at the next one. */
    public static final int TYPE_TERMINATOR = 3;

    /**
     * The element to go to: the open elements that do not contain it are ended, then it is started. For an end of
     * input it is the root, which ends everything. Null for the prolog's empty-input entry.
     */
    public final FlatElemNode _delimElem;

    public final int _type;

    /** The look-ahead pattern as the scanner matches it; null matches anywhere. */
    public final String _pattern;

    /** Elements this stop enters whose is-present or loop count expression decides if it can be taken. */
    final List<FlatElemNode> _conditionElems;

    /** The element this stop enters again for a further occurrence, or null. */
    final FlatElemNode _repeatElem;

    StopElem(FlatElemNode delimElem, int type, String pattern, List<FlatElemNode> conditionElems, FlatElemNode repeatElem) {
        _delimElem = delimElem;
        _type = type;
        _pattern = pattern;
        // Never null afterwards, so the checks below need no null test.
        _conditionElems = conditionElems == null ? Collections.<FlatElemNode>emptyList() : conditionElems;
        _repeatElem = repeatElem;
    }

    StopElem withDelimElem(FlatElemNode delimElem, int type) {
        // An end-of-input stop stays one when retargeted or prefixed; the given type applies only
        // to the other stops.
        return new StopElem(delimElem, _type == TYPE_EOF ? TYPE_EOF : type, _pattern, _conditionElems, _repeatElem);
    }

    StopElem withPrefix(String prefix, int type) {
        // The prefix is matched before this pattern, as the terminators of ending elements come
        // before what follows them.
        return new StopElem(_delimElem, _type == TYPE_EOF ? TYPE_EOF : type, StopListBuilder.concat(prefix, _pattern),
                _conditionElems, _repeatElem);
    }

    boolean isConditional() {
        return !_conditionElems.isEmpty();
    }

    /**
     * Whether the expressions of the entered elements allow this stop: an element with an is-present expression must
     * be present, and one with a loop count expression must still have occurrences to go.
     */
    boolean conditionsHold(FlatElemContext context, FlatExprInterpreter interpreter) throws FlatSaxReaderException {
        // Every element must allow the stop; the first refusal returns at once, leaving the later
        // expressions unevaluated.
        for (FlatElemNode elem : _conditionElems) {
            if (elem.hasLoopCountExpr()) {
                FlatElemNodeExecutionTime dex = context.getExecutionTimeElem(elem);
                if (elem == _repeatElem) {
                    // -1 marks the count as not yet evaluated, so further occurrences reuse the
                    // first value instead of evaluating again.
                    if (dex._overrideLoopCount == -1) {
                        dex._overrideLoopCount = interpreter.evalLoopCount(elem);
                    }
                    // With a count of 3 the stop is refused once the current count reaches 3.
                    if (dex._currentLoopCount >= dex._overrideLoopCount) {
                        return false;
                    }
                } else {
                    int loopCount = interpreter.evalLoopCount(elem);
                    // A count of zero or less means no occurrence, so the element cannot be
                    // entered.
                    if (loopCount <= 0) {
                        return false;
                    }
                    // Kept for the repeat check above. It stays set even when a later element
                    // refuses this stop.
                    dex._overrideLoopCount = loopCount;
                }
            }
            if (elem.hasIsPresentExpr() && !interpreter.evalIsPresent(elem)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(_pattern == null ? "<any>" : "'" + StopListPrintUtils.escapeForPrint(_pattern) + "'"); //$NON-NLS-1$
        if (_type == TYPE_EOF) {
            sb.append("<EOF>"); //$NON-NLS-1$
        }
        sb.append(" -> ").append(_delimElem == null ? "<end>" : _delimElem.toString()); //$NON-NLS-1$ //$NON-NLS-2$
        if (_repeatElem != null) {
            sb.append(" (again)"); //$NON-NLS-1$
        }
        return sb.toString();
    }
}
