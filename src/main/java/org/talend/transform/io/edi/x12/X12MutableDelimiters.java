package org.talend.transform.io.edi.x12;

import org.talend.transform.io.edi.MutableEdiDelimiters;

/**
 * The delimiters of an X12 interchange; its ISA segment carries them.
 */
public interface X12MutableDelimiters extends MutableEdiDelimiters<X12Configuration> {
}
