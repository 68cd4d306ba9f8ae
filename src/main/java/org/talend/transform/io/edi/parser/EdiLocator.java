package org.talend.transform.io.edi.parser;

import org.xml.sax.Locator;

/**
 * A SAX locator that also keeps the character offset, with lines and columns as longs.
 */
public interface EdiLocator extends Locator {

    /**
     * Longs let positions go past Integer.MAX_VALUE in very large inputs, which the int getters of
     * Locator cannot.
     */
    long getLongLine();

    long getLongColumn();

    void setLongLine(long line);

    void setLongColumn(long column);

    /**
     * The number of characters read before the location.
     */
    long getOffset();

    void setOffset(long offset);

    /**
     * The location as text, e.g. "line 2, column 5, offset 40".
     */
    String asString();

    void setSystemId(String systemId);

    void setPublicId(String publicId);
}
