package org.talend.transform.io.flat;

import java.io.IOException;
import java.util.Stack;

import org.xml.sax.SAXException;

/**
 * Keeps the stack of open elements. Starting an element also starts the ancestors between the top of the stack and
 * it; ending towards an element closes every open element that does not contain it.
 */
public class SaxMultiLevelDelegate {

    private final SaxMultiLevelEvents _events;

    private final Stack<FlatElemNode> _stack = new Stack<>();

    public SaxMultiLevelDelegate(SaxMultiLevelEvents events) {
        _events = events;
    }

    /**
     * Starts the element, after the ancestors not open yet (outermost first). The top of the stack must be an
     * ancestor of the element, or the stack empty.
     */
    public void startAndPush(FlatElemNode elem) throws IOException, SAXException {
        FlatElemNode top = _stack.isEmpty() ? null : _stack.peek();
        TreePath path = elem.getTreePathToAncestor(top, (v) -> true);
        if (path == null) {
            return;
        }
        for (int i = 0, len = path.getPathCount(); i < len; i++) {
            FlatElemNode node = path.getPathComponent(i);
            // started before it is pushed, so that what it reads is not also counted as its ancestors' size
            _events.doStartElem(node);
            _stack.push(node);
        }
    }

    /**
     * Ends the open elements, innermost first, down to the one that contains the element; the element itself is
     * ended when it is open.
     */
    public void endAndPop(FlatElemNode elem) throws IOException, SAXException {
        while (!_stack.isEmpty()) {
            FlatElemNode top = _stack.peek();
            // Stops at the first open ancestor of the element, which stays open. With root, A and
            // B open and the element C a child of A, only B is ended.
            if (top != elem && top.isAncestorOf(elem)) {
                break;
            }
            _stack.pop();
            // Popped before the end event, so a handler reading the stack sees the parent on top.
            _events.doEndElem(top);
        }
    }

    public boolean isStackEmpty() {
        return _stack.isEmpty();
    }

    /**
     * The live stack, not a copy: a caller's changes alter what is later started and ended.
     */
    public Stack<FlatElemNode> getStack() {
        return _stack;
    }
}
