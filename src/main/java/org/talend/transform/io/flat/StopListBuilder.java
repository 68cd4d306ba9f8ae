package org.talend.transform.io.flat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Computes the stop lists of an element tree and prints them.
 * <p>
 * The terminator list of an element holds every way the input may go on once its text is read: its terminator, then
 * what follows it (a further occurrence of an array, the next siblings up to the first one that must be there, else
 * the end of its parent and what follows that, up to the end of the input after the root). The initiator list of a
 * group holds the children it may start with. A pattern joins the terminators of the elements that end with the
 * column, offset and initiator of the element entered, and of its first descendants when it has no initiator, so
 * that the look-ahead tells the ways apart. End-of-input entries are checked first, then longer patterns before
 * shorter ones.
 */
public class StopListBuilder {

    private final FlatConfiguration _config;

    private final List<FlatElemBuilderError> _errors;

    /** What may follow each element once it has ended (its terminator read). */
    private final Map<FlatElemNode, List<StopElem>> _afterEnd = new HashMap<>();

    StopListBuilder(FlatConfiguration config, List<FlatElemBuilderError> errors) {
        _config = config;
        _errors = errors;
    }

    /**
     * Sets the initiator and terminator stop lists of every element of the tree.
     */
    void build(FlatElemNode root) {
        // Terminator lists must be built first, because the initiator list of a group that may be
        // empty copies the group's own terminator list.
        buildTerminatorLists(root);
        buildInitiatorLists(root);
    }

    private void buildTerminatorLists(FlatElemNode elem) {
        boolean leaf = !elem._groupContainer;
        // a release character of a leaf with its own terminator is handled by the reader's check of that terminator
        StopList sl = new StopList(elem, leaf && elem._terminator == null ? elem._release : null, true);
        for (StopElem stopElem : afterEnd(elem)) {
            // The element's own terminator goes before each way on, since every way on starts only
            // after it.
            sl._list.add(stopElem.withPrefix(elem._terminator, StopElem.TYPE_TERMINATOR));
        }
        finish(elem, sl);
        if (leaf) {
            // Only leaves get an early terminator. For a group it stays null, so its checks are
            // made everywhere.
            sl._earlyTerminator = elem._terminator;
        }
        elem._stopListTerminator = sl;
        for (int i = 0; i < elem.getChildCount(); i++) {
            buildTerminatorLists(elem.getChildAt(i));
        }
    }

    private void buildInitiatorLists(FlatElemNode elem) {
        StopList sl = new StopList(elem, null, false);
        if (elem._groupContainer) {
            for (int i = 0; i < elem.getChildCount(); i++) {
                FlatElemNode child = elem.getChildAt(i);
                // Empty ways are allowed here, because starting a group once cannot loop.
                for (StopElem stopElem : entering(child, null, true)) {
                    sl._list.add(stopElem.withDelimElem(child, StopElem.TYPE_INITIATOR));
                }
                // In a sequence, only the children up to and including the first required one can
                // start the group. In a choice, any child can.
                if (elem._groupType != FlatElemNode.GROUP_CHOICE && !isOptional(child)) {
                    break;
                }
            }
            if (mayBeEmpty(elem)) {
                // the group ends at once: the reader goes on with the group's own terminator list
                for (StopElem stopElem : elem._stopListTerminator._list) {
                    sl._list.add(stopElem.withDelimElem(elem, StopElem.TYPE_INITIATOR));
                }
                if (elem.getParent() == null) {
                    // an empty input gives an empty root
                    sl._list.add(new StopElem(null, StopElem.TYPE_EOF, null, null, null));
                }
            }
            // Only group initiator lists are sorted and checked. A leaf keeps an empty initiator
            // list.
            finish(elem, sl);
        }
        elem._stopListInitiator = sl;
        for (int i = 0; i < elem.getChildCount(); i++) {
            buildInitiatorLists(elem.getChildAt(i));
        }
    }

