package org.talend.transform.io.edi.edifact;

import org.talend.transform.io.edi.MutableEdiDelimiters;

/**
 * The delimiters of an EDIFACT interchange, which also has a decimal point and a release char
 * (both given in its UNA segment).
 */
public interface EdifactMutableDelimiters extends MutableEdiDelimiters<EdifactConfiguration> {

    char getDecimalPoint();

    /**
     * 0 when the interchange has none, and the writer then escapes nothing.
     */
    char getReleaseChar();
}
