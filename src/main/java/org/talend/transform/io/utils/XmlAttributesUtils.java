/*
 * Helpers that look for the XML Schema instance attributes nil and type among SAX attributes.
 * Attributes match by namespace URI and local name rather than by the "xsi:" prefix, so an
 * attribute bound to another prefix with the same URI still matches. The scan methods walk the
 * indexes in order and stop at the first match.
 */
package org.talend.transform.io.utils;

import org.xml.sax.Attributes;

public class XmlAttributesUtils {

    public static final String XSI_ATTRIBUTE_URI = "http://www.w3.org/2001/XMLSchema-instance";

    public static final String XSI_NIL_ATTRIBUTE_LOCALNAME = "nil";

    public static final String XSI_TYPE_ATTRIBUTE_LOCALNAME = "type";

    public static final String XSI_NIL_ATTRIBUTE_QNAME = "xsi:nil";

    public static final String XSI_TYPE_ATTRIBUTE_QNAME = "xsi:type";

    /**
     * Only static helpers, so no instances are created.
     */
    private XmlAttributesUtils() {
    }

    public static boolean hasNilAttribute(Attributes attributes) {
        for (int i = 0; i < attributes.getLength(); i++) {
            if (isXsiNil(attributes, i)) {
                return true;
            }
        }
        return false;
    }

    public static String getXsiType(Attributes attributes) {
        for (int i = 0; i < attributes.getLength(); i++) {
            if (isXsiType(attributes, i)) {
                // Returns the raw attribute value, such as "xs:string", without resolving its
                // prefix; null means no xsi:type attribute was found.
                return attributes.getValue(i);
            }
        }
        return null;
    }

    public static boolean inXsiNamespace(Attributes attributes, int i) {
        // Putting the constant first means a null URI simply yields false.
        return XSI_ATTRIBUTE_URI.equals(attributes.getURI(i));
    }

    public static boolean isXsiNil(Attributes attributes, int i) {
        if (inXsiNamespace(attributes, i)) {
            String localName = attributes.getLocalName(i);
            if (XSI_NIL_ATTRIBUTE_LOCALNAME.equals(localName)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isXsiType(Attributes attributes, int i) {
        if (inXsiNamespace(attributes, i)) {
            String localName = attributes.getLocalName(i);
            if (XSI_TYPE_ATTRIBUTE_LOCALNAME.equals(localName)) {
                return true;
            }
        }
        return false;
    }

}