    /**
     * The ways on after the element has ended, patterns starting after its terminator.
     */
    private List<StopElem> afterEnd(FlatElemNode elem) {
        List<StopElem> after = _afterEnd.get(elem);
        if (after != null) {
            return after;
        }
        after = new ArrayList<>();
        FlatElemNode parent = elem.getParent();
        if (parent == null) {
            // After the root, only end of input may follow.
            after.add(new StopElem(elem, StopElem.TYPE_EOF, null, null, null));
        } else {
            // an array may go on with a further occurrence even past its maximum, which the reader reports
            if (elem._canIterNotRoot || elem._occurMaxTimes != 1 || elem.hasLoopCountExpr()) {
                // Empty ways are left out here: a further occurrence that reads nothing would
                // repeat forever.
                for (StopElem stopElem : entering(elem, elem, false)) {
                    after.add(stopElem.withDelimElem(elem, StopElem.TYPE_TERMINATOR));
                }
            }
            boolean parentEnds = true;
            // After one alternative of a choice no sibling follows, so the parent ends.
            if (parent._groupType != FlatElemNode.GROUP_CHOICE) {
                for (int i = parent.getIndex(elem) + 1; i < parent.getChildCount(); i++) {
                    FlatElemNode sibling = parent.getChildAt(i);
                    for (StopElem stopElem : entering(sibling, null, true)) {
                        after.add(stopElem.withDelimElem(sibling, StopElem.TYPE_TERMINATOR));
                    }
                    // A required sibling must come next, so neither later siblings nor the
                    // parent's end can follow directly.
                    if (!isOptional(sibling)) {
                        parentEnds = false;
                        break;
                    }
                }
            }
            // Every later sibling may be absent, so the parent may end here. The parent's
            // terminator is put before what follows the parent.
            if (parentEnds) {
                for (StopElem stopElem : afterEnd(parent)) {
                    after.add(stopElem.withPrefix(parent._terminator, StopElem.TYPE_TERMINATOR));
                }
            }
        }
        // The recursion on the parent stops at the root, which has no parent.
        _afterEnd.put(elem, after);
        return after;
    }

    /**
     * The patterns that start the element (its delimElem is set by the caller). A group without initiator is
     * looked into: its first children tell it apart. Unless allowEmpty, a way through which the element would hold
     * nothing and read nothing is left out (entering it again that way would never end).
     */
    private List<StopElem> entering(FlatElemNode elem, FlatElemNode repeatElem, boolean allowEmpty) {
        List<StopElem> result = new ArrayList<>();
        // For example, column 5 and initiator "H" give "\c{5}H". Both are null for an element with
        // neither.
        String start = concat(positionPattern(elem), elem._initiator);
        List<FlatElemNode> conditions = new ArrayList<>();
        // Expressions on the element make every way into it conditional, including ways through
        // its children.
        if (elem.hasIsPresentExpr() || elem.hasLoopCountExpr()) {
            conditions.add(elem);
        }
        // A leaf, or a group with an initiator of its own, is told apart by its own start only.
        if (!elem._groupContainer || elem._initiator != null) {
            result.add(new StopElem(elem, StopElem.TYPE_INITIATOR, start, conditions, repeatElem));
            return result;
        }
        for (int i = 0; i < elem.getChildCount(); i++) {
            FlatElemNode child = elem.getChildAt(i);
            // Once the group has a position pattern, a child way that reads nothing still reads
            // that position, so it is allowed.
            for (StopElem stopElem : entering(child, null, allowEmpty || start != null)) {
                List<FlatElemNode> childConditions = new ArrayList<>(conditions);
                childConditions.addAll(stopElem._conditionElems);
                // For example, a group at column 1 with a first child initiator "X" gives
                // "\c{1}X".
                result.add(new StopElem(elem, StopElem.TYPE_INITIATOR, concat(start, stopElem._pattern), childConditions,
                        repeatElem));
            }
            if (elem._groupType != FlatElemNode.GROUP_CHOICE && !isOptional(child)) {
                break;
            }
        }
        // The group entered and ended at once: its start followed by its terminator, which is null
        // if it has neither.
        String emptyPattern = concat(start, elem._terminator);
        // Unless allowEmpty is set, this way is kept only when it still has a pattern to read.
        if (mayBeEmpty(elem) && (allowEmpty || emptyPattern != null)) {
            result.add(new StopElem(elem, StopElem.TYPE_INITIATOR, emptyPattern, conditions, repeatElem));
        }
        return result;
    }

