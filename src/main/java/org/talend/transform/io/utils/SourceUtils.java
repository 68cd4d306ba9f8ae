package org.talend.transform.io.utils;

import java.io.StringReader;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;

public class SourceUtils {

    /**
     * An empty input, for elements that have none.
     */
    public static Source getDummySource() {
        // A new reader per call, since a stream source's reader is used up once read.
        return new StreamSource(new StringReader(""));
    }

    public static StreamSource toStreamSource(InputSource input) {
        // A null input gives a null source.
        if (input == null) {
            return null;
        }
        StreamSource source = new StreamSource();
        source.setSystemId(input.getSystemId());
        source.setPublicId(input.getPublicId());
        // Both streams are copied as they are; either may be null.
        source.setReader(input.getCharacterStream());
        source.setInputStream(input.getByteStream());
        return source;
    }

    /**
     * Returns null for a source that has no stream form, such as a DOMSource.
     */
    public static InputSource toInputSource(Source source) {
        return SAXSource.sourceToInputSource(source);
    }
}
