/*
 * Builds a DOM tree through the parent DOM writer, then transforms the finished DOM into a DOM4J
 * DocumentResult when the document ends. The transform runs only after super.endDocument has
 * completed the tree, and a TransformerException is rethrown as IOConfigException with a localized
 * message.
 */
package org.talend.transform.io.xml;

import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.dom4j.io.DocumentResult;
import org.talend.transform.io.config.IOConfigException;
import org.talend.transform.runtime.common.XmlTransformUtils;
import org.xml.sax.SAXException;

/**
 * SAX writer extending {@link XmlSaxDomWriter} that copies its result (i.e DOM node) to a DOM4J {@link Result}
 * given at initialization.
 */
public class XmlSaxDom4jWriter extends XmlSaxDomWriter {

    private final DocumentResult _dom4jResult;

    /**
     * Both results are required: domResult receives the tree first, and dom4jResult receives its
     * converted form in endDocument.
     */
    public XmlSaxDom4jWriter(DocumentResult dom4jResult, DOMResult domResult, XmlConfiguration repConfig) {
        super(domResult, repConfig);
        _dom4jResult = dom4jResult;
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        try {
            // The source is the node the parent writer filled, and the transform writes its
            // content into the DOM4J result.
            XmlTransformUtils.transform(new DOMSource(getDomResult().getNode()), _dom4jResult);
        } catch (TransformerException e) {
            throw new IOConfigException(Messages.getMessage("XmlSaxWriter.ConvertToDom4jFailed"), e);
        }
    }

}
