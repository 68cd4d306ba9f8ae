/*
 * Strips leading and trailing characters at or below 0x20 from each character chunk, and places
 * itself between its parent reader and the handler.
 */
package org.talend.transform.io;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class TrimSaxFilter extends FilterSaxReader {

    public TrimSaxFilter(SaxReader mainSaxReader) {
        super(mainSaxReader);
    }

    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
        while (length > 0 && mustTrim(ch[start])) {
            start++;
            length--;
        }
        // For "  ab " (start 0, length 5) the first loop gives start 2, length 3; here end goes
        // from 4 to 3, leaving "ab", length 2. An all-blank chunk reaches length 0.
        int end = start + length - 1;
        while (end > start && mustTrim(ch[end])) {
            end--;
            length--;
        }

        super.characters(ch, start, length);
    }

    @Override
    public void setContentHandler(ContentHandler handler) {
        super.setContentHandler(handler);
        // Routing the parent's events to this filter makes them pass through the trimming in
        // characters.
        if (getParent() != null) {
            getParent().setContentHandler(this);
        }
    }

    private boolean mustTrim(char c) {
        if (c <= 0x20) {
            return true;
        }
        return false;
    }
}
