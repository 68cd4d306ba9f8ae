package org.talend.transform.io.edi;

/**
 * The delimiters of an EDI document. They can change while the document is processed, e.g. when
 * an X12 ISA segment defines them. Setters return T so calls chain.
 */
public interface MutableEdiDelimiters<T> {

    char getSegmentTerminator();

    /**
     * Each setter returns T, the concrete type, so settings chain without casts, e.g.
     * setSegmentTerminator('~').setElementSeparator('*').
     */
    T setSegmentTerminator(char segmentTerminator);

    char getElementSeparator();

    T setElementSeparator(char elementSeparator);

    char getComponentSeparator();

    T setComponentSeparator(char componentSeparator);

    char getRepetitionSeparator();

    T setRepetitionSeparator(char repetitionSeparator);
}
