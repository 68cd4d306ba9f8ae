package org.talend.transform.io.flat;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Receives the start and end of each element opened or closed by a {@link SaxMultiLevelDelegate}.
 */
public interface SaxMultiLevelEvents {

    /**
     * Called before the element is pushed, outermost element first.
     */
    public void doStartElem(FlatElemNode elem) throws IOException, SAXException;

    /**
     * Called after the element is popped, innermost element first.
     */
    public void doEndElem(FlatElemNode elem) throws IOException, SAXException;
}