    /**
     * The column and offset an element starts at, as scanner pattern escapes.
     */
    private static String positionPattern(FlatElemNode elem) {
        String pattern = null;
        // Zero or less means no position. For example, column 3 with offset 2 gives "\c{3}\s{2}".
        if (elem._column > 0) {
            pattern = "\\c{" + elem._column + "}"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (elem._startOffset > 0) {
            pattern = concat(pattern, "\\s{" + elem._startOffset + "}"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return pattern;
    }

    /**
     * Whether a group may hold nothing: every child of a sequence may be absent, or one alternative of a choice may.
     */
    private static boolean mayBeEmpty(FlatElemNode group) {
        boolean choice = group._groupType == FlatElemNode.GROUP_CHOICE;
        for (int i = 0; i < group.getChildCount(); i++) {
            boolean optional = isOptional(group.getChildAt(i));
            if (choice && optional) {
                return true;
            }
            if (!choice && !optional) {
                return false;
            }
        }
        // A sequence whose every child is optional, including one with no children, may be empty.
        // A choice with no children may also be empty.
        return !choice || group.getChildCount() == 0;
    }

    /**
     * Whether the element may be absent where it stands.
     */
    private static boolean isOptional(FlatElemNode elem) {
        // A presence or loop count expression counts as optional, since the expression may rule
        // the element out.
        return elem._occurMinTimes == 0 || elem.hasIsPresentExpr() || elem.hasLoopCountExpr();
    }

    /**
     * Orders the list (end of input first, then longer patterns first, else schema order) and reports two ways with
     * the same pattern to different elements that no expression tells apart.
     */
    private void finish(FlatElemNode elem, StopList sl) {
        // List.sort is stable, so patterns of equal length keep the order they were added in. A
        // null pattern counts as length 0 and comes after every non-EOF pattern.
        sl._list.sort((a, b) -> {
            int eofA = a._type == StopElem.TYPE_EOF ? 0 : 1;
            int eofB = b._type == StopElem.TYPE_EOF ? 0 : 1;
            if (eofA != eofB) {
                return eofA - eofB;
            }
            return length(b._pattern) - length(a._pattern);
        });
        // With this setting the list is still sorted, but ambiguities are not reported.
        if (_config.isIgnoreAmbiguousInitTerms()) {
            return;
        }
        for (int i = 0; i < sl._list.size(); i++) {
            StopElem a = sl._list.get(i);
            for (int j = i + 1; j < sl._list.size(); j++) {
                StopElem b = sl._list.get(j);
                // Only the first ambiguity found in a list is reported.
                if (isChoice(elem, sl, a) && isChoice(elem, sl, b) && a._delimElem != b._delimElem && a._type == b._type
                        && equal(a._pattern, b._pattern)) {
                    String text = Messages.getMessage("FlatElemBuilder.AmbiguousStop", elem._identifyingPath, //$NON-NLS-1$
                            a._delimElem._identifyingPath, b._delimElem._identifyingPath,
                            a._pattern == null ? "" : StopListPrintUtils.escapeForPrint(a._pattern)); //$NON-NLS-1$
                    _errors.add(new FlatElemBuilderError(text));
                    return;
                }
            }
        }
    }

    /**
     * Whether the entry is one the input must choose by itself: it goes to an element and no expression decides it.
     * In an initiator list, the group's own end (it holds nothing) is only the way left when no child starts.
     */
    private static boolean isChoice(FlatElemNode elem, StopList sl, StopElem stopElem) {
        return stopElem._delimElem != null && !stopElem.isConditional() && (sl._terminatorList || stopElem._delimElem != elem);
    }

    private static int length(String s) {
        return s == null ? 0 : s.length();
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Null stands for an empty pattern. The result is null only when both parts are null.
     */
    static String concat(String a, String b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return a + b;
    }

    /**
     * Appends the stop lists of the element and of its descendants, one element after the other.
     */
    public static void traceStopListsString(StringBuffer sb, FlatElemNode elem) {
        // Elements are printed depth first, each line after its parent's lines.
        sb.append(elem._identifyingPath).append('\n');
        if (elem._stopListInitiator != null && elem._stopListInitiator.length() > 0) {
            sb.append("  initiator: ").append(elem._stopListInitiator).append('\n'); //$NON-NLS-1$
        }
        if (elem._stopListTerminator != null) {
            sb.append("  terminator: ").append(elem._stopListTerminator).append('\n'); //$NON-NLS-1$
        }
        for (int i = 0; i < elem.getChildCount(); i++) {
            traceStopListsString(sb, elem.getChildAt(i));
        }
    }
}
