/*
 * Content handler that writes a representation. It exposes its error handler and configuration,
 * and it shares a test for internal attribute names.
 */
package org.talend.transform.io;

import org.xml.sax.ContentHandler;

public interface SaxWriter extends ContentHandler {

    String OSDT_ATTRIBUTE_PREFIX         = "__osdt";

    String TALEND_ATTRIBUTE_PREFIX       = "__talend";

    void setErrorHandler(SaxWriterErrorHandler errorHandler);

    SaxWriterErrorHandler getErrorHandler();

    /**
     * Returns true when the local name starts with either prefix, e.g. "__osdtType". A name that
     * only contains a prefix further along, such as "x__talend", returns false.
     */
    default boolean isInternalXmlAttribute(String localName) {
        if (!localName.startsWith(OSDT_ATTRIBUTE_PREFIX)
                && !localName.startsWith(TALEND_ATTRIBUTE_PREFIX)) {
            return false;
        }
        return true;
    }

    RepConfiguration getRepConfiguration();

}
