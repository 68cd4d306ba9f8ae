package org.talend.transform.io.edi;

import org.talend.transform.io.SaxReader;
import org.talend.transform.io.edi.model.EdiCompositeElement;
import org.talend.transform.io.edi.model.EdiLoop;
import org.talend.transform.io.edi.model.EdiSegment;
import org.talend.transform.io.edi.model.EdiSimpleElement;
import org.talend.transform.io.edi.parser.EdiLocator;

/**
 * A reader of EDI text: the parser calls it back for each loop, segment and element of the model
 * it matches, and for the warnings and errors it finds.
 */
public interface EdiSaxReader extends SaxReader, EdiLocator {

    void startLoop(EdiLoop loop);

    void endLoop(EdiLoop loop);

    void startSegment(EdiSegment segment);

    void endSegment(EdiSegment segment);

    void startCompositeElement(EdiCompositeElement composite);

    void endCompositeElement(EdiCompositeElement composite);

    /**
     * Value, if any, arrives through setSimpleElementValue.
     */
    void startSimpleElement(EdiSimpleElement element);

    /**
     * The value of the element as found in the text, release characters removed.
     */
    void setSimpleElementValue(EdiSimpleElement element, String value);

    void endSimpleElement(EdiSimpleElement element);

    /**
     * The location is passed separately from this reader's own EdiLocator, so it can point at
     * another position.
     */
    void warning(String message, String identifyingPath, int errorNum, EdiLocator location);

    /**
     * Same arguments as warning.
     */
    void error(String message, String identifyingPath, int errorNum, EdiLocator location);
}
