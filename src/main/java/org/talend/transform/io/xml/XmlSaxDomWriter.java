/*
 * Makes sure the DOMResult has a target node before the XML writer is built on it. The result is
 * kept so that callers can get the filled DOM back.
 */
package org.talend.transform.io.xml;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.dom.DOMResult;

import org.talend.transform.io.SaxWriterException;

/**
 * SAX writer that builds a DOM in the {@link DOMResult} given at initialization; a result without
 * a node gets a new document.
 */
public class XmlSaxDomWriter extends XmlSaxWriter {

    private final DOMResult _domResult;

    public XmlSaxDomWriter(DOMResult domResult, XmlConfiguration repConfig) {
        // withNode is static because it must run inside the super call, before this object exists.
        super(withNode(domResult), repConfig);
        _domResult = domResult;
    }

    private static DOMResult withNode(DOMResult domResult) {
        if (domResult.getNode() == null) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                // The document is set on the caller's own DOMResult, so its getNode later gives
                // the tree that was written.
                domResult.setNode(factory.newDocumentBuilder().newDocument());
            } catch (ParserConfigurationException e) {
                throw new SaxWriterException(Messages.getMessage("XmlSaxWriter.XMLWriterCreationFailed"), null, e);
            }
        }
        return domResult;
    }

    public DOMResult getDomResult() {
        return _domResult;
    }
}
