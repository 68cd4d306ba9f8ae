/*
 * Stores the segment terminator and the element, component and repetition separators as plain
 * chars. Each setter assigns its field and returns self(), so calls chain and keep the subclass
 * type T. Reading and writing share one instance, so a change made mid-document applies to
 * everything processed after it.
 */
package org.talend.transform.io.edi;

/**
 * Holds the four EDI delimiters; a delimiter that is not set is the char 0.
 */
public abstract class MutableEdiDelimitersBase<T> implements MutableEdiDelimiters<T> {

    private char _segmentTerminator;

    private char _elementSeparator;

    private char _componentSeparator;

    private char _repetitionSeparator;

    /**
     * Called by each setter after the assignment; whatever it returns is what the setter returns.
     */
    protected abstract T self();

    @Override
    public char getSegmentTerminator() {
        return _segmentTerminator;
    }

    @Override
    public T setSegmentTerminator(char segmentTerminator) {
        _segmentTerminator = segmentTerminator;
        return self();
    }

    @Override
    public char getElementSeparator() {
        return _elementSeparator;
    }

    @Override
    public T setElementSeparator(char elementSeparator) {
        _elementSeparator = elementSeparator;
        return self();
    }

    @Override
    public char getComponentSeparator() {
        return _componentSeparator;
    }

    @Override
    public T setComponentSeparator(char componentSeparator) {
        _componentSeparator = componentSeparator;
        return self();
    }

    @Override
    public char getRepetitionSeparator() {
        return _repetitionSeparator;
    }

    @Override
    public T setRepetitionSeparator(char repetitionSeparator) {
        _repetitionSeparator = repetitionSeparator;
        return self();
    }
}
